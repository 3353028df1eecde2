/*
 * Reacts to package install and replace broadcasts by looking up the new package's name in a list
 * of known-malicious package names and posting a notification with the result. onReceive reads two
 * settings, loads the list through CheckDB into the parallel db and mw arrays, and scans them in
 * order. sendNotification then records the app's label, package and type in shared preferences and
 * posts either a malware notification opening Detect or a clean notification opening ScanReport,
 * which reads those stored values back.
 */
package org.belmetra.guardx;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class Scanner extends BroadcastReceiver {
	/**
	 * Set during each install check; true once a list entry has matched.
	 */
	public boolean MWFound = false;
	
	/**
	 * Parallel arrays filled by CheckDB: db[i] holds a package name and mw[i] its type text.
	 */
	String[] db = new String[0];
	String[] mw = new String[0];
	
	private boolean Protection = false;
	private boolean NotifySound = false;
	
    @Override
    public void onReceive(Context context, Intent intent) { 
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Scanning is on unless switched off, and the alert sound is off unless switched on.
    	Protection = prefs.getBoolean(context.getString(R.string.prState), true);
    	NotifySound = prefs.getBoolean(context.getString(R.string.scan_snd), false);
        
        if (Protection) {
        	// Other broadcast actions are ignored; the comparison ignores case.
        	if (intent.getAction().equalsIgnoreCase("android.intent.action.PACKAGE_ADDED")
    			|| intent.getAction().equalsIgnoreCase("android.intent.action.PACKAGE_REPLACED")) {
        		String Package = getPackageName(intent);
        		
        		CheckDB(context);
        		// Reset so a match from an earlier broadcast to this instance does not suppress
        		// the clean notification.
        		MWFound = false;
        		
        		// The first matching entry wins and its type is passed on; with a null package
        		// name no entry matches.
        		for(int i=0; i<db.length; i++) {
    	           if(db[i].equals(Package)) {
    	        	   String Type = mw[i];
    	        	   sendNotification(context, "GuardX",Package, true, Type);
    		           MWFound = true;
    		           break;
    		        }
    	        }
    	        
    	        if (!MWFound) {
    	        	sendNotification(context, "GuardX",Package, false, "None");
    	        }
        	}
        } 
        
    }
    
    private void sendNotification(Context ctx, String message, String Package, Boolean found, String Type) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(ns);

        int icon = R.drawable.icon;
        CharSequence tickerText = Package + " is clean";
        long when = System.currentTimeMillis();

        Notification notification;

        PendingIntent pi;
        
        // Records the app before notifying, so the activity opened from the notification can read
        // it.
        try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo app = pm.getPackageInfo(Package, 0);
			
			String LastAppName = app.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(ctx.getString(R.string.lastApp), LastAppName);
			editor.putString(ctx.getString(R.string.lastPkg), Package);
			editor.putString(ctx.getString(R.string.lastType), Type);
			// commit writes synchronously, so the values are stored before the notification is
			// posted.
			editor.commit();
			
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, the exception is logged and the earlier stored
			// values stay as they were.
			e.printStackTrace();
		}
    	
    	if (found) {
    		tickerText = Package + " is malicious.";
	        Intent notificationIntent = new Intent(ctx, Detect.class);
	        pi = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
	        
	        notification = new Notification.Builder(ctx).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
	        		.setContentTitle("Malware Detected")
	        		.setContentText("Package: " + Package + " is malicious")
	        		.setContentIntent(pi).build();
	        
	        // Assignment replaces any other flags; auto-cancel removes the notification when
	        // tapped.
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        
	        // Sound plays only for malicious results and only when enabled; the player is released
	        // when playback completes.
	        if(NotifySound) {
	        	MediaPlayer mp = MediaPlayer.create(ctx, R.raw.att);
	        	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        		public void onCompletion(MediaPlayer player) {
	        			player.release();
	        		}
	        	});
	        	mp.start();
	        }
	        
	        // Both branches use notification id 1, so each result replaces the previous one.
	        nm.notify(1, notification);
    	}
        else {
    		tickerText = Package + " is clean.";
	        Intent notificationIntent = new Intent(ctx, ScanReport.class);
	        pi = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
	        
	        notification = new Notification.Builder(ctx).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
	        		.setContentTitle("New application installed")
	        		.setContentText("Package: " + Package + " absolutely clean")
	        		.setContentIntent(pi).build();
	        
	        notification.flags = Notification.FLAG_AUTO_CANCEL;

	        nm.notify(1, notification);
        }
    }
    
    /**
     * Install broadcasts carry a data URI such as package:com.example.app, whose scheme-specific
     * part is com.example.app; without data this returns null.
     */
    String getPackageName(Intent intent) {
       Uri uri = intent.getData();
       return (uri != null) ? uri.getSchemeSpecificPart() : null;
    }
    
	/**
	 * Reads one entry per line in the form name;type: the line a.b.c;T gives db entry a.b.c with
	 * type T, and a line with no semicolon gets an empty type. An IOException ends reading and
	 * keeps the entries read so far.
	 */
	public void CheckDB(Context ctx) {
		File DBfile = new File(ctx.getFilesDir() + "/GuardX/datafiles/db.data");
		try {
			int count = 0;
			// A list file in the app's files directory takes precedence over the copy bundled as a
			// raw resource.
			if(DBfile.exists()) {
				FileReader fr = new FileReader(DBfile);
		    	BufferedReader br = new BufferedReader(fr);
				while(true) {
					String s = br.readLine();
					if(s == null)
						break;
					// Each line grows both arrays by one, copying the earlier entries before
					// adding the new one at index count.
					String []buf = db;
					String []mwbuf = mw;
					String []data = s.split(";");
					db = new String[count + 1];
					mw = new String[count + 1];
					int i;
					for(i=0; i<buf.length; ++i)
						db[i] = buf[i];
					for(i=0; i<mwbuf.length; ++i)
						mw[i] = mwbuf[i];
					db[count] = data[0];
					mw[count] = (data.length > 1) ? data[1] : "";
					++count;
				}
				br.close();
				fr.close();
		    }
			else {
				// Bundled list, parsed line by line the same way as the file.
				InputStream iFile = ctx.getResources().openRawResource(R.raw.db);
				DataInputStream dataIO = new DataInputStream(iFile);
				
				while(true) {
				String s = dataIO.readLine();
				if(s == null)
					break;
				String []buf = db;
				String []mwbuf = mw;
				String []data = s.split(";");
				db = new String[count + 1];
				mw = new String[count + 1];
				int i;
				for(i=0; i<buf.length; ++i)
					db[i] = buf[i];
				for(i=0; i<mwbuf.length; ++i)
					mw[i] = mwbuf[i];
				db[count] = data[0];
				mw[count] = (data.length > 1) ? data[1] : "";
				++count;
				}
				dataIO.close();
				iFile.close();
			}
			
	    }
	    catch(IOException e) {
	    	
	    }
	}
}
