/*
 * Drives MainActivity's WebViewClient, back dispatcher, network callback and new-intent handling
 * by hand, and observes the effects through the scripts Host records and through the WebView
 * shadow. Each test begins from a fresh launch in start(). finish() replays the started,
 * commit-visible and finished callbacks that a real load produces, and idle() moves the main
 * looper's clock forward so work the activity has delayed runs at chosen times. Whether the splash
 * still holds is read through barsHeld, and a page's reply to an evaluated script is delivered
 * through the shadow's last callback.
 */
package com.galsabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PageTest extends Host {

    /**
     * Host that the tests treat as the app's own; elsewhere.example is used as the contrasting
     * foreign host.
     */
    private static final String HOME = "https://portal.example/home";
    private ActivityController<MainActivity> app;
    private WebView view;
    private ShadowWebView shadow;
    private WebViewClient client;
    /**
     * Live list recorded by this view's shadow; tests clear it right before the step whose scripts
     * they check.
     */
    private List<String> scripts;

    @Before
    public void start() {
        app = launch(null);
        view = webView(app);
        shadow = shadowOf(view);
        client = shadow.getWebViewClient();
        scripts = scripts(view);
    }

    /**
     * idleFor advances the paused main-looper clock by ms and runs every task due by then; idle(0)
     * runs only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void finish(String url) {
        client.onPageStarted(view, url, null);
        client.onPageCommitVisible(view, url);
        client.onPageFinished(view, url);
    }

    /**
     * Always reports a main-frame GET with a user gesture, so the client sees a navigation of the
     * page itself rather than a subresource load.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * One shared host-lookup failure, passed to onReceivedError by the error test.
     */
    private static final WebResourceError FAILED = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * INTERNET plus VALIDATED is the pair the tests use to stand for a working connection.
     */
    private static NetworkCapabilities validated() {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return caps;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The test expects a back press to evaluate a script naming hsHandleBack first; pageAnswer is
     * then handed to that script's callback as the raw JavaScript result string.
     */
    private void pressBack(String pageAnswer) {
        app.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadow.getLastEvaluatedJavascript().contains("hsHandleBack"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void everyCommitAndFinishInjectsThePageScripts() throws Exception {
        // Names of static String fields on MainActivity, read by reflection so the check compares
        // against the exact script text.
        String[] names = {"APP_JS", "LOGIN_FIX_JS", "LOGIN_STABLE_JS", "HS_DL_JS", "NET_JS"};
        // Round 0 checks onPageCommitVisible and round 1 checks onPageFinished; scripts is cleared
        // between them, so each hook must inject all five scripts on its own.
        for (int hook = 0; hook < 2; hook++) {
            scripts.clear();
            if (hook == 0) client.onPageCommitVisible(view, HOME); else client.onPageFinished(view, HOME);
            for (String name : names) {
                java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
                f.setAccessible(true);
                assertTrue(name, scripts.contains((String) f.get(null)));
            }
        }
    }

    /** Answers each SETTLE_JS poll with the page signature that sig gives for the poll number. */
    private int answerPolls(long ms, java.util.function.IntFunction<String> sig) {
        // Counts how many settle polls were seen and answered.
        int polls = 0;
        // Steps in 100 ms ticks, so 4000 ms is 40 ticks. scripts is cleared at the start of each
        // tick, so only a poll evaluated during that tick is answered. A poll is recognised by
        // "login-card" in the last evaluated script, and the answer goes to that script's
        // callback.
        for (long t = 0; t < ms; t += 100) {
            scripts.clear();
            idle(100);
            if (!scripts.isEmpty() && scripts.get(scripts.size() - 1).contains("login-card")) {
                shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(sig.apply(++polls));
            }
        }
        return polls;
    }

    /**
     * Paints the status bar red and fires a pre-draw pass; if the colour is no longer red, a
     * pre-draw listener wrote it again, which the tests read as the splash still holding.
     */
    private boolean barsHeld() {
        Window window = app.get().getWindow();
        window.setStatusBarColor(Color.RED);
        window.getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        return window.getStatusBarColor() != Color.RED;
    }

    @Test
    public void aCalmLoadedPageEndsTheSplash() {
        finish(HOME);
        assertTrue(barsHeld());
        // A constant signature means the page looks the same at every poll. At least 7 polls must
        // arrive within 4000 ms, after which the splash has let go; the following 1000 ms brings
        // no polls, so polling stops once the splash ends.
        int polls = answerPolls(4000, n -> "\"complete|loaded|-1|2400|37\"");
        assertTrue(polls >= 7);
        assertFalse(barsHeld());
        assertEquals(0, answerPolls(1000, n -> "\"complete|loaded|-1|2400|37\""));
    }

    @Test
    public void aPageThatNeverSettlesIsRevealedAtTheCap() {
        finish(HOME);
        // The fourth field is the poll number, so the signature changes on every poll and the page
        // never looks settled. The splash still holds at 8500 ms and is gone by 9100 ms, so a time
        // cap between those two points ends it.
        answerPolls(8500, n -> "\"complete|loaded|-1|" + n + "|37\"");
        assertTrue(barsHeld());
        answerPolls(600, n -> "\"complete|loaded|-1|" + n + "|37\"");
        assertFalse(barsHeld());
    }

    @Test
    public void offlineBlocksNavigationWithinTheHost() {
        finish(HOME);
        shadowOf(connectivity()).setDefaultNetworkActive(false);
        scripts.clear();

        // While offline, a same-host navigation is overridden (true) and answered with an empty
        // 204 response; after the looper runs, hsNet(false) has been evaluated.
        assertTrue(client.shouldOverrideUrlLoading(view, mainFrame("https://portal.example/orders")));
        assertEquals(204, client.shouldInterceptRequest(view, mainFrame("https://portal.example/orders")).getStatusCode());
        idle(0);
        assertTrue(scripts.contains("window.hsNet&&window.hsNet(false);"));

        scripts.clear();
        // A foreign host gets null from shouldInterceptRequest, so the WebView loads it itself,
        // and no hsNet(false) follows.
        client.shouldOverrideUrlLoading(view, mainFrame("https://elsewhere.example/"));
        assertNull(client.shouldInterceptRequest(view, mainFrame("https://elsewhere.example/")));
        idle(0);
        assertFalse(scripts.contains("window.hsNet&&window.hsNet(false);"));
    }

    @Test
    public void networkChangesAreDebouncedIntoHsNet() {
        // The callback the activity registered with the connectivity service; the first one held
        // is taken.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity()).getNetworkCallbacks().iterator().next();
        Network network = connectivity().getActiveNetwork();
        NetworkCapabilities validated = validated();

        scripts.clear();
        callback.onCapabilitiesChanged(network, validated);
        idle(1000);
        // A validated change with no earlier loss reports nothing within 1000 ms.
        assertTrue(scripts.isEmpty());

        callback.onLost(network);
        idle(1000);
        assertTrue(scripts.isEmpty());
        // After a loss, nothing appears at 1000 ms and exactly one hsNet(false) appears by 1600
        // ms, so the loss report waits somewhere between those two times.
        idle(600);
        assertEquals(List.of("window.hsNet&&window.hsNet(false);"), scripts);

        scripts.clear();
        callback.onCapabilitiesChanged(network, validated);
        idle(900);
        // A validated change after a loss reports hsNet(true) within 900 ms.
        assertEquals(List.of("window.hsNet&&window.hsNet(true);"), scripts);
    }

    @Test
    public void failedLoadsStayOnThePageOrHideTheWebView() {
        finish(HOME);
        // With history available, a failed same-host load triggers one goBack and leaves the view
        // opaque.
        shadow.setCanGoBack(true);
        client.onReceivedError(view, mainFrame("https://portal.example/orders"), FAILED);
        idle(0);
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1f, view.getAlpha(), 0f);

        client.onReceivedError(view, mainFrame("https://elsewhere.example/"), FAILED);
        // A failed foreign-host load hides the view at once; it is still hidden at 3400 ms and
        // visible again by 3500 ms.
        assertEquals(0f, view.getAlpha(), 0f);
        idle(3400);
        assertEquals(0f, view.getAlpha(), 0f);
        idle(100);
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void comingBackOnlineSaysSoAndTheOfflinePageShows() {
        scripts.clear();
        // A URL carrying hn_online=1 makes the page hooks emit a script that starts with
        // hsNet(true).
        finish("https://portal.example/?hn_online=1");
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("window.hsNet&&window.hsNet(true);")));

        view.setAlpha(0f);
        // Finishing the local offline page sets alpha back to 1 even though the view was hidden.
        client.onPageFinished(view, "https://localhost/offline.html");
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void backAsksThePageThenGoesBack() {
        // A validated network keeps the first two back presses on the online path, so the outcome
        // depends only on the page's answer.
        shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(), validated());
        finish(HOME);
        shadow.setCanGoBack(true);
        // "true" means the page handled back itself, so no goBack; "false" lets the activity call
        // goBack once.
        pressBack("true");
        assertEquals(0, shadow.getGoBackInvocations());

        pressBack("false");
        assertEquals(1, shadow.getGoBackInvocations());

        shadowOf(connectivity()).setDefaultNetworkActive(false);
        scripts.clear();
        // While offline, back reports hsNet(false) and does not go back.
        pressBack("false");
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(scripts.contains("window.hsNet&&window.hsNet(false);"));

        shadow.setCanGoBack(false);
        // With no history and no page handling, back finishes the activity.
        pressBack("false");
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void notificationUrlsOnTheHostAreOpened() {
        // On a cold start the hn_url extra is loaded only after a page has finished and the looper
        // has run.
        Intent tap = new Intent().putExtra("hn_url", "https://portal.example/chat/7");
        ActivityController<MainActivity> cold = launch(tap);
        WebView coldView = webView(cold);
        shadowOf(coldView).getWebViewClient().onPageFinished(coldView, HOME);
        idle(0);
        assertEquals("https://portal.example/chat/7", shadowOf(coldView).getLastLoadedUrl());

        cold.newIntent(new Intent().putExtra("hn_url", "https://portal.example/tickets/3"));
        idle(0);
        assertEquals("https://portal.example/tickets/3", shadowOf(coldView).getLastLoadedUrl());

        // An https URL on a foreign host is not loaded.
        cold.newIntent(new Intent().putExtra("hn_url", "https://elsewhere.example/phish"));
        idle(0);
        assertNotEquals("https://elsewhere.example/phish", shadowOf(coldView).getLastLoadedUrl());

        // A javascript: URL that names the host in its authority is ignored too, leaving the
        // previously loaded ticket page as the last URL.
        cold.newIntent(new Intent().putExtra("hn_url", "javascript://portal.example/%0Aalert(1)"));
        idle(0);
        assertEquals("https://portal.example/tickets/3", shadowOf(coldView).getLastLoadedUrl());
    }
}
