/*
 * Wraps the private preferences file "HMPrefs" with one getter and one setter for each stored
 * string. Getters return "" for a key that was never written. Each setter commits at once, so the
 * value is stored by the time it returns. Every call fetches the preferences again through the
 * context given to the constructor, so an instance keeps no values of its own.
 */
package com.lorvalix;

import android.content.Context;
import android.content.SharedPreferences;

public class Configuracion
{
	/**
	 * Context used by getSettings on every get and set.
	 */
	private Context mContext;
	/**
	 * Name of the preferences file that all getters and setters share; changing it makes every
	 * previously stored value read as "".
	 */
	private final String SHARED_PREFS_FILE = "HMPrefs";

	public Configuracion(Context mContext)
	{
		this.mContext = mContext;
	}

	/**
	 * MODE_PRIVATE keeps the file readable only by this app; the call returns the same preferences
	 * file each time for this name.
	 */
	private SharedPreferences getSettings()
	{
		return mContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
	}

	public String getCodigo(){
		return getSettings().getString("Codigo", "");}

	public String getClave(){
		return getSettings().getString("Clave", "");}

	public String getServer(){
		return getSettings().getString("Server", "");}

	public String getUrl(){
		return getSettings().getString("Url", "");}

	public String getFtp(){
		return getSettings().getString("Ftp", "");}

	public String getUserFtp(){
		return getSettings().getString("UserFtp", "");}

	public String getPassFtp(){
		return getSettings().getString("PassFtp", "");}

	public String getIndexLeft(){
		return getSettings().getString("IndexLeft", "");}

	public String getIndexRight(){
		return getSettings().getString("IndexRight", "");}

	public String getPing(){
		return getSettings().getString("Ping", "");}

	/** The local database key, as the server's login reply last gave it. */
	public String getDbkey(){
		return getSettings().getString("Dbkey", "");}

	/**
	 * commit writes synchronously and returns whether it succeeded; every setter ignores that
	 * result.
	 */
	public void setCodigo(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("Codigo", data);
		editor.commit();}

	public void setClave(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("Clave", data);
		editor.commit();}

	public void setUrl(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("Url", data);
		editor.commit();}

	public void setServer(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("Server", data);
		editor.commit();}

	public void setFtp(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("Ftp", data);
		editor.commit();}

	public void setUserFtp(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("UserFtp", data);
		editor.commit();}

	public void setPassFtp(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("PassFtp", data);
		editor.commit();}

	public void setIndexLeft(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("IndexLeft", data);
		editor.commit();}

	public void setIndexRight(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("IndexRight", data);
		editor.commit();}

	public void setPing(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("Ping", data);
		editor.commit();}

	public void setDbkey(String data){
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("Dbkey", data);
		editor.commit();}
}
