/*
 * Asks the user whether to report the most recently scanned app, whose label and package name it
 * reads from default shared preferences. Yes opens a confirmation dialog. Confirming shows a modal
 * progress dialog and starts RequestTask, which sends both values in one HTTP GET on a background
 * thread, then hides the progress dialog and shows a thank-you dialog or a failure toast. No
 * closes the activity. Layout padding is adjusted for two screen sizes, and larger screens are
 * locked to landscape.
 */
package org.belmetra.guardx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ScanReport extends Activity{
	/**
	 * Label and package name of the last scanned app, loaded in onCreate from preferences written
	 * by Scanner.
	 */
	private String App = "";
	private String Package = "";
	
	Button YesBtn;
	Button NoBtn;
	
	TableRow row;
	TableRow row2;
	
	private ProgressDialog SendProgress;
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int IDD_SEND_PROGRESS = 0;
	static final int IDD_REPORT_SENDED = 1;
	static final int IDD_SURE_REPORT = 2;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appreport);
        
        YesBtn = (Button) findViewById(R.id.YesBtn);
        NoBtn = (Button) findViewById(R.id.NoBtn);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Both fall back to "None" when nothing has been stored yet, and that text is then what
        // gets shown and reported.
        Package = prefs.getString(getString(R.string.lastPkg), "None");
        App = prefs.getString(getString(R.string.lastApp), "None");
        
        row = (TableRow)findViewById(R.id.tableRow1);
        row2 = (TableRow)findViewById(R.id.tableRow3);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int x = dm.widthPixels;
        int y = dm.heightPixels;
        
        final int padding_in_dp = 250;
        final int padding_in_dp_gal = 380;
        final int padding_right_gal = 43;
        final int padding_left_gal = 16;
        final float scale = getResources().getDisplayMetrics().density;
        // At density 2.0, 250 dp becomes (int)(500 + 0.5) = 500 px; the other paddings are
        // converted the same way.
        final int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        final int padding_galaxy = (int) (padding_in_dp_gal * scale + 0.5f);
        final int padding_right_galaxy = (int) (padding_right_gal * scale + 0.5f);
        final int padding_left_galaxy = (int) (padding_left_gal * scale + 0.5f);
        
        // Displays of at most 320 by 480 pixels push the first row down.
        if (x <= 320 && y <= 480) {
        	row.setPadding(0, padding_in_px, 0, 0);
        }
        
        // An exact 600 by 1024 display pads both rows.
        if (x == 600 && y == 1024) { 
        	row.setPadding(padding_left_galaxy, padding_galaxy, 0, 0);
        	row2.setPadding(padding_right_galaxy, 0, 0, 0);
        }
        
        // Only displays larger than 600 by 1024 in both width and height are locked to landscape.
        if (x > 600 && y > 1024) { 
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        YesBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Nothing is sent until the user confirms in the IDD_SURE_REPORT dialog.
				showDialog(IDD_SURE_REPORT);
			}
		});
        
        NoBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	// Encodes a value for use in a URL query string.
	private static String encode(String value) {
		try {
			// String.valueOf turns a null into the text "null", so a null value is encoded as that
			// text.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch is not reached in practice; it
			// would return the value unencoded.
			return value;
		}
	}
	
	/**
	 * showDialog calls this once per id and caches the result, so the confirmation message holds
	 * App as read in onCreate, and SendProgress is created on the first confirmed send.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case IDD_SEND_PROGRESS:
			SendProgress = new ProgressDialog(this);
			SendProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			SendProgress.setMessage("Sending report...");
			SendProgress.show();
			// The progress dialog cannot be dismissed with Back, so it stays until onPostExecute
			// hides it.
			SendProgress.setCancelable(false);
			dialog = SendProgress;
			break;
		case IDD_REPORT_SENDED:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage("Your report was sended. Thank you.");
			builder1.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
			});
			builder1.setCancelable(true);
			dialog = builder1.create();
			break;
		case IDD_SURE_REPORT:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage("Are you sure to report " + App + " as a malicious?");
			builder2.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showDialog(IDD_SEND_PROGRESS);
							// Both values are encoded so spaces or & in an app label do not break
							// the query string.
							new RequestTask().execute("http://reports.example/AppReports.php?app=" 
									+ encode(App) + "&package=" + encode(Package));
						}
			});
			builder2.setNegativeButton("No", 
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
			});
			builder2.setCancelable(true);
			dialog = builder2.create();
			break;
		default:
			// Unknown ids yield no dialog.
			dialog = null;
		}
		return dialog;
	}
	
	class RequestTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				
				HttpGet get = new HttpGet(uri[0]);
				HttpResponse responseGet = httpclient.execute(get);
				
				HttpEntity resEntityGet = responseGet.getEntity();  
				if (resEntityGet != null) {  
					Log.i("GET RESPONSE", EntityUtils.toString(resEntityGet));
		        }
				// Any status other than 200, and any exception, falls through to return null,
				// which onPostExecute treats as failure.
				if (responseGet.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					return "OK";
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, releasing the client's connections whether the request
				// succeeded or threw.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground; hide keeps the cached dialog for the
            // next showDialog.
            SendProgress.hide();
            if (result != null)
            	showDialog(IDD_REPORT_SENDED);
            else
            	Toast.makeText(ScanReport.this, "Your report was not sent. Please try again.", Toast.LENGTH_LONG).show();
        }
	}
}
