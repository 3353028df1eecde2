/*
 * Main screen of a package scanner: it toggles a persisted protection flag, runs a timed scan and
 * opens the report, settings and about screens, with Flurry page views logged for some buttons. A
 * scan shows a spinner and starts a CountDownTimer that waits 9 to 12 seconds. When the timer
 * ends, the package-name list is loaded, preferring the downloaded db.data over the bundled raw
 * resource. Each name is looked up with PackageManager, and either a malware dialog or an
 * all-clean dialog is shown. The last-scan time is stored in preferences for the settings screen
 * to display.
 */
package org.belmetra.guardx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Random;

public class GuardX extends Activity{
	
	/**
	 * Mirrors the preference stored under R.string.prState; onResume reloads it and the toggle
	 * button writes it back, so the two stay in step.
	 */
	public boolean Protection = true;
	private String MalwarePackage = "";
	private String MalwareName = "";
    Button ButProt,ButScan,ButRep,ButSet,ButAbout;
    /**
     * Set only after a full read in CheckDB, so later scans reuse the list in db instead of
     * reading the file again.
     */
    public boolean DBReaded = false;
    public boolean NothingFound = true;
    public boolean TabletMode = false;
    TableRow row;
    /**
     * Holds one package name per database line, taken from the text before the first ';'.
     */
    String[] db = {};
    
    public int Minute;
    public int Hour;
    public int Day;
    public int Month;
    public int Year;
    
    static final int IDD_SCAN_PROGRESS = 0;
    static final int IDM_SCAN_SMS = 100;
    static final int IDM_STATISTIC = 101;
    static final int IDD_MALWARE_DETECTED = 1;
    static final int IDD_ALL_CLEAN = 2;
    private ProgressDialog ScanProgress;
    TextView LSText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		
		FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
		
		ButProt = (Button) findViewById(R.id.ButProt);
		ButScan = (Button) findViewById(R.id.ButScan);
		ButSet = (Button) findViewById(R.id.ButSet);
		ButRep = (Button) findViewById(R.id.ButRep);
		ButAbout = (Button) findViewById(R.id.ButAbout);
		row = (TableRow) findViewById(R.id.tableRow1);
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int x = dm.widthPixels;
	    int y = dm.heightPixels;
	    
	    int padding_in_dp = 100;
	    final float scale = getResources().getDisplayMetrics().density;
	    // Converts 100dp to pixels with rounding; at density 1.5 this gives 100 * 1.5 + 0.5 =
	    // 150.5, which truncates to 150.
	    int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
	    
	    // Only screens of at most 320x480 get the extra top padding on the button row, which
	    // pushes the buttons down on small displays.
	    if(x <= 320 && y <= 480)
	    row.setPadding(ButProt.getPaddingLeft(), padding_in_px, ButProt.getPaddingRight(), ButProt.getPaddingBottom());
		
	    if(x > 600 && y > 1024)  
	    {  
	       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
	       TabletMode = true;
	    }
	    
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // A single editor is created here and captured by the toggle listener; each click commits
	    // its own change.
	    final SharedPreferences.Editor editor = prefs.edit();
	    
		ButProt.setOnClickListener(new OnClickListener() 
	        {
				public void onClick(View v) 
				   {
					    if(Protection)
					    {
					    	ButProt.setBackgroundResource(R.drawable.but_prot_off);
					    	Protection = false;
					    	editor.putBoolean(getString(R.string.prState), false);
					    	editor.commit();
					    }
					    else
					    {
					    	ButProt.setBackgroundResource(R.drawable.but_prot_on);
					    	Protection = true;
					    	editor.putBoolean(getString(R.string.prState), true);
					    	editor.commit();
					    }	
				    }
	        });
		
		ButScan.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) 
			   {
				   showDialog(IDD_SCAN_PROGRESS);
				   FlurryAgent.onPageView();
				   
					// 9 11 10 12
				   Random aRandom = new Random();
				   // nextInt(4) returns 0 to 3 and selects the delay from t, so index 2 gives an
				   // 11000 ms wait before onFinish runs the scan.
				   int index = aRandom.nextInt(4);
				   int[] t = {9000,10000,11000,12000};
				   
				   StartScan Scan = new StartScan(t[index],1000);
				   Scan.start();				   
			    }
        });
		
		// The report button gets a listener only when the width is at most 600 and the height at
		// most 1024; on any larger screen tapping it does nothing.
		if(x <= 600 && y <=1024)
		ButRep.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) 
			   {
				   FlurryAgent.onPageView();
				   startActivity(new Intent(GuardX.this, Report.class)); 
			    }
        });
		
		ButSet.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) 
			   {
				   startActivity(new Intent(GuardX.this, PreferencesActivity.class)); 
			    }
        });
		
		ButAbout.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View v) 
			   {
				   FlurryAgent.onPageView();
				   startActivity(new Intent(GuardX.this, About.class));  
			    }
        });
    }
	
	@Override  
    protected Dialog onCreateDialog(int id) {  
        Dialog result = null;  
        AlertDialog.Builder builder = null;  
        
        // showDialog caches the dialog built here for each id, so later calls reuse it unless
        // removeDialog is called first.
        switch(id) { 
        
        case IDD_SCAN_PROGRESS:  
        	ScanProgress = new ProgressDialog(GuardX.this);
            ScanProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            ScanProgress.setTitle("Scanning");
            ScanProgress.setMessage("Scanning applications...");
            ScanProgress.setCancelable(false);
            result=ScanProgress;
            break;
            
        case IDD_MALWARE_DETECTED:    
	  		builder = new AlertDialog.Builder(this);
			// MalwareName is baked into the message when the dialog is built, which is why the
			// scan calls removeDialog before showing it again.
			builder.setMessage("Found malware in app: " + MalwareName);
			builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
				    Uri packageURI = Uri.parse("package:" + MalwarePackage);
	                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
	                startActivity(uninstallIntent);
				}
			});
			builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();
				}
			});
			builder.setCancelable(true);
			result = builder.create();
			break;
			
        case IDD_ALL_CLEAN: 
        	builder = new AlertDialog.Builder(this);
			builder.setMessage("Your applications were scanned. Your phone is clean.");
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
	 * Loads package names into db from the downloaded file if it exists, otherwise from the
	 * bundled R.raw.db resource, and sets DBReaded once reading completes.
	 */
	public void CheckDB()
    {
		File DBfile = new File(getFilesDir()+ "/GuardX/datafiles/db.data");
		
		try
		{
		if (DBfile.exists())
		{   
		    FileReader fr = new FileReader(DBfile);
		    BufferedReader br = new BufferedReader(fr);
		    int count = 0;
			while(true)
			{
				String data = br.readLine();
				if(data == null)
				break;	
				String[] data_new = data.split(";");
				// The array grows by one slot per line, copying every earlier entry, so n lines
				// take about n*n/2 element copies.
				String[] buf = db;
				db = new String[count+1];
				
				for(int i=0;i<buf.length;i++)
					db[i] = buf[i];
				
				db[count] = data_new[0];
				count++;
			}
			br.close();
			fr.close();
			DBReaded = true;
		}	
		else
		{
			InputStream iFile = getResources().openRawResource(R.raw.db);
		    DataInputStream dataIO = new DataInputStream(iFile);
		    int count = 0;
		    while(true)
			{
				String data = dataIO.readLine();
				if(data == null)
				break;	
				String[] data_new = data.split(";");
				String[] buf = db;
				db = new String[count+1];
				
				for(int i=0;i<buf.length;i++)
					db[i] = buf[i];
				
				db[count] = data_new[0];
				count++;
			}
			dataIO.close();
			iFile.close();
			DBReaded = true;
		}
		}catch (IOException e) {}
    }
	
	/**
	 * Returns true only when the package is installed, because getPackageInfo throws
	 * NameNotFoundException otherwise. On a match it also records the package and its label for
	 * the malware dialog and its Delete button, so with several matches the last one wins.
	 */
	public boolean CheckApp(String Package)
	{
		PackageManager packageManager = getPackageManager();
		
		try
		{
		
		PackageInfo app = packageManager.getPackageInfo(Package,0);
		if(app != null)
		{
			MalwarePackage = Package;
			MalwareName = app.applicationInfo.loadLabel(getPackageManager()).toString();
			return true;
		}
		else
		   return false;
		}catch (NameNotFoundException e) 
		{
			e.printStackTrace();
		    return false;	
		}
	}
	
	public void UpdateScanDate()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		// The pattern gives day/month/year plus 24-hour hour and minute; PreferencesActivity shows
		// this string as the summary of its last_scan entry.
		SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy HH:mm");  
		String LastScan = s.format(System.currentTimeMillis());
		
		editor.putString(getString(R.string.last_scan), LastScan);
		editor.commit();
	}
	
	  /**
	   * The timer is used only as a delay before the scan. Its callbacks run on the thread that
	   * created it (the UI thread here), so the package lookups in onFinish also run there.
	   */
	  public class StartScan extends CountDownTimer
	    {
	        public StartScan(long millisInFuture, long countDownInterval) 
	        {
	            super(millisInFuture, countDownInterval);
	        }

	        @Override
	        public void onFinish() 
	        {
	    		
	        	// Because DBReaded caches the loaded list, a database updated from the settings
	        	// screen is picked up only after this activity is created again.
	        	if(!DBReaded){CheckDB();} 
	        	NothingFound = true;
	    		   for(int i=0;i<db.length;i++)
	    		   {
	    			   if(CheckApp(db[i]))
	    			   {
	    				 ScanProgress.hide();
	    				 // Removing the cached dialog forces onCreateDialog to rebuild it with the
	    				 // current MalwareName; with several matches the dialog is rebuilt for
	    				 // each one in turn.
	    				 removeDialog(IDD_MALWARE_DETECTED);
	    				 showDialog(IDD_MALWARE_DETECTED);
	    			     UpdateScanDate();
	    			   NothingFound = false;
	    			   }
	    			   if(i == db.length && !CheckApp(db[i]))
	    			   {
	    				   NothingFound = true;
	    			   }
	    		  }
	    		  // NothingFound stays true only when no entry matched, and only then is the
	    		  // all-clean dialog shown and the spinner hidden.
	    		  if(NothingFound){
	    			  showDialog(IDD_ALL_CLEAN);
	    			  ScanProgress.hide();
	    			  UpdateScanDate();
	    			  }
	        }

			@Override
			public void onTick(long millisUntilFinished) {
			}
	    }
	  
	  @Override
	    public void onDestroy() {
	        super.onDestroy();

	        FlurryAgent.onEndSession(this);
	    }
	  
	@Override
    public void onResume() 
	{ 
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so protection counts as on until the user turns it off, and the button
		// image is refreshed each time the screen returns.
		Protection = prefs.getBoolean(getString(R.string.prState), true);
		
		if(Protection)
	    	ButProt.setBackgroundResource(R.drawable.but_prot_on);
	    else
	    	ButProt.setBackgroundResource(R.drawable.but_prot_off);
	}
}
