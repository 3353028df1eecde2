/*
 * Shows a form where the user enters an app name, a link and a free-text report, adjusts its
 * layout for two specific screen sizes, and sends the three values as query parameters of one HTTP
 * GET. Pressing the send button first shows a modal progress dialog, then starts RequestTask on a
 * background thread. When the task ends it hides that dialog and shows either a thank-you dialog
 * or a failure toast. onCreateDialog must have built the progress dialog before the task finishes,
 * since onPostExecute reads the SendProgress field it sets.
 */
package org.belmetra.guardx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class Report extends Activity{
	EditText nameText;
	EditText linkText;
	EditText reportText;
	TableRow row;
	Button SendBtn;
	
	String name;
	String link;
	String report;
	
	/**
	 * Set only when onCreateDialog builds the progress dialog; RequestTask hides it when the
	 * request finishes.
	 */
	private ProgressDialog SendProgress;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int IDD_SEND_PROGRESS = 0;
	static final int IDD_REPORT_SENDED = 1;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);
        nameText = (EditText) findViewById(R.id.nameText);
        linkText = (EditText) findViewById(R.id.linkText);
        reportText = (EditText) findViewById(R.id.reportText);
        row = (TableRow) findViewById(R.id.tableRow1);
        SendBtn = (Button) findViewById(R.id.SendBtn);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int x = dm.widthPixels;
        int y = dm.heightPixels;
        
        final int padding_in_dp = 90;
        final int padding_top = 140;
        final int padding_in_dp_gal = 30;
        final int height_dp = 70;
        // Converts dp to pixels with rounding: at density 1.5, 90 dp gives (int)(135 + 0.5) = 135
        // px and 70 dp gives (int)(105 + 0.5) = 105 px.
        final float scale = getResources().getDisplayMetrics().density;
        final int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        final int padding_in_px_l = (int) (padding_in_dp_gal * scale + 0.5f);
        final int padding_top_gal = (int) (padding_top * scale + 0.5f);
        final int height_in_px = (int) (height_dp*scale+0.5f);
        
        // Screens no larger than 320 by 480 pixels get left and top padding on the row and a
        // shorter report field.
        if (x <= 320 && y <= 480) {
       	 row.setPadding(padding_in_px_l, padding_in_px, 0, 0);
       	 reportText.setHeight(height_in_px);
        }
        
        // Only an exact 600 by 1024 display gets the larger top padding; the row's current left
        // padding is kept.
        if (x == 600 && y == 1024) {
            row.setPadding(row.getPaddingLeft(), padding_top_gal, 0, 0);
        }
        
        SendBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(IDD_SEND_PROGRESS); 
				// Each field is URL-encoded so characters such as & or spaces cannot break the
				// query string.
				new RequestTask().execute("http://reports.example/MalwareReports.php?app=" 
						+ encode(nameText.getText().toString()) + "&link=" + encode(linkText.getText().toString())
						+ "&report=" + encode(reportText.getText().toString()));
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
	 * With managed dialogs, showDialog calls this once per id and reuses the returned dialog
	 * later, so the progress dialog and SendProgress are created on the first send only.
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
		// Unknown ids yield no dialog.
		default:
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
            // Runs on the UI thread after doInBackground; hide keeps the cached dialog, so the
            // next showDialog for this id can show it again.
            SendProgress.hide();
            if (result != null)
            	showDialog(IDD_REPORT_SENDED);
            else
            	Toast.makeText(Report.this, "Your report was not sent. Please try again.", Toast.LENGTH_LONG).show();
        }
	}
}
