/*
 * Checks what MainActivity does on launch and after the WebView's callbacks. It covers the start
 * page loaded under a splash image in a title-less full-screen window, the WebView settings, a
 * background start, removal of the splash on page finish or load error, and a window height
 * reduced by the navigation bar. The WebView client is driven directly, because Robolectric's
 * WebView loads nothing itself.
 */
package syvinor.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {
    /**
     * hasSplashPlugin is static, so the value set by splashPluginKeepsSplash would leak into later
     * tests without this reset.
     */
    @After
    public void resetSplashPlugin() {
        MainActivity.hasSplashPlugin = false;
    }

    /**
     * The window's layout-param flag bits, which are tested below by masking single flags.
     */
    private static int flags(MainActivity activity) {
        return activity.getWindow().getAttributes().flags;
    }

    @Test
    public void launchLoadsStartPageUnderSplashFullScreen() throws Exception {
        MainActivity activity = launch(launcherIntent());
        WebView webView = webView(activity);
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        // The WebView is the content view's first child and the splash image is its second.
        ImageView splash = (ImageView) content(activity).getChildAt(1);
        assertSame(activity.getSplashImageView(), splash);
        assertEquals(R.drawable.screen, shadowOf(splash.getDrawable()).getCreatedFromResId());

        WebSettings settings = webView.getSettings();
        // Only the wide-viewport setting is polled, with the main looper idled for up to 60 s. The
        // other settings are checked once it holds, so they must be applied no later than it.
        assertTrue(waitFor(60_000, settings::getUseWideViewPort));
        assertTrue(settings.getLoadWithOverviewMode());
        assertEquals(WebSettings.LayoutAlgorithm.SINGLE_COLUMN, settings.getLayoutAlgorithm());
        assertEquals(100, settings.getTextZoom());
        assertTrue(settings.getDomStorageEnabled());

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((flags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startInBackgroundMovesTaskBack() {
        // The cdvStartInBackground extra set to true must send the task to the back during launch.
        MainActivity activity = launch(launcherIntent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pageFinishedRemovesSplashAndLeavesFullScreen() {
        MainActivity activity = launch(launcherIntent());
        // After the page finishes, the splash is detached (its parent is null), FLAG_FULLSCREEN is
        // cleared and FLAG_FORCE_NOT_FULLSCREEN is set.
        finishPage(activity, START);
        assertNull(activity.getSplashImageView().getParent());
        assertEquals(0, flags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((flags(activity) & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
    }

    @Test
    public void splashPluginKeepsSplash() {
        // With the splash plugin flagged as present, the activity leaves the splash attached after
        // the page finishes.
        MainActivity.hasSplashPlugin = true;
        MainActivity activity = launch(launcherIntent());
        finishPage(activity, START);
        assertSame(content(activity), activity.getSplashImageView().getParent());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void loadErrorRemovesSplashAndShowsCordovaError() {
        MainActivity activity = launch(launcherIntent());
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, START, null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -1, "net::ERR_FAILED", START);
        assertNull(activity.getSplashImageView().getParent());
        ShadowAlertDialog dialog = shadowOf(shownAlert(activity));
        assertEquals("Application Error", dialog.getTitle().toString());
        assertEquals("net::ERR_FAILED (" + START + ")", dialog.getMessage().toString());
    }

    @Test
    public void navigationBarShrinksWindow() {
        MainActivity activity = launch(launcherIntent());
        int screen = activity.getWindowManager().getDefaultDisplay().getHeight();
        assertTrue(activity.checkDeviceHasNavigationBar(activity));
        int bar = activity.getNavigationBarHeight(activity);
        assertTrue(bar > 0);
        // The window height must be the display height minus the bar, e.g. 800 and 48 give 752.
        assertEquals(screen - bar, activity.getWindow().getAttributes().height);
    }
}
