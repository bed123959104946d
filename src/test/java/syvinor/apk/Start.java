/*
 * Launches the app and prints its state instead of asserting anything. It prints the loaded URL
 * and whether the splash is attached before and after a simulated page finish. If an alert appears
 * within 60 s it prints the title and message and dismisses it. When no server answers, the wait
 * runs its full 60 s before printing none.
 */
package syvinor.apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

/** The start (mvn test -Dtest=Start): launches the app, does the device WebView's part and prints the screen. */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity activity = launch(launcherIntent());
        System.out.println("loaded: " + shadowOf(webView(activity)).getLastLoadedUrl());
        System.out.println("splash shown: " + (activity.getSplashImageView().getParent() != null));
        finishPage(activity, START);
        System.out.println("page finished; splash shown: " + (activity.getSplashImageView().getParent() != null));
        if (waitFor(60_000, () -> shownAlert(activity) != null)) {
            AlertDialog alert = shownAlert(activity);
            System.out.println("alert: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
            alert.dismiss();
            waitFor(60_000, () -> !alert.isShowing());
        } else {
            System.out.println("alert: none");
        }
    }
}
