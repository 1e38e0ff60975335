/*
 * Covers how MainActivity moves files: WebView downloads handed to DownloadManager along with
 * their completion broadcasts, the GalsabexFiles JavaScript bridge that fetches over HTTPS into a
 * cache folder, and the GalsabexNative microphone bridge. Results reach the page as evaluated
 * scripts, which the tests read from Host's recording. The file-bridge tests run a local HTTPS
 * server bound to portal.example. Its key material comes from a PKCS12 test resource and is
 * installed as the default TLS socket factory, so the bridge's connections reach the server under
 * the real host name.
 */
package com.galsabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TransferTest extends Host {

    private ActivityController<MainActivity> app;
    private WebView view;
    private List<String> scripts;

    @Before
    public void start() {
        // ShadowDownloadManager keeps its requests in static state, so it is reset before each
        // launch; this makes request index 0 and the counts belong to the current test.
        ShadowDownloadManager.reset();
        app = launch(null);
        view = webView(app);
        scripts = scripts(view);
    }

    private DownloadManager downloads() {
        return (DownloadManager) app.get().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void webViewDownloadsGoToDownloadManager() {
        // The test expects this cookie to travel as a Cookie header next to the User-Agent that
        // the WebView passed in.
        CookieManager.getInstance().setCookie("https://portal.example", "sid=42");
        DownloadListener listener = shadowOf(view).getDownloadListener();
        ShadowDownloadManager manager = shadowOf(downloads());

        listener.onDownloadStart("https://portal.example/receipts/7.pdf", "GalsabexUA", "", "application/pdf", 100);
        DownloadManager.Request request = manager.getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "sid=42")));
        assertTrue(headers.contains(Pair.create("User-Agent", "GalsabexUA")));
        // Title and destination come from the last path segment, "7.pdf", under the public
        // Downloads directory; the page is told through hsDlConfirm and a toast is shown.
        assertEquals("7.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/7.pdf"));
        assertTrue(scripts.contains("window.hsDlConfirm&&window.hsDlConfirm();"));
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());

        // An APK download is queued as well (count 2), but it adds no second toast.
        listener.onDownloadStart("https://portal.example/download/app.apk", "UA", "", "application/vnd.android.package-archive", 100);
        assertEquals(2, manager.getRequestCount());
        assertEquals(1, ShadowToast.shownToastCount());

        // blob: and data: URLs are not queued, so the count stays at 2.
        listener.onDownloadStart("blob:https://portal.example/1", "UA", "", "text/plain", 1);
        listener.onDownloadStart("data:text/plain,hi", "UA", "", "text/plain", 1);
        assertEquals(2, manager.getRequestCount());
    }

    private void complete(long id) {
        // Sends the broadcast DownloadManager would send and drains the looper, so the receiver
        // runs before the assertions.
        app.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completionClearsThePageAndReportsFailure() {
        shadowOf(view).getDownloadListener().onDownloadStart("https://portal.example/r.pdf", "UA", "", "application/pdf", 1);
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        int toasts = ShadowToast.shownToastCount();
        scripts.clear();

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 is the first request of the reset manager; success yields only hsDlDone and no
        // toast.
        complete(0);
        assertEquals(List.of("window.hsDlDone&&window.hsDlDone();"), scripts);
        assertEquals(toasts, ShadowToast.shownToastCount());

        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // Unknown id 7 is ignored; the same failed status on id 0 yields exactly one failure
        // toast.
        complete(7);
        assertEquals(toasts, ShadowToast.shownToastCount());
        complete(0);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Download failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    // ---------- file bridge, against a local HTTPS server that answers as portal.example ----------

    private HttpsServer server;
    /**
     * Counts every request the server answers, to show that a repeated open reuses the cached
     * file.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Holds the /slow.pdf reply partway through its body; stopServer releases it so a waiting
     * handler ends with the test.
     */
    private final CountDownLatch resume = new CountDownLatch(1);

    @After
    public void stopServer() {
        resume.countDown();
        if (server != null) server.stop(0);
    }

    private MainActivity.GalsabexFiles files;

    /** Starts the server and returns its base URL; files is the bridge that the activity registered. */
    private String serve() throws Exception {
        // The bridge object the activity registered under this JavaScript name.
        files = (MainActivity.GalsabexFiles) shadowOf(view).getJavascriptInterface("GalsabexFiles");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/portal.p12")) {
            keys.load(in, "portal-test".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "portal-test".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The default factory is set so HttpsURLConnection accepts the test certificate for
        // portal.example.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("portal.example", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetches.incrementAndGet();
            // String.valueOf turns a missing header into "null", so a request without the cookie
            // counts as signed out rather than throwing.
            boolean signedIn = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains("sid=42");
            byte[] body = new byte[100_000];
            if (path.equals("/expired")) exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            else exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            // Answers 200 only with the cookie and a path other than /missing; otherwise 404.
            // /expired answers 200 but with an HTML type. The body is 100000 bytes: 32768 are
            // flushed first, and for /slow.pdf the handler waits on the latch for up to 10 s
            // before writing the remaining 67232.
            exchange.sendResponseHeaders(signedIn && !path.equals("/missing") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 32768);
                out.flush();
                if (path.equals("/slow.pdf")) resume.await(10, TimeUnit.SECONDS);
                out.write(body, 32768, body.length - 32768);
            } catch (Exception ignored) {}
        });
        server.start();
        // The bridge is expected to send this host cookie; without it the server answers 404.
        CookieManager.getInstance().setCookie("https://portal.example", "sid=42");
        return "https://portal.example:" + server.getAddress().getPort();
    }

    private void await(String token, String state) throws InterruptedException {
        // Results arrive as hsFileResult(token, state, ...); matching the prefix checks only the
        // first two arguments.
        String prefix = "window.hsFileResult&&window.hsFileResult('" + token + "','" + state + "'";
        waitFor(token + " " + state + scripts, () -> scripts.stream().anyMatch(s -> s.startsWith(prefix)));
    }

    private File[] cached() {
        File[] files = new File(app.get().getCacheDir(), "hn-open").listFiles();
        // listFiles gives null while the folder does not exist yet, which counts here as no cached
        // files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void openFileFetchesWithTheCookieAndOpensThroughTheFileProvider() throws Exception {
        String base = serve();

        files.openFile(base + "/files/9", "t1", "Receipt 9.pdf");
        await("t1", "progress");
        await("t1", "done");
        // Expected cache name: the hex hashCode of the full URL, an underscore, then the given
        // name.
        String name = Integer.toHexString((base + "/files/9").hashCode()) + "_Receipt 9.pdf";
        assertTrue(new File(app.get().getCacheDir(), "hn-open/" + name).isFile());
        Intent viewer = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer gets a FileProvider content URI with the name encoded, the response's PDF
        // type and a read grant.
        assertEquals(Uri.parse("content://com.galsabex.app.fileprovider/hn_open/" + Uri.encode(name)), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A second open of the same URL with an empty name completes with no new fetch and the
        // same URI, so the cached file is reused.
        files.openFile(base + "/files/9", "t2", "");
        await("t2", "done");
        assertEquals(1, fetches.get());
        assertEquals(viewer.getData(), shadowOf(app.get()).getNextStartedActivity().getData());
    }

    @Test
    public void downloadFileOnlyCachesAndCancelStopsTheTransfer() throws Exception {
        String base = serve();

        files.downloadFile(base + "/files/1", "d1", "a.pdf");
        await("d1", "done");
        // downloadFile only caches; no viewer is started.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertEquals(1, cached().length);

        files.downloadFile(base + "/slow.pdf", "d2", "slow.pdf");
        await("d2", "progress");
        // Cancelled while the server is stalled after the first chunk; after release the result is
        // cancel and the cache still holds one file.
        files.cancelFile("d2");
        resume.countDown();
        await("d2", "cancel");
        assertEquals(1, cached().length);
    }

    @Test
    public void refusedAnswersAndOtherHostsReportError() throws Exception {
        String base = serve();

        // Cases in order: a 404, an HTML answer, a foreign host and plain http. Each ends in
        // error, and nothing is cached or opened.
        files.openFile(base + "/missing", "e1", "x.pdf");
        files.openFile(base + "/expired", "e2", "x.pdf");
        files.openFile("https://elsewhere.example/a.pdf", "e3", "a.pdf");
        files.openFile("http://portal.example/a.pdf", "e4", "a.pdf");
        for (String token : new String[] {"e1", "e2", "e3", "e4"}) await(token, "error");
        assertEquals(0, cached().length);
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    // ---------- mic bridge ----------

    @Test
    public void micBridgeAsksAndReportsTheAnswer() {
        MainActivity.GalsabexNative mic = (MainActivity.GalsabexNative) shadowOf(view).getJavascriptInterface("GalsabexNative");
        ShadowActivity activity = shadowOf((Activity) app.get());
        PackageManager packages = app.get().getPackageManager();
        // Before any request the state reads "ask".
        assertEquals("ask", mic.micState());

        // The rationale flag is true only in the "denied" round, so a denial without rationale is
        // reported as "blocked". Robolectric turns the permission request into a started activity,
        // and its result is fed back with the permission names and results extras.
        for (String answer : new String[] {"blocked", "denied", "granted"}) {
            shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, answer.equals("denied"));
            mic.requestMic();
            assertEquals(Manifest.permission.RECORD_AUDIO, activity.getLastRequestedPermission().requestedPermissions[0]);
            if (answer.equals("granted")) activity.grantPermissions(Manifest.permission.RECORD_AUDIO);
            int result = answer.equals("granted") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
            assertTrue(answer + scripts, scripts.contains("window.hsMicResult&&window.hsMicResult('" + answer + "');"));
        }
        assertEquals("granted", mic.micState());

        // openSettings opens this package's app details screen.
        mic.openSettings();
        Intent settings = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.galsabex.app"), settings.getData());
    }
}
