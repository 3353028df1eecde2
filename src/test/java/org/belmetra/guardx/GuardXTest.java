/*
 * Robolectric tests of the main screen, each driven through the shared Steps helpers: they launch
 * GuardX as the launcher would, tap its buttons and check the resulting screens, dialogs and
 * stored preferences. Scans are run by letting the scan timer expire on the main looper, and the
 * result dialog's message is compared verbatim. Installs and removals go through the shadow
 * package manager, so each scan sees exactly the packages a test has set up.
 */
package org.belmetra.guardx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuardXTest {
    /**
     * The exact message a scan shows when no installed package matches the database.
     */
    static final String CLEAN = "Your applications were scanned. Your phone is clean.";

    /**
     * Robolectric gives each test a fresh application, so this default store starts empty and sees
     * only what the app writes during the test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Steps.context());

    @Test
    public void startsOnMainScreenWithItsButtons() {
        GuardX main = Steps.launch();
        // Each of the five main buttons must be laid out and visible, not merely present in the
        // layout.
        for (int id : new int[] {R.id.ButProt, R.id.ButScan, R.id.ButRep, R.id.ButSet, R.id.ButAbout})
            assertTrue(main.findViewById(id).isShown());
    }

    @Test
    public void aboutOpensAndTellsWhatTheAppDoes() {
        GuardX main = Steps.launch();
        main.ButAbout.performClick();
        About about = Steps.follow(main, About.class);
        // The about layout's root must be a TextView, since it is read as the content frame's
        // first child.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains("malware"));
    }

    @Test
    public void protectionSwitchIsKeptAndRestored() {
        GuardX main = Steps.launch();
        main.ButProt.performClick();
        // The default passed is true, so a false result proves the tap actually wrote a value
        // rather than the key being absent.
        assertFalse(prefs.getBoolean(Steps.context().getString(R.string.prState), true));
        assertEquals(R.drawable.but_prot_off, shadowOf(main.ButProt.getBackground()).getCreatedFromResId());

        // A second launch has to rebuild the switch state and the button's drawable from the
        // stored preference alone.
        GuardX again = Steps.launch();
        assertFalse(again.Protection);
        assertEquals(R.drawable.but_prot_off, shadowOf(again.ButProt.getBackground()).getCreatedFromResId());
        again.ButProt.performClick();
        assertTrue(prefs.getBoolean(Steps.context().getString(R.string.prState), false));
        assertEquals(R.drawable.but_prot_on, shadowOf(again.ButProt.getBackground()).getCreatedFromResId());
    }

    @Test
    public void cleanScanSaysSoAndSavesItsDate() {
        GuardX main = Steps.launch();
        AlertDialog result = Steps.scan(main);
        assertEquals(CLEAN, Steps.message(result));
        // The saved date must have the shape two digits, slash, two digits, slash, four digits, a
        // space, then hours and minutes.
        assertTrue(prefs.getString(Steps.context().getString(R.string.last_scan), "").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void scanFindsInstalledMalwareAndDeleteUninstallsIt() {
        Steps.install("com.example.fakeplayer", "Fake Player");
        GuardX main = Steps.launch();
        AlertDialog found = Steps.scan(main);
        assertEquals("Found malware in app: Fake Player", Steps.message(found));

        // The positive button is the delete choice; pressing it should ask the system to uninstall
        // the package named in the dialog.
        Steps.press(found, AlertDialog.BUTTON_POSITIVE);
        Steps.assertUninstalls(main, "com.example.fakeplayer");
    }

    @Test
    public void databaseInTheAppsFilesIsUsedInsteadOfTheBundledOne() throws Exception {
        // A database file at this path under the app's files directory should take precedence over
        // the bundled one.
        File db = new File(Steps.context().getFilesDir(), "GuardX/datafiles/db.data");
        db.getParentFile().mkdirs();
        // Each line is a package name and a threat name separated by a semicolon.
        Files.writeString(db.toPath(), "com.example.weather;Trojan\n");
        Steps.install("com.example.weather", "Weather");
        Steps.install("com.example.fakeplayer", "Fake Player");

        // Both packages are installed, but the expected message names Weather, which is listed
        // only in the written file.
        assertEquals("Found malware in app: Weather", Steps.message(Steps.scan(Steps.launch())));
    }

    @Test
    public void laterScansNameWhatTheyFindAndEndCleanOnceItIsGone() {
        Steps.install("com.example.fakeplayer", "Fake Player");
        GuardX main = Steps.launch();
        assertEquals("Found malware in app: Fake Player", Steps.message(Steps.scan(main)));

        // Removing the package from the shadow package manager sends no broadcast; the next scan
        // simply no longer sees it installed.
        shadowOf(main.getPackageManager()).deletePackage("com.example.fakeplayer");
        Steps.install("com.example.freegames", "Free Games");
        AlertDialog found = Steps.scan(main);
        assertEquals("Found malware in app: Free Games", Steps.message(found));
        Steps.press(found, AlertDialog.BUTTON_POSITIVE);
        Steps.assertUninstalls(main, "com.example.freegames");

        shadowOf(main.getPackageManager()).deletePackage("com.example.freegames");
        // Ending with the clean message shows a scan reports only what is installed now, not
        // earlier findings.
        assertEquals(CLEAN, Steps.message(Steps.scan(main)));
    }
}
