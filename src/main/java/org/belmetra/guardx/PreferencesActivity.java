/*
 * Settings screen built from R.xml.preferences that shows the stored last-scan time and updates
 * the detection database on request. Tapping db_state creates the tmp and datafiles directories
 * and starts an AsyncTask. The task downloads db.data into tmp behind a modal progress dialog,
 * then on the UI thread copies tmp's files into datafiles and shows a confirmation. The main
 * screen's database loader reads datafiles/db.data, which ties the two screens together.
 */
package org.belmetra.guardx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PreferencesActivity extends PreferenceActivity {

            static final int IDD_DB_UPDATED = 0;
	         private ProgressDialog dialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.preferences);
                
                DisplayMetrics dm = new DisplayMetrics();
        	    getWindowManager().getDefaultDisplay().getMetrics(dm);
        	    int x = dm.widthPixels;
        	    int y = dm.heightPixels;
                
        	    if(x > 600 && y > 1024)  
                {  
                   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
                }
        	    
                // Both directories are created before the download starts, because the
                // FileOutputStream in doInBackground cannot create missing parent directories.
                Preference pref = findPreference("db_state");
                
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
                {
        			public boolean onPreferenceClick(Preference preference) 
        			   {
        				        File Dir = new File(getFilesDir()+ "/GuardX/datafiles/");
        				        File tmpDir = new File(getFilesDir()+ "/GuardX/tmp/");
        					
        					    if(!tmpDir.isDirectory())
        					    tmpDir.mkdirs();
        					    if(!Dir.isDirectory())
        					    Dir.mkdirs();
        					    
        				        // The first argument is the source URL and the second is the file
        				        // name used under tmp, which doInBackground also returns on
        				        // success.
        				        new DownloadDatabase().execute("http://db-updates.example/db.data", "db.data"); 
        				        
        						return true;
        			    }
                });
                
                // The summary is set once in onCreate and falls back to "None" when no scan has
                // been recorded.
                Preference pref1 = findPreference("last_scan");
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        		String LastScan = prefs.getString(getString(R.string.last_scan), "None");
                
                pref1.setSummary(LastScan);

           }
        
        @Override  
        protected Dialog onCreateDialog(int id) {  
            Dialog result = null;  
            AlertDialog.Builder builder = null;  
            
            switch(id) { 
            
            case IDD_DB_UPDATED:
            	builder = new AlertDialog.Builder(this);
				builder.setMessage("Your database was successfully updated to the latest version.");
				builder.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
					}
				});
				builder.setCancelable(true);
				result = builder.create();
				break;
				
			default:
				break;
			}
			return result;
		}
        
        /**
         * Copies only the direct children of a source directory, streaming each in 1024-byte
         * chunks. Nested directories are not recursed, and nothing is copied when the source is
         * not a directory.
         */
        public void copyFiles(File sourceLocation , File targetLocation) throws IOException {

	         if (sourceLocation.isDirectory()) {
	            if (!targetLocation.exists()) {
	                targetLocation.mkdir();
	            }

	            File[] files = sourceLocation.listFiles();   	            
	            
	            for(File file : files){            	
	                
	                InputStream in = new FileInputStream(file);
		            OutputStream out = new FileOutputStream(targetLocation+"/"+file.getName());

		            byte[] buf = new byte[1024];
		            int len;
		            while ((len = in.read(buf)) > 0) {
		                out.write(buf, 0, len);
		            }
		            in.close();
		            out.close();
		            
		            // remove the downloaded temporary database once copied
		            File db = new File(getFilesDir()+ "/GuardX/tmp/db.data");
		            // The downloaded tmp/db.data is deleted after each file is copied into the
		            // target, so tmp is emptied of it by the end of a copy.
		            db.delete();
		            
	            }           

	        }
	    }
        
        class DownloadDatabase extends AsyncTask<String, String, String> {
	           
        	/**
        	 * Runs on the UI thread before doInBackground; the indeterminate dialog is kept in the
        	 * activity field so onPostExecute can dismiss it.
        	 */
        	protected void onPreExecute() {
	     	       super.onPreExecute();	     	       
	     	       dialog = ProgressDialog.show(PreferencesActivity.this, "Database Update", "Updating database...", true);   		    
            }  	         
        	
	         /**
	          * Returns aurl[1] after the whole body has been written, or null after any exception,
	          * which is logged and turned into a failure toast in onPostExecute.
	          */
	         protected String doInBackground(String... aurl) {
	              int count;           
	               
	              try {
	            	     URL url = new URL(aurl[0]);	                 
	                     URLConnection conexion = url.openConnection();
	                     conexion.connect();
	                     // This length feeds the percentage below. A length of 0 makes the long
	                     // division throw ArithmeticException, which the catch turns into a null
	                     // result.
	                     int lenghtOfFile = conexion.getContentLength();
	                     
	                     InputStream input = new BufferedInputStream(url.openStream(), 10240);
	                    
	                     File file = new File(getFilesDir()+ "/GuardX/tmp/"+aurl[1]); 	                     
	                     
	                     OutputStream output = new FileOutputStream(file);
	                     
	                     byte data[] = new byte[10240];
	                     long total = 0;
	                     
	                     while ((count = input.read(data)) != -1) 
	                     {
	                        total += count;
	                        // The value is the share of bytes received so far; 5120 of 10240 bytes
	                        // gives (5120*100)/10240 = 50.
	                        publishProgress(""+(int)((total*100)/lenghtOfFile));
	                        output.write(data, 0, count);
	                     }

	                     output.flush();
	                     output.close();
	                     input.close();
	                     return aurl[1];
	              } catch (Exception e) {
	            	  Log.d("GuardX", "Error " + e);
	              }
	              return null;	               
	         }          
	         
	         /**
	          * Dismisses the progress dialog first so it is closed on both the success and the
	          * failure path.
	          */
	         protected void onPostExecute(String result) {
	        	 	dialog.dismiss();
	        	 	if (result == null) {
	        	 		Toast.makeText(PreferencesActivity.this, "Database update failed. Please try again.", Toast.LENGTH_LONG).show();
	        	 		return;
	        	 	}
			    	File tmp = new File(getFilesDir()+ "/GuardX/tmp/");
			    	File db = new File(getFilesDir()+ "/GuardX/datafiles/");
			    	try {
						// An IOException here is only printed, and the confirmation dialog below
						// is still shown afterwards.
						copyFiles(tmp,db);
					} catch (IOException e) {
						e.printStackTrace();
					}	        		 
	        		 showDialog(IDD_DB_UPDATED);        		 
	        		 } 	 
	      }         
}
