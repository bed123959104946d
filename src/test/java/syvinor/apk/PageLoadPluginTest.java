/*
 * Drives PageLoadPlugin through the WebChromeClient's onJsPrompt, the same bridge path cordova.js
 * uses. prompt hands the client a JsPromptResult and reads back the string it confirmed. exec
 * first asks for the bridge secret with "gap_init:3" and then sends a "gap:" call carrying that
 * secret, so the two prompts must run in that order. Other tests check the script that page finish
 * injects for a local page and for a remote one.
 */
package syvinor.apk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;

/** PageLoadPlugin as config.xml registers it, reached from JS the way cordova.js does: the WebView's prompt. */
public class PageLoadPluginTest extends AppTest {
    private static String prompt(WebView webView, String message, String defaultValue) {
        // The completion callback is ignored; only the confirmed string is read.
        JsPromptResult result = new JsPromptResult(done -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, START, message, defaultValue, result);
        return result.getStringResult();
    }

    /** cordova.exec(ok, fail, "PageLoadPlugin", action, []): answers the messages sent back to JS. */
    private static String exec(WebView webView, String action) {
        // The secret comes back as decimal text, and Integer.parseInt throws if the reply is not a
        // number.
        String secret = prompt(webView, "", "gap_init:3");
        // Builds the array [secret, service, action, callbackId] with the arguments sent as the
        // message "[]", e.g. gap:[12345,"PageLoadPlugin","goBackOrReload","PageLoadPlugin1"].
        JSONArray call = new JSONArray().put(Integer.parseInt(secret)).put("PageLoadPlugin").put(action).put("PageLoadPlugin1");
        return prompt(webView, "[]", "gap:" + call);
    }

    private static String asset(MainActivity activity, String path) throws Exception {
        return new String(activity.getAssets().open(path).readAllBytes(), UTF_8);
    }

    @Test
    public void localPageGetsCordovaJsScriptNode() {
        MainActivity activity = launch(launcherIntent());
        finishPage(activity, START);
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript()
                .contains("script.src=\"file:///android_asset/www/cordova.js\";"));
    }

    @Test
    public void remotePageGetsPackedScriptsAsDataUrl() throws Exception {
        MainActivity activity = launch(launcherIntent());
        finishPage(activity, "https://example.org/shop/");
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        String prefix = "script.src=\"data:text/javascript;charset=utf-8;base64,";
        // The base64 payload runs from the data-URL prefix up to the closing quote before
        // ";document", and decoded it must equal cordova.js followed directly by
        // cordova_plugins.js.
        String base64 = js.substring(js.indexOf(prefix) + prefix.length(), js.indexOf("\";document"));
        assertEquals(asset(activity, "www/cordova.js") + asset(activity, "www/cordova_plugins.js"),
                new String(Base64.decode(base64, Base64.DEFAULT), UTF_8));
    }

    @Test
    public void goBackOrReloadGoesBackInHistory() {
        MainActivity activity = launch(launcherIntent());
        WebView webView = webView(activity);
        // Two history entries give the WebView somewhere to go back to, and an empty reply means
        // no message was queued back to JS.
        shadowOf(webView).pushEntryToHistory(START);
        shadowOf(webView).pushEntryToHistory("https://example.org/shop/");
        assertEquals("", exec(webView, "goBackOrReload"));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void goBackOrReloadWithoutHistoryLoadsStartPage() {
        MainActivity activity = launch(launcherIntent());
        WebView webView = webView(activity);
        // A page loaded without any history entries means the plugin cannot go back and must
        // reload START instead.
        webView.loadUrl("https://example.org/shop/");
        exec(webView, "goBackOrReload");
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void unknownActionIsRefused() {
        MainActivity activity = launch(launcherIntent());
        // An action the plugin does not handle must produce a reply containing the text asserted
        // below with the callback id PageLoadPlugin1.
        assertTrue(exec(webView(activity), "goForward").contains("F07 PageLoadPlugin1"));
    }
}
