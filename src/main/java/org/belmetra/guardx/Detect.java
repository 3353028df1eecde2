/*
 * Shows the most recent detection stored in the default shared preferences and lets the user
 * either start the system uninstall flow for that package or close the screen. The app label,
 * package name and detection type are read once in onCreate from three preference keys, and each
 * falls back to "None" when unset. Screens wider than 600 and taller than 1024 pixels are forced
 * into landscape.
 */
package org.belmetra.guardx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class Detect extends Activity {
	Button Delete,Ignore;
	private String Package;
	private String App;
	private String Name;
	TextView app,name,pkg;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detect);
        Delete = (Button) findViewById(R.id.Delete);  
		Ignore = (Button) findViewById(R.id.Ignore);
		app = (TextView) findViewById(R.id.app);
		name = (TextView) findViewById(R.id.name);
		pkg = (TextView) findViewById(R.id.pkg);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The three values are read only once here, so a detection written to preferences while
		// this screen is open is not shown until the activity is created again.
		Package = prefs.getString(getString(R.string.lastPkg), "None");
		App = prefs.getString(getString(R.string.lastApp), "None");
		Name = prefs.getString(getString(R.string.lastType), "None");
		app.setText(App);
		pkg.setText(Package);
		name.setText(Name);
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int x = dm.widthPixels;
	    int y = dm.heightPixels;
	    // Both bounds are strict, so a 600x1280 screen stays in its default orientation while an
	    // 800x1280 screen is switched to landscape.
	    if(x > 600 && y > 1024)  
        {  
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
        }
		
        Delete.setOnClickListener(new OnClickListener() 
        {
        	public void onClick(View v)
			{
        		// The uninstaller targets whatever package was read in onCreate; when no detection
        		// was stored, the URI becomes "package:None".
        		Uri packageURI = Uri.parse("package:" + Package);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);
			   }
			});
        
        Ignore.setOnClickListener(new OnClickListener() 
        {
        	public void onClick(View v)
			{
        		finish();
			   }
			});
    }
}
