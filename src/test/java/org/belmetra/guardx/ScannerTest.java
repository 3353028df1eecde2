/*
 * Robolectric tests of what happens when the system announces a new package: the Scanner receiver
 * is sent a package-added broadcast, and the tests inspect the notification it posts and the
 * screen that notification opens. A malicious package yields a sound, a detection notification and
 * a Detect screen that can request an uninstall; a clean one yields a notification leading to
 * ScanReport. Preferences are written directly beforehand to turn the sound on or protection off.
 */
package org.belmetra.guardx;

import static org.junit.Assert.*;

import android.app.Notification;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Reads the text currently shown by a TextView on the given screen.
     */
    private static String shown(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Uses commit so the value is written synchronously before the broadcast is delivered.
     */
    private static void setPreference(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(Steps.context()).edit()
                .putBoolean(Steps.context().getString(key), value).commit();
    }

    @Test
    public void malwareInstallIsNotifiedWithSoundAndOpensDetect() {
        // The sound preference is switched on so the detection must also play the alert.
        setPreference(R.string.scan_snd, true);
        // Robolectric's MediaPlayer shadow needs info for each data source it is given; this one
        // lasts 300 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://org.belmetra.guardx/" + R.raw.att),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the app creates is collected so the first can be checked for playback after
        // the broadcast.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Steps.install("com.example.fakeplayer", "Fake Player");

        // Exactly one notification is expected per broadcast install.
        List<Notification> posted = Steps.broadcastInstall("com.example.fakeplayer");
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Malware Detected", Steps.text(n, Notification.EXTRA_TITLE));
        assertEquals("Package: com.example.fakeplayer is malicious", Steps.text(n, Notification.EXTRA_TEXT));
        assertEquals("com.example.fakeplayer is malicious.", n.tickerText.toString());
        assertTrue(players.get(0).isPlaying());

        // Tapping the notification must open Detect, carrying the detected package so the screen
        // can show it.
        Detect detect = Steps.open(n, Detect.class);
        assertEquals("Fake Player", shown(detect, R.id.app));
        assertEquals("com.example.fakeplayer", shown(detect, R.id.pkg));
        // The threat name comes from the database entry for this package.
        assertEquals("Trojan-SMS", shown(detect, R.id.name));
        detect.Delete.performClick();
        Steps.assertUninstalls(detect, "com.example.fakeplayer");
    }

    @Test
    public void cleanInstallIsNotifiedAndOpensScanReportWhoseNoCloses() {
        Steps.install("com.example.notes", "Notes");

        Notification n = Steps.broadcastInstall("com.example.notes").get(0);
        assertEquals("New application installed", Steps.text(n, Notification.EXTRA_TITLE));
        assertEquals("Package: com.example.notes absolutely clean", Steps.text(n, Notification.EXTRA_TEXT));

        ScanReport report = Steps.open(n, ScanReport.class);
        // The No button only closes the report screen.
        report.NoBtn.performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void nothingIsNotifiedWithProtectionOff() {
        // With protection stored as off, the receiver must post nothing at all.
        setPreference(R.string.prState, false);
        Steps.install("com.example.fakeplayer", "Fake Player");
        assertTrue(Steps.broadcastInstall("com.example.fakeplayer").isEmpty());
    }

    @Test
    public void detectShowsNoneWhenNothingIsStored() {
        // Started with a plain intent and empty preferences, Detect shows None in each field.
        Detect detect = Robolectric.setupActivity(Detect.class);
        assertEquals("None", shown(detect, R.id.app));
        assertEquals("None", shown(detect, R.id.pkg));
        assertEquals("None", shown(detect, R.id.name));
        detect.Ignore.performClick();
        assertTrue(detect.isFinishing());
    }
}
