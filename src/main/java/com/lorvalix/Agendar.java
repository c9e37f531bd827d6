/*
 * Lets the user schedule a visit to a client. The form is filled from the launching intent's
 * extras, the user picks a date and time, and after confirming, the values are written into the
 * client's gen_clientes row in the encrypted local database on a background task. Evento debounces
 * the save tap and calls guardar, which validates the fields and shows the confirmation dialog;
 * its Aceptar button starts setCuota, whose doInBackground runs Cuota and whose onPostExecute acts
 * on the result code. Cuota updates the row and, on success, adds a calendar event and reminder
 * through addReminderInCalendar. After a successful save, or from the menu item, the screen opens
 * one of two activities chosen by the "opcion" extra and finishes.
 */
package com.lorvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class Agendar extends ActionBarActivity
{
	/**
	 * Runs the queries Cuota builds; the string returned by its insert is read as a status code,
	 * where "0" means success.
	 */
	private Dbgestion dbgestion;
	private ImageView image;
	private Button btguardar;
	/**
	 * Extras of the launching intent. They are read in onCreate and again in Cuota,
	 * onOptionsItemSelected and onPostExecute, so every key used must be present: a missing one
	 * makes the chained .toString() throw a NullPointerException.
	 */
	private Bundle parametros;
	/**
	 * Created in the Aceptar handler just after the task starts. onPostExecute runs on the main
	 * thread after that handler returns, so dlg is already set when it is dismissed.
	 */
	private ProgressDialog dlg;
	private Switch modo;
	private TextView tvadvertencia;
	/**
	 * A single toast with a custom view. Its icon (image) and text (tvadvertencia) are set before
	 * each show, and it is reused for the validation warnings and the success message.
	 */
	private Toast advertencia;
	/**
	 * Copied from the extras and passed on unchanged to whichever activity is opened next.
	 */
	private String max, aplicar;
	/**
	 * Opened once in onCreate with the stored key; it is null if opening threw SQLiteException.
	 */
	private SQLiteDatabase db;
	Button btnDatePicker, btnTimePicker;
	EditText valor,fecha, hora,observ;
	AlertDialog.Builder dlgcuota;
	/**
	 * The current date and time, used as each picker's initial selection; they are refreshed on
	 * every picker button press.
	 */
	private int mYear, mMonth, mDay, mHour, mMinute;
	/**
	 * When true, leaving through the menu first stops locationHelper's updates.
	 */
	private boolean aplicagps = false;
	LocationHelper locationHelper;
	Cursor vendgps = null;
	/**
	 * Delay in milliseconds before Evento re-enables the tapped view and runs guardar.
	 */
	long TIME  = 200;
	/**
	 * Mirrors the modo switch through its change listener.
	 */
	boolean checked;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agendar);

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.mipmap.barra);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
		mActionBar.setSubtitle(Html.fromHtml("<font color='#250054'>Agendar Cliente</font>"));

		btguardar = (Button) findViewById(R.id.btguardart);
		btnDatePicker=(Button)findViewById(R.id.btn_date);
		btnTimePicker=(Button)findViewById(R.id.btn_time);
		fecha=(EditText)findViewById(R.id.in_date);
		// The date and time fields are disabled so the user cannot type into them; only the picker
		// callbacks and the extras fill them.
		fecha.setEnabled(false);
		hora=(EditText)findViewById(R.id.in_time);
		hora.setEnabled(false);
		valor=(EditText)findViewById(R.id.vr);

		// The toast layout is inflated once here. image and tvadvertencia point into it, so
		// changing them changes what the next advertencia.show() displays.
		LayoutInflater inflater = LayoutInflater.from(Agendar.this);
		View layout = inflater.inflate(R.layout.toast_layout, null);
		View toastRoot = layout.findViewById(R.id.toast_layout_root);
		image = (ImageView)layout.findViewById(R.id.image);
		tvadvertencia = (TextView)layout.findViewById(R.id.text);

		advertencia = new Toast(Agendar.this);
		advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		advertencia.setGravity(Gravity.CENTER, 0, 0);
		advertencia.setDuration(Toast.LENGTH_LONG);
		advertencia.setView(toastRoot);
		btnDatePicker.setOnClickListener(showAgenda);
		btnTimePicker.setOnClickListener(showAgenda);

		parametros = getIntent().getExtras();
		max = parametros.getString("max").toString();
		aplicar = parametros.getString("aplicar").toString();
		mActionBar.setTitle("Agendar Cliente ");

		TextView cliente = (TextView)findViewById(R.id.clientenomb);
		TextView movil = (TextView)findViewById(R.id.lmovil);
		observ=(EditText)findViewById(R.id.observt);
		// The form starts with the client's stored date, time, notes and value, so confirming
		// without edits writes the same values back.
		fecha.setText(parametros.getString("clien_fecha").toString());
		hora.setText(parametros.getString("clien_hora").toString());
		observ.setText(parametros.getString("clien_observ").toString());
		valor.setText(parametros.getString("clien_valor").toString());

		modo = (Switch)findViewById(R.id.modo);
		modo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checked = isChecked;
			}
		});

		cliente.setTextSize(18);
		cliente.setText(parametros.get("cliente").toString());
		movil.setText(" Movil : "+parametros.get("clien_movil").toString());
		movil.setCompoundDrawablesWithIntrinsicBounds(R.drawable.telefono, 0, 0, 0);
		movil.setTextSize(18);

		dbgestion = new Dbgestion();
		// Opens smartpay.db with the key kept in preferences; see InitializeSQLCipher.
		db = InitializeSQLCipher(new Configuracion(this).getDbkey());

		// Built once and only shown by guardar. Because it is not cancelable, the user must press
		// Aceptar or Cancelar.
		dlgcuota=new AlertDialog.Builder(this);
		dlgcuota.setTitle("Advertencia");
		dlgcuota.setMessage("\u00BF Esta Seguro de Agendar el Cliente ?");
		dlgcuota.setCancelable(false);
		dlgcuota.setIcon(R.drawable.alert);
		dlgcuota.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new setCuota(Agendar.this).execute();
				dlg = ProgressDialog.show(Agendar.this, "", "Guardando Cuota!!");
			}
		});
		dlgcuota.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelar brings back the save button that guardar hid.
				btguardar.setVisibility(View.VISIBLE);
				dialog.dismiss();
			}
		});

	}

	/**
	 * Hides the save button to block repeat taps, then checks date, time and value in that order.
	 * Only the first empty field gets a warning, and the button is restored. A field counts as
	 * empty after trimming, so "  " fails. The notes field is not checked. When all three are
	 * filled, the confirmation dialog decides what happens next.
	 */
	public void guardar(){
		btguardar.setVisibility(View.GONE);
		if(fecha.getText().toString().trim().equalsIgnoreCase(""))
		{
			image.setImageResource(R.drawable.alert);
			tvadvertencia.setText("Seleccione Fecha de Visita!!");
			advertencia.show();
			btguardar.setVisibility(View.VISIBLE);}
		else if(hora.getText().toString().trim().equalsIgnoreCase(""))
		{
			image.setImageResource(R.drawable.alert);
			tvadvertencia.setText("Seleccione Hora de Visita!!");
			advertencia.show();
			btguardar.setVisibility(View.VISIBLE);
		}
		else if (valor.getText().toString().trim().equalsIgnoreCase(""))
		{
			image.setImageResource(R.drawable.alert);
			tvadvertencia.setText("Ingrese un Valor!!");
			advertencia.show();
			btguardar.setVisibility(View.VISIBLE);
		}
		else {
			dlgcuota.show();
		}
	}

	/**
	 * Disables the tapped view for TIME (200 ms), then re-enables it and calls guardar, so a
	 * second quick tap on the disabled view does not reach guardar again.
	 */
	public void Evento(final View v)
	{
		v.setEnabled(false);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
				guardar();
			}
		}, TIME);
	}

	/**
	 * One listener serves both picker buttons, told apart by reference comparison with the two
	 * fields.
	 */
	View.OnClickListener showAgenda =new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {

			if (v==btnDatePicker){
				final Calendar c = Calendar.getInstance();
				mYear=c.get(Calendar.YEAR);
				mMonth=c.get(Calendar.MONTH);
				mDay=c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dpd = new DatePickerDialog(Agendar.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						String cero ="";
						String cero1 ="";
						// DatePicker months are zero-based, so one is added before formatting.
						monthOfYear=monthOfYear+1;
						// Month and day are padded to two digits to give yyyy-MM-dd; for example,
						// month index 2 and day 5 become "03" and "05". addReminderInCalendar
						// later splits this text on "-".
						if (monthOfYear<10){
							cero = "0" ;
						}
						if (dayOfMonth<10){
							cero1 = "0" ;
						}
						fecha.setText(year + "-" + cero + monthOfYear + "-" + cero1 + dayOfMonth);

					}
				}, mYear, mMonth, mDay);
				dpd.show();

			}
			if (v==btnTimePicker){

				final Calendar c=Calendar.getInstance();
				mHour=c.get(Calendar.HOUR_OF_DAY);
				mMinute=c.get(Calendar.MINUTE);

				TimePickerDialog tpd=new TimePickerDialog(Agendar.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,int minute) {

						String cero ="";
						String cero1 ="";
						// Hour and minute are padded to give HH:mm on a 24-hour clock, e.g. 9 and
						// 5 become "09:05". addReminderInCalendar splits this on ":".
						if (hourOfDay < 10) {
							cero = "0" ;
						}
						if (minute<10) {
							cero1 = "0";
						}

						hora.setText(cero+hourOfDay + ":"
								+ cero1 + minute);
					}
				}, mHour, mMinute, true);

				tpd.show();

			}
		}
	};

	/**
	 * Loads SQLCipher's native libraries, then opens, or creates, smartpay.db in the app's
	 * database directory with passwd as the key. An SQLiteException is only logged, and null is
	 * returned.
	 */
	public SQLiteDatabase InitializeSQLCipher(String passwd) {
		SQLiteDatabase db = null;
		try {
			SQLiteDatabase.loadLibs(this);
			File databaseFile = getDatabasePath("smartpay.db");
			db = SQLiteDatabase.openOrCreateDatabase(databaseFile, passwd, null);
		} catch (SQLiteException ex) {
			Log.i("", "Error msj!" + ex.getCause());
		}
		return db;
	}

	// Doubles single quotes so the text stays inside an SQL string literal
	private String sqlTexto(String texto) {
		return texto.replace("'", "''");
	}

	/**
	 * Runs in setCuota's doInBackground. It reads the client row, picks one of two UPDATE
	 * statements, runs it, and returns the status string that onPostExecute checks: "0" for
	 * success, "1" for any caught exception.
	 */
	public String Cuota(){

		Cursor cursor= null;

		try
		{
			// Ids are quoted after doubling any embedded quote, e.g. a'b becomes 'a''b', so they
			// stay single SQL literals.
			String idvend = "'" + sqlTexto(parametros.get("vend_idvend").toString()) + "'";
			String idclien = "'" + sqlTexto(parametros.get("clien_idclien").toString()) + "'";
			cursor = dbgestion.getData( db, "select * from gen_clientes where clien_idvend=" + idvend+" and clien_idclien="+idclien);
			// If no row matches, the getString calls below throw, and the catch returns "1"
			// without updating anything.
			cursor.moveToFirst();

			// A row that was already synced (clien_sincro "S") with clien_version "N" also gets
			// clien_version 'V'; any other row keeps its version. Both statements mark the row
			// modified and unsynced, and overwrite value, date, time and notes with the form's
			// text.
			String gen_clientes =((cursor.getString(cursor.getColumnIndex("clien_sincro"))).toString().equals("S") && (cursor.getString(cursor.getColumnIndex("clien_version"))).toString().equals("N")) 	?
					"update gen_clientes set clien_version='V',clien_modifi='S', clien_sincro='N',"+
							"clien_valor='"+sqlTexto(valor.getText().toString())+"' ,"+
							"clien_fecha='"+sqlTexto(fecha.getText().toString())+"',"+
							"clien_hora='"+sqlTexto(hora.getText().toString())+"',"+
							"clien_observ='"+sqlTexto(observ.getText().toString())+"' "+
							"where clien_idclien="+idclien+" and clien_idvend="+idvend:
					"update gen_clientes set clien_modifi='S', clien_sincro='N',"+
							"clien_valor='"+sqlTexto(valor.getText().toString())+"' ,"+
							"clien_fecha='"+sqlTexto(fecha.getText().toString())+"',"+
							"clien_hora='"+sqlTexto(hora.getText().toString())+"',"+
							"clien_observ='"+sqlTexto(observ.getText().toString())+"' "+
							"where clien_idclien="+idclien+" and clien_idvend="+idvend;

			// The calendar event is added only when the update reports "0", and the update's
			// result is returned; a calendar failure is caught below and returns "1" even though
			// the row was already updated.
			String resp=dbgestion.insert(db,gen_clientes);
			if(resp.equals("0"))
				addReminderInCalendar(parametros.get("cliente").toString(),fecha.getText().toString(),
						hora.getText().toString(),parametros.get("clien_movil").toString(),
						parametros.get("clien_direc").toString());

			cursor.close();
			return resp;
		}catch(Exception e){
			System.out.println("entra errror"+e.getMessage());
			if(cursor!=null) cursor.close();
			return "1";
		}
	}

	/**
	 * Inserts an event through the calendar content provider, then a reminder row tied to the new
	 * event's id. It expects fecha as yyyy-MM-dd and hora as HH:mm, as the pickers write them;
	 * other formats throw a NumberFormatException or ArrayIndexOutOfBoundsException, which Cuota
	 * catches.
	 */
	@SuppressWarnings({ "deprecation", "static-access" })
	private void addReminderInCalendar( String cuenta, String fecha, String hora,String Movil,String Direccion) {

		String eventUriString = getCalendarUriBase(true) + "events";
		ContentValues eventValues = new ContentValues();
		ContentResolver cr = getContentResolver();

		eventValues.put("calendar_id", 1);
		eventValues.put("title", "Recordatorio Visita cliente ( "+cuenta+" )");
		eventValues.put("description", "Movil: " + Movil +" "+  "Dirección : "+Direccion );


		eventValues.put("allDay", 0);
		String[] Str = hora.split(":");
		int h1=Integer.parseInt(Str[0]);
		int h2=Integer.parseInt(Str[0]);
		int m1=Integer.parseInt(Str[1]);
		int m2=Integer.parseInt(Str[1]);

		Calendar cal = Calendar.getInstance();

		String[] Str2 = fecha.split("-");
		String[] Str3 = fecha.split("-");


		Integer ano=Integer.parseInt(Str2[0]);
		Integer mes=Integer.parseInt(Str2[1]);
		Integer dia=Integer.parseInt(Str2[2]);

		Integer ano1=Integer.parseInt(Str3[0]);
		Integer mes1=Integer.parseInt(Str3[1]);
		Integer dia1=Integer.parseInt(Str3[2]);



		// Calendar months are zero-based, hence mes-1. Start and end come from the same date and
		// time, so the event runs from one hour before the visit up to the visit time itself.
		cal.set(ano, mes-1, dia, h1, m1);
		long startTime = cal.getTimeInMillis();
		// cal.getInstance() is the static Calendar.getInstance, so cal2 is a fresh calendar and
		// not a copy of cal.
		Calendar cal2 = cal.getInstance();
		cal2.set(ano1, mes1-1, dia1, h2, m2);
		long endTime = cal2.getTimeInMillis();
		// the event starts one hour before the visit time
		eventValues.put("dtstart", startTime - 3600000L);
		eventValues.put("dtend", endTime);
		eventValues.put("eventTimezone",  "calendar_timezone");
		eventValues.put("hasAlarm", 1); // 0 for false, 1 for true

		Uri eventUri = cr.insert(Uri.parse(eventUriString), eventValues);
		// The provider returns the new event's URI, whose last path segment is its numeric id; the
		// reminder needs this id as event_id.
		long eventID = Long.parseLong(eventUri.getLastPathSegment());

		String reminderUriString = getCalendarUriBase(true) + "reminders";
		ContentValues reminderValues = new ContentValues();

		reminderValues.put("event_id",  eventID);
		// Method 1 is the alert method, firing 60 minutes before dtstart. Since dtstart is already
		// an hour early, a 10:00 visit gives an event at 09:00 and an alert at 08:00.
		reminderValues.put("method", 1);
		reminderValues.put("minutes", 60);

		cr.insert(Uri.parse(reminderUriString), reminderValues);
	}

	private String  getCalendarUriBase(boolean eventUri){
		Uri calendarURI = null;
		try{
			if (android.os.Build.VERSION.SDK_INT <= 7){
				calendarURI = (eventUri) ? Uri.parse("content://calendar/") : Uri.parse("content://calendar/calendars");
			} else{
				calendarURI = (eventUri) ? Uri.parse("content://com.android.calendar/") : Uri.parse("content://com.android.calendar/calendars");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return calendarURI.toString();
	}

	/**
	 * Adds one item with id 1, shown in the action bar, which onOptionsItemSelected handles as the
	 * way back.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuItem item = menu.add(0,1,1,"Resumen");
			item.setIcon(R.drawable.regresar);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		catch (Exception e) {
			Log.i("", "Error msj!" + e.getCause());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		// Opens the same screens as a successful save, but without the "timer" value "C" (the home
		// branch sends an empty one). finish() then ends this screen.
		if (id==1) {
			if (parametros.getString("opcion").toString().equals("V")){
				Intent intent = new Intent(Agendar.this,ListaVentasActivityOff.class);
				intent.putExtra("mensaje", "access");
				intent.putExtra("max",max);
				intent.putExtra("aplicar",aplicar);
				intent.putExtra("msjadmin","");
				intent.putExtra("vrf", "0");
				if (aplicagps)locationHelper.stopGettingLocationUpdates();
				startActivity(intent);
			}else{
				Intent intent = new Intent(Agendar.this,HomeActivityOff.class);
				intent.putExtra("mensaje", "access");
				intent.putExtra("max",max);
				intent.putExtra("aplicar",aplicar);
				intent.putExtra("timer","");
				intent.putExtra("msjadmin","");
				intent.putExtra("vrf", "0");
				if (aplicagps)locationHelper.stopGettingLocationUpdates();
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs Cuota off the main thread, storing its code in resp instead of returning it. On the
	 * main thread, onPostExecute dismisses dlg: "0" shows the success toast and opens the screen
	 * chosen by "opcion" with timer "C"; "1" shows a failure toast and stays on this screen. Any
	 * other code only dismisses the dialog.
	 */
	private class setCuota extends AsyncTask<String,Void,Object>
	{
		/**
		 * Used only for the failure toast.
		 */
		private Activity context;
		String resp;
		setCuota(Activity context)
		{
			this.context =context;
		}

		protected String doInBackground(String... args)
		{
			resp = Cuota();
			return null;
		}

		protected void onPostExecute(Object result){
			dlg.dismiss();
			if(resp.toString().trim().equals("0")){
				image.setImageResource(R.drawable.ok);
				tvadvertencia.setText("Visita Registrada");
				advertencia.show();
				if (parametros.getString("opcion").toString().equals("V")){
					Intent intent = new Intent(Agendar.this,ListaVentasActivityOff.class);
					intent.putExtra("mensaje", "access");
					intent.putExtra("max",max);
					intent.putExtra("aplicar",aplicar);
					intent.putExtra("msjadmin","");
					intent.putExtra("timer","C");
					intent.putExtra("vrf", "0");
					startActivity(intent);
					finish();
				}else{
					Intent intent = new Intent(Agendar.this,HomeActivityOff.class);
					intent.putExtra("mensaje", "access");
					intent.putExtra("max",max);
					intent.putExtra("aplicar",aplicar);
					intent.putExtra("msjadmin","");
					intent.putExtra("timer","C");
					intent.putExtra("vrf", "0");
					startActivity(intent);
					finish();
				}

			}else if(resp.toString().trim().equals("1")){
				Toast.makeText(context,"Fallo el Registro Incorrecto", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

	}

}
