/*
 * Robolectric tests of the app's network work (malware reports, installed-app reports and the
 * database update) against a ReplacementServer started fresh for each test. Before each test the
 * server is given a temporary database file listing two packages; after it, the server is stopped
 * and the file deleted. The tests trigger each job from the UI, wait with awaitMessage for the
 * resulting dialog or toast, then compare what the server recorded or served. One test stops the
 * server first to check every job reports failure.
 */
package org.belmetra.guardx;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Notification;
import android.preference.Preference;
import android.preference.PreferenceManager;
import example.ReplacementServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reports and the database update, against the replacement server that the hosts file points to. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Messages compared verbatim with the dialog or toast the app shows after a report attempt.
     */
    static final String THANKS = "Your report was sended. Thank you.";
    static final String NOT_SENT = "Your report was not sent. Please try again.";

    /**
     * The file the server serves as the database, also read back to compare against the downloaded
     * copy.
     */
    private Path database;
    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        database = Files.createTempFile("db", ".data");
        Files.writeString(database, "com.example.fakeplayer;Trojan-SMS\ncom.example.newthreat;Trojan-Spy\n");
        // Binds on loopback port 80, where the app's requests are expected to arrive.
        server = new ReplacementServer(80, database);
    }

    @After
    public void stopServer() throws Exception {
        // Stopping the server frees the port for the next test's server.
        server.stop();
        Files.delete(database);
    }

    /**
     * Opens settings from the main screen's settings button, the way a user reaches them.
     */
    private static PreferencesActivity settings(GuardX main) {
        main.ButSet.performClick();
        return Steps.follow(main, PreferencesActivity.class);
    }

    @Test
    public void reportArrivesIntact() throws Exception {
        GuardX main = Steps.launch();
        main.ButRep.performClick();
        Report report = Steps.follow(main, Report.class);
        report.nameText.setText("Fake Player");
        // The link holds ?, =, & and a space, so it arrives intact only if the app encodes it and
        // the server decodes it.
        report.linkText.setText("http://market.example/app?id=7&ref=top 10");
        report.reportText.setText("sends SMS & costs money");
        report.SendBtn.performClick();

        Steps.awaitMessage(THANKS);
        // One map in the list means exactly one request arrived; map equality ignores the order of
        // the fields.
        assertEquals(List.of(Map.of("page", "/MalwareReports.php", "app", "Fake Player",
                "link", "http://market.example/app?id=7&ref=top 10", "report", "sends SMS & costs money")), server.reports);
    }

    @Test
    public void installedAppReportArrivesWithItsLabelAndPackage() throws Exception {
        Steps.install("com.example.notes", "My Notes");
        ScanReport screen = Steps.open(Steps.broadcastInstall("com.example.notes").get(0), ScanReport.class);
        screen.YesBtn.performClick();
        // Yes asks for confirmation first; the report is sent only after the positive button.
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to report My Notes as a malicious?", Steps.message(sure));
        Steps.press(sure, AlertDialog.BUTTON_POSITIVE);

        Steps.awaitMessage(THANKS);
        // This report goes to a different page and carries the installed package's label and
        // package name.
        assertEquals(List.of(Map.of("page", "/AppReports.php", "app", "My Notes", "package", "com.example.notes")),
                server.reports);
    }

    @Test
    public void updatedDatabaseIsUsedByTheWatcher() throws Exception {
        PreferencesActivity settings = settings(Steps.launch());
        // The db_state preference starts the update; its click listener is called directly, as a
        // tap would.
        Preference update = settings.findPreference("db_state");
        update.getOnPreferenceClickListener().onPreferenceClick(update);

        Steps.awaitMessage("Your database was successfully updated to the latest version.");
        File updated = new File(Steps.context().getFilesDir(), "GuardX/datafiles/db.data");
        // The downloaded file must match the served database exactly, text for text.
        assertEquals(Files.readString(database), Files.readString(updated.toPath()));
        Steps.install("com.example.newthreat", "New Threat");
        assertEquals("Malware Detected",
                Steps.text(Steps.broadcastInstall("com.example.newthreat").get(0), Notification.EXTRA_TITLE));
    }

    @Test
    public void withTheServersDownReportsAndTheUpdateSayTheyFailed() throws Exception {
        // With the server down, every request fails, so all three jobs must show their failure
        // messages.
        server.stop();
        GuardX main = Steps.launch();
        main.ButRep.performClick();
        Steps.follow(main, Report.class).SendBtn.performClick();
        Steps.awaitMessage(NOT_SENT);

        // Clearing toasts keeps the first NOT_SENT toast from satisfying the next wait too early.
        ShadowToast.reset();
        Steps.install("com.example.notes", "My Notes");
        Steps.open(Steps.broadcastInstall("com.example.notes").get(0), ScanReport.class).YesBtn.performClick();
        Steps.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Steps.awaitMessage(NOT_SENT);

        // The main screen from the start of this test is reused to open settings.
        Preference update = settings(main).findPreference("db_state");
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        Steps.awaitMessage("Database update failed. Please try again.");
    }

    @Test
    public void settingsShowNoneBeforeAnyScanAndTheDateAfterOne() {
        GuardX main = Steps.launch();
        // Before any scan, the last-scan summary reads None.
        assertEquals("None", settings(main).findPreference("last_scan").getSummary());
        Steps.scan(main);
        String saved = PreferenceManager.getDefaultSharedPreferences(main).getString(main.getString(R.string.last_scan), null);
        assertNotNull(saved);
        // Settings are reopened so the summary is read afresh from the saved value.
        assertEquals(saved, settings(main).findPreference("last_scan").getSummary());
    }
}
