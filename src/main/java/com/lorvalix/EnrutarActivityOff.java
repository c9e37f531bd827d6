/*
 * Shows the vendor's pending credit sales as a table that can be reordered, and writes the chosen
 * order into the encrypted local database. onCreate opens the database, clears the two shared
 * static lists and starts Pagosws, which fills the lists from gen_ventas off the UI thread and
 * then draws the rows with crearTabla. The up, down and go-to-position listeners rearrange both
 * lists in step, set guardar and redraw the table. The first menu entry returns to
 * HomeActivityOff, or first confirms and runs guardarCliente (which stores each list index as
 * vent_orden through guardarWs) when guardar is set. The second entry runs guardarOrden, which
 * renumbers the sales from the working date's installments through Orden and redraws.
 */
package com.lorvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class EnrutarActivityOff extends ActionBarActivity {
	 
	private TableLayout table;
	/**
	 * Both lists hold the same row maps in the same order. clientesMapArray is the working order
	 * that gets saved, and clientesMapArraytmp is what crearTabla draws and the listeners use as
	 * scratch space. Because they are static, they outlive this activity instance and must be
	 * cleared on each onCreate.
	 */
	private static final ArrayList<HashMap<String, String>> clientesMapArray = new ArrayList<HashMap<String,String>>();
	private static final ArrayList<HashMap<String, String>> clientesMapArraytmp = new ArrayList<HashMap<String,String>>();
	private String respuesta; 
	private ProgressDialog dlg;
	private Context context;
	private Configuracion conf; 
	private SQLiteDatabase db; 
	private Dbgestion dbgestion;
	/**
	 * Position EditTexts, one per drawn row, indexed by row number so the position listener can
	 * read the value typed in the row that was clicked.
	 */
	private static final List<EditText> arrayed=new ArrayList<EditText>();
	private Bundle parametros; 
	/**
	 * max and aplicar come from the launching intent and are passed back unchanged to
	 * HomeActivityOff when leaving.
	 */
	private String max;
	private String aplicar;
 	private String resp;
	/**
	 * Set by any reorder. When it is true, the "Resumen" menu entry asks to save before leaving
	 * instead of going back directly.
	 */
	private boolean guardar; 
 	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enrutaroff); 
	 	ActionBar actionBar = getSupportActionBar();
		  
		   actionBar.setIcon(R.mipmap.barra);
		   
		   actionBar.setDisplayUseLogoEnabled(true);
		   
		   actionBar.setDisplayShowHomeEnabled(true);

		   actionBar.setSubtitle(Html.fromHtml("<font color='#250054'>Enrutar</font>"));
		   
		   actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
		   
		   dbgestion= new Dbgestion();  
			// InitializeSQLCipher returns null if the database cannot be opened, so the queries
			// that follow depend on this call succeeding.
			db=InitializeSQLCipher(new Configuracion(this).getDbkey());
			 
			conf= new Configuracion(this);
			actionBar.setTitle(" ::"+conf.getServer()+":."); 
			
			
			context =this;
			// Leftover rows from a previous visit would otherwise stay in the static lists and be
			// drawn again.
			clientesMapArray.clear(); 
			clientesMapArraytmp.clear(); 
			guardar=false;
			
			table = (TableLayout) findViewById(R.id.tabla_cuerpo);
			 
			// Loading runs in the background and draws the table in onPostExecute, so the table
			// stays empty until the queries finish.
			Pagosws pagos = new Pagosws(this);
			pagos.execute();
			
			parametros =this.getIntent().getExtras();
			max=parametros.getString("max").toString();
			aplicar=parametros.getString("aplicar").toString();
			
			
			dlgcliente = new AlertDialog.Builder(this);
			 
			dlgcliente.setTitle("Advertencia");
			
			dlgcliente.setMessage("¿ Se Guardará el nuevo orden de las Ventas ?");
			
			dlgcliente.setCancelable(false);
			
			dlgcliente.setIcon(R.drawable.alert);
			
			dlgcliente.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) {
	            	  
	            	      // dlg is assigned after execute, but that is enough. onPostExecute,
	            	      // which dismisses dlg, runs on the main thread and cannot start until
	            	      // this click handler returns.
	            	      guardarCliente gc = new guardarCliente(EnrutarActivityOff.this);  
						  gc.execute();
						  
						  dlg = ProgressDialog.show(EnrutarActivityOff.this, "", 
				                  "Guardando Rutas!!");
	            } 
	        });

	        dlgcliente.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss(); 
	                guardar=false;
	            }
	        });
	        
	        dlgorden = new AlertDialog.Builder(this);
			 
			dlgorden.setTitle("Advertencia");
			
			dlgorden.setMessage("¿ Se Guardará según Orden de Cobros ?");
			
			dlgorden.setCancelable(false);
			
			dlgorden.setIcon(R.drawable.alert);
			
			dlgorden.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) { 
	            	            	 
	            	    // Same ordering as the save dialog: dlg is set before guardarOrden's
	            	    // onPostExecute can run on the main thread.
	            	    guardarOrden gf = new guardarOrden(EnrutarActivityOff.this);
	            	    gf.execute();
					  
					    dlg = ProgressDialog.show(EnrutarActivityOff.this, "", 
				                  "Guardando Rutas Orden Automatico!!");
	            	 
	            	
	            } 
	        }); 
	        dlgorden.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                guardar=false;
	            }
	        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 
		CrearMenu(menu);
		
		return true;
	}

	private void CrearMenu(Menu menu) {

		MenuItem mnu1 = menu.add(0, 1, 1, "Resumen");
		{
			mnu1.setIcon(R.drawable.regresar);
	        mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		MenuItem mnu2 = menu.add(0, 2, 2, "Orden Según Cobros");
		{
			mnu2.setIcon(R.drawable.salir);
			mnu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		
		 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		
		switch (item.getItemId()) {
         
			case 1: //guardar
				
			    
				// An unsaved reorder goes through the confirmation dialog, whose accept button
				// saves and then navigates once the save succeeds.
				if(guardar==true){
						 
					 dlgcliente.show();  
					 
				  }else{
					  
					    // No reorder is pending, so the activity returns to HomeActivityOff with
					    // the original max and aplicar and fixed values for the other extras.
					    Intent inten = new Intent(EnrutarActivityOff.this, HomeActivityOff.class);
						inten.putExtra("mensaje", "access");
						inten.putExtra("max", max);
						inten.putExtra("aplicar", aplicar);
						inten.putExtra("timer", "");
						inten.putExtra("msjadmin", "");
						inten.putExtra("vrf", "0");
						startActivity(inten);
						overridePendingTransition(R.layout.fade_in,R.layout.fade_out);
						finish(); 
				  }  
				  
	            return true;
	            
			case 2: //apliar orden de cobros 
			
				dlgorden.show(); 
				
				return true;
		
			 default:
				 
			   return super.onOptionsItemSelected(item);
		}
		
	 
		
		
    }

	 
	
	/**
	 * Renumbers vent_orden from the working date's installments and reloads the list. It returns
	 * "ok", or "errorred" when any query throws. The installments of the date (cuot_modifi='N')
	 * are numbered first, in installment id order. That date's other sales continue the count, in
	 * sale id order. It clears guardar because the new order is saved directly.
	 */
	public String Orden(){
		 guardar=false;
		 try {
			 
			 clientesMapArraytmp.clear();
			 clientesMapArray.clear(); 
		 
			 // The active balance row (sald_estado='A') supplies sald_fecha, the working date used
			 // in every query below. If there is no such row, reading the column throws and the
			 // method returns "errorred".
			 Cursor c = dbgestion.getData(db,"select * from gen_saldos where sald_idvend="+conf.getCodigo()+" and sald_estado='A'");
			 c.moveToFirst();
			 
			 Cursor d = dbgestion.getData(db,"select * from gen_cuotas,gen_ventas where cuot_idvent=vent_idvent and vent_idvend="+conf.getCodigo()+" and vent_estado='D' and cuot_idvend="+conf.getCodigo()+" and cuot_fecha='"+c.getString(c.getColumnIndex("sald_fecha"))+"' and cuot_modifi='N' and vent_modifi<>'E' order by cuot_idcuot asc");
			 boolean datoscon=d.moveToFirst();
			 
		      
			 int cont=1;
			 if(datoscon!=false){
				  
				  
				  do {
					  
					  // For example, three matching installments give sales orders 1, 2, 3, and
					  // cont ends at 4. A sale that appears in several installment rows is updated
					  // once per row and keeps the last number it received.
					  String sql="update gen_ventas set vent_orden="+cont+",vent_sincro='N',vent_modifi='S' where vent_idvent="+d.getString(d.getColumnIndex("vent_idvent"))+" and vent_idvend="+conf.getCodigo();
					  dbgestion.insert(db, sql);
					   
					  cont++;
					  
				} while (d.moveToNext());
				  
				  d.close();
				 
				 
			 }
			 
			 
			 
			 // The NOT IN excludes the sales already numbered above, so numbering carries on from
			 // cont. For example, two such sales get 4 and 5.
			 Cursor a = dbgestion.getData(db,"select * from gen_ventas where  vent_idvend="+conf.getCodigo()+" and vent_estado='D'  and vent_fecha='"+c.getString(c.getColumnIndex("sald_fecha"))+"' and vent_modifi<>'E'" +
			 		" and vent_idvent not in (select cuot_idvent from gen_cuotas where  cuot_idvend="+conf.getCodigo()+" and cuot_fecha='"+c.getString(c.getColumnIndex("sald_fecha"))+"' and cuot_modifi='N' " +
			 				") order by vent_idvent asc");
			 boolean datosven= a.moveToFirst();
			  
			 if(datosven!=false){
				  do{ 
						  
					String sql="update gen_ventas set vent_orden="+cont+",vent_sincro='N',vent_modifi='S' where vent_idvent="+a.getString(a.getColumnIndex("vent_idvent"))+" and vent_idvend="+conf.getCodigo();
					 
					dbgestion.insert(db, sql);
				

					cont++;
					 
				  }while(a.moveToNext());
				 
				   a.close();
				
			  }
			 
			// The list reloads in the new vent_orden order. It includes sales due by the working
			// date (vent_fechaf) or sold on it. Each row is flagged cobros "S".
			Cursor v = dbgestion.getData(db,"select vent_idvent,clien_idclien,clien_nombres||' '||clien_apellidos as cliente,clien_docume,vent_orden from gen_clientes,gen_ventas where clien_idclien=vent_idclien and clien_idvend="+conf.getCodigo()+" and vent_idvend="+conf.getCodigo()+" and vent_estado in ('D') and vent_tipo='C' and (vent_fechaf<='"+c.getString(c.getColumnIndex("sald_fecha"))+"' or vent_fecha='"+c.getString(c.getColumnIndex("sald_fecha"))+"') and vent_modifi<>'E'  order by vent_orden asc");
			boolean data=v.moveToFirst();
			if(data!=false){
			   
				   do{
					    
						 HashMap<String,String> bancoMap = new HashMap<String, String>();
						 
						 bancoMap.put("cliente", v.getString(v.getColumnIndex("cliente")));
						 bancoMap.put("vent_idvent", v.getString(v.getColumnIndex("vent_idvent")));
						 bancoMap.put("clien_idclien", v.getString(v.getColumnIndex("clien_idclien")));
						  
						 bancoMap.put("vent_orden", v.getString(v.getColumnIndex("vent_orden")));
						 bancoMap.put("cobros", "S");
						 
						  
						 clientesMapArray.add(bancoMap);
						 clientesMapArraytmp.add(bancoMap); 
					   
			
				}while(v.moveToNext());
				 
				 
				
			}else{
				// With no pending sales, only clientesMapArray gets this placeholder, and it uses
				// different keys. clientesMapArraytmp stays empty, so crearTabla draws no rows.
				HashMap<String,String> bancoMap = new HashMap<String, String>();
				 bancoMap.put("cont_idcont", "");
				 bancoMap.put("ingr_nombre", "");
				 bancoMap.put("cont_fecha", "");
				 bancoMap.put("cont_valor", "");
				 bancoMap.put("cobros", "");
				
				 clientesMapArray.add(bancoMap);
				  
			}
				 
			  
			 c.close();
			
			 v.close();
			 
			
			}catch (Exception e) { 
				 
				Log.i("SQLite", "Nuevo registro error " + e.toString());
				return "errorred";
			}
		
		return "ok";	
		
	}
	
	
	/**
	 * Calendar.add carries over month and year boundaries, and a negative dias moves the date
	 * backwards.
	 */
	public Date sumarRestarDiasFecha(Date fecha, int dias){
		 Calendar calendar = Calendar.getInstance();
		 calendar.setTime(fecha); // Configuramos la fecha que se recibe
		 calendar.add(Calendar.DAY_OF_YEAR, dias);  // numero de días a añadir, o restar en caso de días<0
		  return calendar.getTime(); // Devuelve el objeto Date con los nuevos días añadidos
	}
	
	/**
	 * Loads the pending credit sales sold up to the working date, in their stored vent_orden, into
	 * both lists. It also marks whether the day's installments cover every sale due or closed that
	 * day. Errors are only logged, so the lists may stay partly filled.
	 */
	public void Pagos(){
		 
		 
		 try {
			 
			 
			 Cursor c = dbgestion.getData(db,"select * from gen_saldos where sald_idvend="+conf.getCodigo()+" and sald_estado='A'");
			 c.moveToFirst();
					 
					 // Each count query returns a single row named campo. The CASE yields 0 when
					 // nothing matches, so parseInt below receives a number.
					 Cursor s = dbgestion.getData(db,"select  case when   count(*) is null then 0 else  count(*) end as campo from gen_ventas where vent_idvend="+conf.getCodigo()+" and vent_modifi<>'E'  and vent_fechaf<='"+c.getString(c.getColumnIndex("sald_fecha"))+"' and vent_estado in ('D')");
					 s.moveToFirst();
					
					 
					 Cursor l=dbgestion.getData(db, "select  case when   count(*) is null then 0 else  count(*) end as campo from gen_ventas where vent_idvend="+conf.getCodigo()+" and vent_modifi<>'E'   and vent_estado in ('C') and vent_fechac='"+c.getString(c.getColumnIndex("sald_fecha"))+"'");
					 l.moveToFirst();
					 
					 Cursor cn = dbgestion.getData(db, "select  case when   count(*) is null then 0 else  count(*) end as campo from gen_ventas,gen_cuotas where vent_idvent=cuot_idvent and  vent_idvend="+conf.getCodigo()+" and cuot_modifi='N' and cuot_idvend="+conf.getCodigo()+" and cuot_fecha='"+c.getString(c.getColumnIndex("sald_fecha"))+"'");
					 cn.moveToFirst();
					 
					 // total adds the sales still due by the working date to the sales closed on
					 // that date. cn counts the installments recorded on that date.
					 int totalv= Integer.parseInt(s.getString(s.getColumnIndex("campo")));
					 
					 int totalc=Integer.parseInt(l.getString(l.getColumnIndex("campo")));
					 
					 int total =totalv+totalc;
					 
					 Cursor v = dbgestion.getData(db,"select vent_idvent,clien_idclien,clien_nombres||' '||clien_apellidos as cliente,clien_docume,vent_orden from gen_clientes,gen_ventas where clien_idclien=vent_idclien and clien_idvend="+conf.getCodigo()+" and vent_idvend="+conf.getCodigo()+" and vent_estado in ('D') and vent_tipo='C' and vent_fecha<='"+c.getString(c.getColumnIndex("sald_fecha"))+"'  and vent_modifi<>'E'  order by vent_orden asc");
					 boolean data=v.moveToFirst();
					 
					 // Only clientesMapArray is cleared here. clientesMapArraytmp was already
					 // emptied in onCreate before this task started.
					 clientesMapArray.clear();
					 
					 if(data!=false){
						 
						   int cont=0;
						   do{
							   
							 HashMap<String,String> bancoMap = new HashMap<String, String>();
							 
							 bancoMap.put("cliente", v.getString(v.getColumnIndex("cliente")));
							 bancoMap.put("vent_idvent", v.getString(v.getColumnIndex("vent_idvent")));
							 bancoMap.put("clien_idclien", v.getString(v.getColumnIndex("clien_idclien")));
							 
							 bancoMap.put("vent_orden", v.getString(v.getColumnIndex("vent_orden")));
							 
							 // Only the first row carries the flag. For example, 5 due sales plus
							 // 2 closed ones give total 7, and it becomes "S" only if exactly 7
							 // installments were recorded that day. Later rows get "".
							 if(cont==0){
								  
								 if(total==Integer.parseInt(cn.getString(cn.getColumnIndex("campo")))){
									 
									 bancoMap.put("cobros", "S"); 
									 
								 }else{
									 bancoMap.put("cobros", "N");
								 }
							}else{

								 bancoMap.put("cobros", "");
							}
							 cont++; 
							 
							 
							 clientesMapArray.add(bancoMap);
							 clientesMapArraytmp.add(bancoMap); 
								
						
						}while(v.moveToNext());
						 
						v.close();
						c.close();
						
					}else{
						
						
						// With no sales, both lists get one row of empty strings, so crearTabla
						// draws a single blank row.
						HashMap<String,String> bancoMap = new HashMap<String, String>();
						 
						 bancoMap.put("cliente", "");
						 bancoMap.put("vent_idvent", "");
						 bancoMap.put("clien_idclien", "");
						 
						  
						 bancoMap.put("vent_orden", "");
						 bancoMap.put("cobros", "");
						 
						 clientesMapArraytmp.add(bancoMap);
						 clientesMapArray.add(bancoMap);
						 v.close();
						 c.close();
					}
					 
				 
					 
					 s.close();
					 
					 l.close();
					 
					 cn.close();
					
				 
				 
			}catch (Exception e) { 
				 
				Log.i("SQLite", "Nuevo registro error " + e.toString());
				
			}
	}
	
	/**
	 * Saves the on-screen order by writing each row's list index into vent_orden. The chosen
	 * UPDATE depends on the sale's vent_version and vent_sincro. It returns the insert result, "0"
	 * or "1", that onPostExecute checks.
	 */
	public String guardarWs(){ 
		 
		  String res="";
		  String resp="";
		  
		  int i=0;
		  
		  while(i<clientesMapArray.size()){
			  
			  Cursor c = dbgestion.getData(db,"select * from gen_ventas where vent_idvent="+clientesMapArray.get(i).get("vent_idvent")+" and vent_idvend="+conf.getCodigo());
			  c.moveToFirst();
			   
			  // Rows with vent_version "V" are marked modified, and a synced one ("S") is reset to
			  // unsynced. Rows with version "N" and sincro "S" or "P" are set to "P". Rows with
			  // "N"/"N" only get the new order, and only when not marked "E".
			  if(c.getString(c.getColumnIndex("vent_version")).equals("V") && c.getString(c.getColumnIndex("vent_sincro")).equals("S")){
				   
				  
				     // Positions here start at 0, so the top row is stored as vent_orden 0, while
				     // Orden numbers from 1.
				     res="update gen_ventas set vent_orden="+i+",vent_modifi='S',vent_sincro='N' where vent_idvent="+clientesMapArray.get(i).get("vent_idvent")+" and vent_idvend="+conf.getCodigo();
				  
			   }else if(c.getString(c.getColumnIndex("vent_version")).equals("V") && c.getString(c.getColumnIndex("vent_sincro")).equals("N")){
				   
				   
				   res="update gen_ventas set vent_orden="+i+",vent_modifi='S' where vent_idvent="+clientesMapArray.get(i).get("vent_idvent")+" and vent_idvend="+conf.getCodigo();
				   
			   }else if(c.getString(c.getColumnIndex("vent_version")).equals("N") && c.getString(c.getColumnIndex("vent_sincro")).equals("N") && !c.getString(c.getColumnIndex("vent_modifi")).equals("E")){
				  
				  
				  res="update gen_ventas set vent_orden="+i+" where vent_idvent="+clientesMapArray.get(i).get("vent_idvent")+" and vent_idvend="+conf.getCodigo();
				  
					  
			   }else if(c.getString(c.getColumnIndex("vent_version")).equals("N") && c.getString(c.getColumnIndex("vent_sincro")).equals("S")){
				   
				   
				   res="update gen_ventas set vent_orden="+i+",vent_modifi='S',vent_sincro='P' where vent_idvent="+clientesMapArray.get(i).get("vent_idvent")+" and vent_idvend="+conf.getCodigo();
				   
			   }else if(c.getString(c.getColumnIndex("vent_version")).equals("N") && c.getString(c.getColumnIndex("vent_sincro")).equals("P")){
			  
			  
				  res="update gen_ventas set vent_orden="+i+",vent_modifi='S',vent_sincro='P' where vent_idvent="+clientesMapArray.get(i).get("vent_idvent")+" and vent_idvend="+conf.getCodigo();
				  
			  }
			  
			  // A failed update ("1") is kept, so the result is "1" if any row failed.
			  // onPostExecute treats "0" as success and "1" as an error.
			  String r=dbgestion.insert(db, res);
			  resp=resp.equals("1")?resp:r;
			  
			   c.close();
			  
			  
			  
			  i++;
		  }
	 
		  return resp;
		  
	
		  
	}
	
	/**
	 * Up-arrow handler. The view id is the row index set in crearTabla. The row swaps with the one
	 * above in both lists, and then the table is redrawn.
	 */
	View.OnClickListener subir = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) { 
			 
			
			 
			  int id =v.getId();
			  
			  // Row 0 has no up arrow, but the guard still keeps id-1 from going negative.
			  if(id>0){
			    
				  guardar=true;
				  // clientesMapArraytmp receives the swapped pair, which is then copied back. For
				  // example, id 2 exchanges the entries at indexes 1 and 2, so both lists end in
				  // the same order.
				  clientesMapArraytmp.set(id-1, clientesMapArray.get(id));
				  clientesMapArraytmp.set(id, clientesMapArray.get(id-1));
				  clientesMapArray.set(id-1, clientesMapArraytmp.get(id-1)); 
				  clientesMapArray.set(id, clientesMapArraytmp.get(id));
				
				  
			  }
			  
			  TableLayout table = (TableLayout) findViewById(R.id.tabla_cuerpo);
				 
				table.removeAllViewsInLayout();
				
				crearTabla();
		}
	};
	
	
	/**
	 * Down-arrow handler. It mirrors subir, swapping row id with row id+1 and redrawing.
	 */
	View.OnClickListener bajar = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) { 
			
			 
			
			  int id =v.getId();
			 
			   // crearTabla gives the last row an empty image instead of this listener, so id+1
			   // stays within the list.
			   if(id<clientesMapArray.size()){
				   
				   guardar=true;
				   clientesMapArraytmp.set(id+1, clientesMapArray.get(id));
				   clientesMapArraytmp.set(id, clientesMapArray.get(id+1));
				   clientesMapArray.set(id+1, clientesMapArraytmp.get(id+1)); 
				   clientesMapArray.set(id, clientesMapArraytmp.get(id));
				   
				   
				   
			   }
			   
			   TableLayout table = (TableLayout) findViewById(R.id.tabla_cuerpo);
				 
				table.removeAllViewsInLayout();
				
				crearTabla(); 
		}
	};
	
	/**
	 * Arrow-next-to-position handler. It moves row id to the 1-based position typed in that row's
	 * EditText, shifting the rows in between. It relies on clientesMapArraytmp matching
	 * clientesMapArray outside the moved range.
	 */
	View.OnClickListener pocision =new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			 
			 
			 int id=v.getId();
			 
			 int poc;
			 try{
				 // arrayed and the view ids share the same row index, so this reads the position
				 // field of the clicked row.
				 poc =Integer.parseInt(arrayed.get(id).getText().toString());
			 }catch(NumberFormatException e){
				 // an empty or non-numeric entry is treated as an invalid position
				 poc=0;
			 }
			 
			 int tamano =clientesMapArray.size();
			 
			 // Valid targets run from 1 to the list size. For example, with 4 rows, 0 or 5 only
			 // shows a message and changes nothing.
			 if(poc>tamano || poc<=0){
				 
				 Toast.makeText(context, "Pocision Destino Incorrecta", Toast.LENGTH_LONG).show();
				
			 }else{
				 
				 if(poc<id){	
					 
					 // Moving up to index poc-1: the rows from poc-1 up to id-1 each shift down
					 // one. For example, rows A,B,C,D with id 3 and poc 1 become D,A,B,C.
					 clientesMapArraytmp.set(poc-1, clientesMapArray.get(id));
					 int ini=poc-1;
					 while(ini<id){
						 
						 clientesMapArraytmp.set(ini+1, clientesMapArray.get(ini));
						  
						 ini++;
						
					 } 
					  
					 int cont=0;
					 while(cont<tamano){
						 
						 clientesMapArray.set(cont, clientesMapArraytmp.get(cont));
						 
						 cont++;
					 }
					  
				 }else if(poc>id){
					 
					 // Moving down to index poc-1: the rows from id+1 up to poc-1 each shift up
					 // one. For example, A,B,C,D with id 0 and poc 3 become B,C,A,D. With poc
					 // equal to id+1, the row lands on its own index and nothing moves.
					 clientesMapArraytmp.set(poc-1, clientesMapArray.get(id));
					   
					 
					 int ini=id+1;
					 while(ini<poc){
						 
						 clientesMapArraytmp.set(ini-1, clientesMapArray.get(ini));
						  
						 ini++;
						
					 } 
					  
					 int cont=0;
					 while(cont<tamano){
						 
						 clientesMapArray.set(cont, clientesMapArraytmp.get(cont));
						 
						 cont++;
					 }
					
				 }else if(poc==id){
					 
					 // When poc equals id, the target index id-1 is the row just above, so a plain
					 // swap does the move. For example, id 2 and poc 2 exchange indexes 1 and 2.
					 clientesMapArraytmp.set(poc-1, clientesMapArray.get(id));
					 clientesMapArraytmp.set(id, clientesMapArray.get(poc-1));
					  
					 
					 clientesMapArray.set(poc-1, clientesMapArraytmp.get(poc-1)); 
					 clientesMapArray.set(id, clientesMapArraytmp.get(id)); 
					  
				 }
				 
				 // Even a move to the same position sets guardar, so leaving will ask to save.
				 guardar=true;
				 TableLayout table = (TableLayout) findViewById(R.id.tabla_cuerpo);
				 
				 table.removeAllViewsInLayout();
				  
				 crearTabla();
			 } 
			 
			
		} 
	};
	
	/**
	 * Redraws every row from clientesMapArraytmp and rebuilds arrayed with one position field per
	 * row. Each row shows, left to right: a spacer, an up arrow, the 1-based position field, the
	 * apply arrow, the client id, a down arrow and the client name. Errors are only logged.
	 */
	public void crearTabla(){ 
		  try 
			{  
			table.removeAllViewsInLayout(); 
			
			arrayed.clear();
			 
			int height=0;
			
			float Scaled = getBaseContext().getResources().getDisplayMetrics().density;
			// Row height is 88 pixels on screens with density up to 2 and 123 above that. The
			// arrows use the height minus 8.
			if(Scaled<=2){
				height=88;
				
			}else{
				height=123;
				
			}
			
			// td starts at -1 and is incremented at the top of the loop, so rows run from index 0
			// to size-1.
			int td =-1;
			 while(td<clientesMapArraytmp.size()-1){
				 
				 TableRow row = new TableRow(this);
				 
				 row.setGravity(Gravity.CENTER);
				  
				 td++; 
				 
				 EditText campo = new EditText(this);
				
				 campo.setText(""+(td+1));
				 campo.setTextSize(18);
				 campo.setGravity(Gravity.CENTER);
				 // The position field, apply arrow and both arrow buttons share id td. The
				 // listeners use that id as the row index into the lists and arrayed.
				 campo.setId(td);
				 campo.setInputType(InputType.TYPE_CLASS_NUMBER);
				 
				 arrayed.add(campo);
				 
				ImageView flecha = new ImageView(this);
				flecha.setBackgroundResource(R.drawable.flecha);
				flecha.setPadding(5,7,15,7);
				flecha.setId(td);
				flecha.setOnClickListener(pocision);
				
				
				 TextView campo1 = new TextView(this);
				 campo1.setText(clientesMapArraytmp.get(td).get("clien_idclien").toString().toUpperCase());
				 campo1.setTextSize(18);
				 campo1.setGravity(Gravity.RIGHT);
				 
				  
				 TextView campo2 = new TextView(this);
				 campo2.setText(clientesMapArraytmp.get(td).get("cliente").toString().toUpperCase());
				 campo2.setTextSize(18);
				 campo2.setGravity(Gravity.LEFT);
				  
				 TextView valor1 = new TextView(this);
				 valor1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up, 0, 0, 0);		    	
				 valor1.setPadding(5,7,15,7);
				 valor1.setId(td);
				 valor1.setOnClickListener(subir);
				 
				 TextView num = new TextView(this);
				 num.setText(" ");
				 num.setTextSize(18);
				 num.setGravity(Gravity.RIGHT);
				 
				 ImageView valor0 = new ImageView(this);
				 valor0.setPadding(5,7,15,7);
				 
				 ImageView valor3 = new ImageView(this);
				 valor3.setPadding(5,7,15,7);
				 
				 TextView valor2 = new TextView(this);
				 valor2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down, 0, 0, 0);		    	
			  	 valor2.setPadding(5,7,15,7);
			  	 valor2.setId(td);
			  	 valor2.setOnClickListener(bajar);
			  	 
			  	campo1.setBackgroundResource(R.drawable.celda_cuerpo); 
				campo1.setPadding(5, 7, 15, 7);
				 
				campo.setBackgroundResource(R.drawable.celda_cuerpo); 
				campo.setPadding(5, 7, 15, 7);
				  
				  

				campo2.setBackgroundResource(R.drawable.celda_cuerpo); 
				campo2.setPadding(5, 7, 15, 7);
				    
			  	
			  	 int alto=height-8;
				 
			  	 valor2.setHeight(alto);
			  	valor1.setHeight(alto);
			  	valor2.setWidth(alto);
			  	valor1.setWidth(alto);
				  
			  	
				 campo1.setHeight(height);
				 
				 campo.setHeight(height);
				 campo.setWidth(height);
				 
		
				campo2.setHeight(height);
				num.setHeight(height);
			
		
			    
			    row.addView(num); 
			    // The first row gets an empty image instead of an up arrow, which keeps the
			    // columns aligned and leaves nothing to move above index 0.
			    if(td==0){
			    	row.addView(valor0);
			    }else if(td>0){
			    	row.addView(valor1); 
			    }
		
			   	row.addView(campo);
			   	row.addView(flecha);
			  
			   	row.addView(campo1);
			   	
			   	
			   	// The last row likewise gets an empty image instead of a down arrow, so bajar
			   	// never sees the final index.
			   	if(td<clientesMapArraytmp.size()-1){
			   		row.addView(valor2); 
			   	}else{
			   		row.addView(valor3); 
			   	}  
			  	row.addView(campo2);
				
			    
			    
				// Rows are added at index td in order, so the table's row order matches the list
				// order.
				table.addView(row,td); 
			 }
	         
		}
		catch(Exception e)
		{
			Log.i("SQLite", "Nuevo registro error tabla " + e.toString());	
		}
		  
	}	
	
	/**
	 * Builds a single header row with "Orden", "Cons." and "Cliente" among blank cells and puts it
	 * at the top. It first removes every row already in the table.
	 */
	public void crearTablacabecera(){ 

		  try 
			{
			   table.removeAllViewsInLayout();
			 
			   
				TableRow row = new TableRow(this);
						    	
				 row.setGravity(Gravity.CENTER);
				 
				TextView cab1 = new TextView(this);
			     cab1.setBackgroundResource(R.drawable.celda_cabeceraorden); 
			     cab1.setText("Orden");
				 cab1.setTextSize(18);
				 cab1.setTextColor(Color.WHITE);
				 cab1.setGravity(Gravity.CENTER);
				 
				 TextView cab3 = new TextView(this);
				 cab3.setBackgroundResource(R.drawable.celda_cabeceraorden); 
				 cab3.setText("Cons.");
					 cab3.setTextSize(18);
					 cab3.setTextColor(Color.WHITE);
					 cab3.setGravity(Gravity.CENTER);
					 
					 TextView cab4 = new TextView(this);
					 cab4.setBackgroundResource(R.drawable.celda_cabeceraorden); 
					 cab4.setText("Cliente"); 
					 cab4.setTextSize(18);
					 cab4.setTextColor(Color.WHITE);
					 cab4.setGravity(Gravity.CENTER);
				 
				 TextView cab2 = new TextView(this);
				 cab2.setBackgroundResource(R.drawable.celda_cabeceraorden); 
				 cab2.setText("");
					 cab2.setTextSize(18);
					 
					 TextView cab5 = new TextView(this);
					 cab5.setBackgroundResource(R.drawable.celda_cabeceraorden); 
					 cab5.setText(""); 
						 cab5.setTextSize(18);
						 
						 TextView cab6 = new TextView(this);
						 cab6.setBackgroundResource(R.drawable.celda_cabeceraorden); 
						 cab6.setText(""); 
						 cab6.setTextSize(18);
						 cab6.setTextColor(Color.WHITE);
						 cab6.setGravity(Gravity.CENTER);
						 
						 TextView cab7 = new TextView(this);
						 cab7.setBackgroundResource(R.drawable.celda_cabeceraorden); 
						 cab7.setText(""); 
						 cab7.setTextSize(18);
						 cab7.setTextColor(Color.WHITE);
						 cab7.setGravity(Gravity.CENTER);
						cab1.setPadding(5,5,8,5);

				  
				 
						cab3.setPadding(5,5,8,5);
						cab4.setPadding(5,5,8,5);
						 
						cab2.setPadding(5,5,8,5);
						cab5.setPadding(5,5,8,5);
						cab6.setPadding(5,5,8,5);
						cab7.setPadding(5,5,8,5);
					   
				 
				      
					  // Cell order places "Orden" third, "Cons." fifth and "Cliente" sixth, with
					  // blank cells in the other positions.
					  row.addView(cab2); 
					  row.addView(cab5);
					  row.addView(cab1); 
					  row.addView(cab6);
					  row.addView(cab3);
					  row.addView(cab4);  

				  
					 table.addView(row,0); 
			 
			 
			}
			catch(Exception e)
			{
				Log.i("SQLite", "Nuevo registro error " + e.toString());	
			}
	  
	} 
	
	/**
	 * Loads the SQLCipher native libraries, then opens or creates smartpay.db in the app's
	 * database directory with the given key. On an SQLiteException it logs the cause and returns
	 * null.
	 */
	public SQLiteDatabase InitializeSQLCipher(String clave)
	{
		SQLiteDatabase db = null;
		try{
			
			SQLiteDatabase.loadLibs(this);
			
			db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("smartpay.db"),clave,null);
		}catch(SQLiteException e){
			Log.i("" ,
					"Error msj!" + e.getCause()); 
		}
		
		return db;
	}
	
	
	android.app.AlertDialog.Builder dlgcliente;
	
	android.app.AlertDialog.Builder dlgorden;
	
/**
 * Background save started from the confirmation dialog. guardarWs runs off the UI thread and
 * stores its result in respuesta for onPostExecute.
 */
private class guardarCliente extends AsyncTask<String, Void, Object> { 
 		
 		private Activity context;
 		
 		guardarCliente(Activity context){
 			this.context=context;
 			
 		}
 		
		@Override
		protected String doInBackground(String... params) {  
			
			respuesta=guardarWs();
			return null;
		}

		
		@Override
		protected void onPostExecute(Object result) {
			
			// "0" returns to HomeActivityOff with the same extras as the menu path. "1" keeps the
			// user here with an error message. The progress dialog is dismissed in every case.
			if(respuesta.toString().equals("0")){
				
				Intent inten = new Intent(EnrutarActivityOff.this, HomeActivityOff.class);
				inten.putExtra("mensaje", "access");
				inten.putExtra("max", max);
				inten.putExtra("aplicar", aplicar);
				inten.putExtra("timer", "");
				inten.putExtra("msjadmin", "");
				inten.putExtra("vrf", "0");
			    startActivity(inten);
			    overridePendingTransition(R.layout.fade_in,R.layout.fade_out);
			    finish();
			
			}else if(respuesta.toString().equals("1")){
				
				Toast.makeText(context, "Error al Registrar las Rutas", Toast.LENGTH_LONG).show();
			}
			
			dlg.dismiss();

			super.onPostExecute(result);
		}
	} 
	
	
	/**
	 * Loads the pending sales off the UI thread with Pagos and then draws them. crearTabla touches
	 * views, so it must stay in onPostExecute on the main thread.
	 */
	private class Pagosws extends AsyncTask<String, Void, Object> { 
 		
 		private Activity context;
 		
 		Pagosws(Activity context){
 			this.context=context;
 			
 		}
 		
		@Override
		protected String doInBackground(String... params) { 
			
			Pagos();
			
			return null;
		}

		
		@Override
		protected void onPostExecute(Object result) { 
			
			crearTabla(); 

			super.onPostExecute(result);
		}
	}
	
	/**
	 * Background automatic ordering. Orden renumbers in the database and reloads the lists, and
	 * its status string goes through resp to onPostExecute.
	 */
	private class guardarOrden extends AsyncTask<String, Void, Object> { 
 		
 		private Activity context;
 		
 		guardarOrden(Activity context){
 			this.context=context;
 			
 		}
 		
		@Override
		protected String doInBackground(String... params) { 
			
			resp=Orden();
			return null;
		}

		
		@Override
		protected void onPostExecute(Object result) {
			
			// The progress dialog closes first, then the status picks the outcome. "ok" redraws
			// the reloaded list, and the other strings show a message.
			dlg.dismiss();
			if(resp.equals("ok")){
				
				 TableLayout table = (TableLayout) findViewById(R.id.tabla_cuerpo);
				 
				 table.removeAllViewsInLayout();
				  
				 crearTabla();
				 
			}else if(resp.equals("error")){
				
				Toast.makeText(EnrutarActivityOff.this, "Debe Cobrar la Totalidad de Cuotas", Toast.LENGTH_LONG).show();
				
			}else if(resp.equals("errorred")){
				
				Toast.makeText(EnrutarActivityOff.this, "Error del sistema", Toast.LENGTH_LONG).show();
				
			}
			 
			super.onPostExecute(result);
		}
	}
}
