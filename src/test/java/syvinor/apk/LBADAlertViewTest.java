/*
 * Checks LBADAlertView's alert flow against a local AlertServer on 127.0.0.1. Each test launches
 * MainActivity, plays the WebView's page-finished callbacks and then waits on either the server's
 * judge-request counter or the alert shown over the activity. Both expiry fields and the counter
 * are static, so reset clears them before every test; otherwise one test's values would carry into
 * the next. stopServer releases the fixed port after each test so the next start can bind it
 * again.
 */
package syvinor.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garverio.cordova.plugins.LBADAlertView;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.AlertServer;

/** The builder's alert, with the stand-in serving on the port that config.xml names. */
public class LBADAlertViewTest extends AppTest {
    private static final int PORT = 8765;
    private HttpServer server;

    @Before
    public void reset() {
        LBADAlertView.app_expire = 0;
        AlertServer.expire = 0;
        AlertServer.requests.set(0);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Returns true only when the counter reaches count within 60 s and then stays at count for
     * another 500 ms, so it catches a missing request and an extra one. Example: count 1 with the
     * counter already at 2 makes the first wait true and the second wait true, so the result is
     * false.
     */
    private static boolean requests(int count) throws InterruptedException {
        return waitFor(60_000, () -> AlertServer.requests.get() >= count) && !waitFor(500, () -> AlertServer.requests.get() > count);
    }

    /**
     * Polling with the looper idled lets the dismissal actually run before the test goes on to
     * count further requests.
     */
    private static void dismiss(AlertDialog alert) throws InterruptedException {
        alert.dismiss();
        assertTrue(waitFor(60_000, () -> !alert.isShowing()));
    }

    @Test
    public void alertShowsOnFirstPageAndAgainAfterStopOrResume() throws Exception {
        server = AlertServer.start(PORT, "公告", "Version 2 is out");
        ActivityController<MainActivity> controller = launchController(launcherIntent());
        MainActivity activity = controller.get();
        finishPage(activity, START);
        assertTrue(waitFor(60_000, () -> shownAlert(activity) != null));
        AlertDialog alert = shownAlert(activity);
        assertEquals("公告", shadowOf(alert).getTitle().toString());
        assertEquals("Version 2 is out", shadowOf(alert).getMessage().toString());
        assertEquals("确定", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dismiss(alert);

        // A second page finish while the activity stays in the foreground must not ask again, so
        // the count has to hold at 1.
        finishPage(activity, START);
        assertTrue(requests(1));
        // After a stop, the next page finish asks again, and because the expiry is 0 the same
        // alert shows a second time.
        controller.pause().stop();
        finishPage(activity, START);
        assertTrue(requests(2));
        assertTrue(waitFor(60_000, () -> shownAlert(activity) != null));
        dismiss(shownAlert(activity));
        // Restart and resume likewise lead to a third request and a third alert on the next page
        // finish.
        controller.restart().resume();
        finishPage(activity, START);
        assertTrue(requests(3));
        assertTrue(waitFor(60_000, () -> shownAlert(activity) != null));
        dismiss(shownAlert(activity));
    }

    @Test
    public void nonZeroCodeShowsNoAlert() throws Exception {
        // With a null title the server answers code 1. One request must still go out, but no alert
        // may appear within 1 s.
        server = AlertServer.start(PORT, null, "");
        MainActivity activity = launch(launcherIntent());
        finishPage(activity, START);
        assertTrue(requests(1));
        assertFalse(waitFor(1000, () -> shownAlert(activity) != null));
    }

    @Test
    public void expiryAheadSkipsRequestAndPastAsksAgain() throws Exception {
        server = AlertServer.start(PORT, null, "");
        // Expiry is in seconds since the epoch, here one hour ahead, and LBADAlertView.app_expire
        // must take over exactly the value the server returned.
        AlertServer.expire = System.currentTimeMillis() / 1000 + 3600;
        ActivityController<MainActivity> controller = launchController(launcherIntent());
        finishPage(controller.get(), START);
        assertTrue(requests(1));
        assertTrue(waitFor(60_000, () -> LBADAlertView.app_expire == AlertServer.expire));

        // While the stored expiry lies ahead, a resume plus a page finish sends nothing, so the
        // count stays at 1.
        controller.pause().resume();
        finishPage(controller.get(), START);
        assertTrue(requests(1));

        // An expiry 60 s in the past makes the next resume ask again.
        LBADAlertView.app_expire = System.currentTimeMillis() / 1000 - 60;
        controller.pause().resume();
        finishPage(controller.get(), START);
        assertTrue(requests(2));
    }

    @Test
    public void unreachableServerShowsNothingAndThrowsNothing() throws Exception {
        // No server is started, so the request cannot connect. Any exception escaping on another
        // thread is collected through the default handler, and the test passes only if neither an
        // alert nor an exception appears within 2 s.
        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> thrown.add(error));
        try {
            MainActivity activity = launch(launcherIntent());
            finishPage(activity, START);
            assertFalse(waitFor(2000, () -> shownAlert(activity) != null || !thrown.isEmpty()));
            assertFalse(activity.isFinishing());
        } finally {
            // The previous handler is restored even on failure so later tests in the same JVM are
            // unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void navDataJsonReadsPackedAsset() throws Exception {
        MainActivity activity = launch(launcherIntent());
        // For the assets packed with this build, the result must have length 0.
        assertEquals(0, LBADAlertView.getNavDataJson(activity).length());
    }
}
