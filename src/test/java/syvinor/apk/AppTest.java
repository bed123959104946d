package syvinor.apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity as Android's launcher does, from the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The first URL the WebView loads at launch; finishPage treats it as the local page.
     */
    static final String START = "file:///android_asset/www/index.html";

    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Returns null if the manifest declares no launcher activity; launchController then gets a
        // null intent.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<MainActivity> launchController(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible. Keep the controller to drive
        // pause, stop or restart later.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch(Intent intent) {
        return launchController(intent).get();
    }

    static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    static WebView webView(MainActivity activity) {
        // Assumes the WebView is child 0 of the content view, with the splash image above it as
        // child 1.
        return (WebView) content(activity).getChildAt(0);
    }

    /** The device WebView's part of a page load: page started, then page finished. */
    static void finishPage(MainActivity activity, String url) {
        WebView webView = webView(activity);
        // Robolectric loads no pages, so the client's callbacks must be called by hand, started
        // before finished.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /** The alert showing over this activity, as a person sees it; null when none shows. */
    static AlertDialog shownAlert(MainActivity activity) {
        // Iterates a copy, so a dialog added to the list during the loop cannot break iteration.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            // A dialog's context wraps the activity, so the base context is compared. isShowing
            // skips dialogs that were dismissed but stay in the list.
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == activity && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Idles the main looper, as a device's would run, until done holds or the time passes. */
    static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        // Uses real time, polling every 20 ms. The check runs after idling, so work that
        // background threads posted to the main looper counts. A non-positive millis returns false
        // without idling.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
