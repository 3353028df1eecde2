package org.belmetra.guardx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user and the system do to the app, shared by the tests. */
final class Steps {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    static GuardX launch() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(GuardX.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(GuardX.class, launcher).setup().get();
    }

    /** Opens the screen that {@code from} last started. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Taps a notification: opens the screen its intent names, which must be {@code screen}. */
    static <T extends Activity> T open(Notification notification, Class<T> screen) {
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tapped.getComponent().getClassName());
        return Robolectric.buildActivity(screen, tapped).setup().get();
    }

    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** The system's PACKAGE_ADDED broadcast for {@code pkg}; returns the notifications posted. */
    static List<Notification> broadcastInstall(String pkg) {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        context().sendBroadcast(added.setClass(context(), Scanner.class));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static boolean spinnerShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }

    /** Presses Scan and lets the scan's timer run out; returns the dialog that shows then. */
    static AlertDialog scan(GuardX main) {
        main.ButScan.performClick();
        assertTrue("the spinner shows", spinnerShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse("the spinner goes", spinnerShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** {@code screen} has just asked the system to uninstall {@code pkg}. */
    static void assertUninstalls(Activity screen, String pkg) {
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + pkg, uninstall.getDataString());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Lets background work and the main looper run until a dialog or a toast with {@code message} shows. */
    static void awaitMessage(String message) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing() && message(latest).equals(message)
                    || message.equals(ShadowToast.getTextOfLatestToast()))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + message);
    }
}
