/*
 * Hosts the Capacitor WebView and adds native behaviour around it: a splash phase with teal system
 * bars and a spinning dot loader, page scripts injected on every load, offline detection that
 * blocks navigation within the app's host, DownloadManager downloads, and a JavaScript bridge that
 * fetches files into a cache and opens them. onCreate wires all of this up, and the WebView client
 * hooks then update shared flags (hnCurUrl, hnBypass, the net* fields, splashReady, coverShown).
 * The volatile flags are also read from WebView and worker threads; the others are touched only on
 * the main thread. Every native-to-page message goes through pageJs and calls a window function that
 * the injected scripts define, guarded with && so that a missing function does nothing. A reveal
 * loop polls a page signature until the layout is calm, and then removeOverlay ends the splash and
 * the cover. Delayed timers of 9 s and 10 s make sure the splash always ends.
 */
package com.galsabex.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Extends Capacitor's BridgeActivity, so getBridge() supplies the WebView used throughout. Most
 * calls into it sit in try/catch blocks that swallow Throwable, so a missing bridge or WebView
 * silently skips that step instead of crashing the activity.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Used for the system bars, the WebView background and the start cover's fallback fill.
     */
    private static final int TEAL = Color.parseColor("#00373D");
    private static final int AMBER = Color.parseColor("#FDB241");

    /**
     * Main-looper handler: the bar repaints, reveal polling, network debounce and bypass reset all
     * run on the UI thread, so fields touched only from these runnables are never written
     * concurrently.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout overlay;
    private ObjectAnimator splashSpin;
    private SplashScreenViewProvider splashProvider;   // held during exit so we can fade it out
    private SplashScreen splashScreen;
    private ViewTreeObserver.OnPreDrawListener barsListener;
    private boolean removed = false;
    /**
     * True while the start cover overlay is attached. The keep-on-screen condition and the reveal
     * loop both read it, and hideCover clears it.
     */
    private boolean coverShown = false;

    // Result of the microphone permission request, reported back to the page.
    private final ActivityResultLauncher<String> micLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        granted -> {
            // After a denial, shouldShowRequestPermissionRationale is false once the system will
            // no longer show the dialog. That case is reported as "blocked" so the page can offer
            // openSettings instead of asking again.
            String res = granted ? "granted"
                : (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                    ? "denied" : "blocked");
            pageJs("window.hsMicResult&&window.hsMicResult('" + res + "');");
        });

    /**
     * Holds only the most recently enqueued download, so the receiver ignores the completion of
     * any earlier download started before it.
     */
    private long dlId = -1;
    private boolean dlReceiverRegistered = false;

    /**
     * Listens for DownloadManager completions. It clears the page spinner for the matching id,
     * then reads that download's status row and shows a toast unless the status is
     * STATUS_SUCCESSFUL.
     */
    private final BroadcastReceiver dlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // A missing extra yields -1, and so does the initial dlId, so without the first
                // test a broadcast with no id would match before any download was enqueued.
                if (id == -1 || id != dlId) return;
                // Runs before the status check so that the spinner clears on both success and
                // failure.
                pageJs("window.hsDlDone&&window.hsDlDone();");
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                boolean ok = false;
                DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
                Cursor c = dm.query(q);
                if (c != null) {
                    if (c.moveToFirst()) {
                        // getColumnIndexOrThrow throws if the column is absent; the surrounding
                        // catch then swallows it, and neither the toast nor close() runs.
                        int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        ok = (status == DownloadManager.STATUS_SUCCESSFUL);
                    }
                    c.close();
                }
                if (!ok)
                    Toast.makeText(MainActivity.this, "Download failed. Please try again.", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
        }
    };
    /**
     * Synchronized because cancelFile adds tokens from the JavaScript bridge thread while hnFetch
     * removes them on its own worker threads.
     */
    private final Set<String> hnCancelled = Collections.synchronizedSet(new HashSet<String>());
    private boolean barsHeld = false;
    private boolean iconsHeld = false;
    /**
     * Volatile because it is written in WebView client callbacks and read by hnBlockNow from
     * shouldInterceptRequest, which WebView calls off the UI thread.
     */
    private volatile String hnCurUrl = "";
    /**
     * Set for 4 s by hnStay. While it is true hnBlockNow returns false, so the goBack that hnStay
     * issues is not itself blocked as an in-host navigation.
     */
    private volatile boolean hnBypass = false;
    /**
     * Becomes true once a page on the app's host finishes without error. Only after that does a
     * failed main-frame load on the host keep the user on their page instead of hiding the
     * WebView.
     */
    private boolean hnHadRealPage = false;
    private boolean hnLoadFailed = false;
    private ConnectivityManager netManager;
    private ConnectivityManager.NetworkCallback netCallback;
    /**
     * False until the first debounced network result. That first result is recorded silently, so
     * opening the app while online never shows "Back online".
     */
    private boolean netKnown = false;
    private boolean hnBackOnline = false;
    private boolean netOnline = true;
    /**
     * The latest raw reading from netSet, consumed by netApply after the debounce delay.
     */
    private boolean netPending = true;
    /**
     * Applies the debounced reading. Example: starting offline, the first run only records
     * netOnline=false, and hnSyncNet later shows the badge quietly on page load. When the network
     * returns, ok=true differs from netOnline=false, so hsNet(true) shows "Back online". A repeat
     * of the same state sends nothing.
     */
    private final Runnable netApply = new Runnable() {
        @Override public void run() {
            boolean ok = netPending;
            if (!netKnown) { netKnown = true; netOnline = ok; return; }
            if (ok == netOnline) return;
            netOnline = ok;
            pageJs("window.hsNet&&window.hsNet(" + (ok ? "true" : "false") + ");");
        }
    };
    /**
     * Set from a notification intent and cleared the first time openPendingNotification reads it,
     * so the URL loads at most once.
     */
    private String pendingNotifUrl = null;
    /**
     * Uptime of the last change to the WebView's size or top position, recorded by watchLayout.
     * The reveal waits until 500 ms have passed since it.
     */
    private long lastLayoutChange = 0;
    /**
     * Uptime of the last page start or finish. The reveal waits HOLD_MS past it, so redirects and
     * quick follow-up loads restart the wait.
     */
    private long lastNavAt = 0;
    /**
     * One shared instance, so onReceivedError can cancel a pending restore with removeCallbacks
     * before it schedules a new one.
     */
    private final Runnable showWebViewAgain = () -> {
        try { getBridge().getWebView().setAlpha(1f); }
        catch (Throwable ignored) {}
    };

    /**
     * Set by removeOverlay. Once it is true and no cover is shown, the reveal loop and
     * scheduleReveal return at once.
     */
    private boolean splashReady = false;

    // Tags <html> as the installed app and adds an (empty) native style node.
    private static final String APP_JS =
        "(function(){try{var d=document.documentElement;d.classList.add('is-app');"
      + "if(!document.getElementById('hn-native-css')){var s=document.createElement('style');"
      + "s.id='hn-native-css';"
      + "s.textContent='';d.appendChild(s);}}catch(e){}})();";

    // ---------- floating login error notices ----------
    // Injected once per page: pins the login error toast/flash to the top centre of the screen.
    private static final String LOGIN_FIX_JS =
        "(function(){"
      + "if(document.getElementById('hs-login-float'))return;"
      + "var s=document.createElement('style');s.id='hs-login-float';"
      + "s.textContent="
      + "'#loginErrorToast,#loginFlashError{position:fixed!important;top:24px!important;"
      + "left:50%!important;transform:translateX(-50%)!important;margin:0!important;"
      + "z-index:9999!important;width:max-content!important;max-width:92vw!important;"
      + "border-radius:12px!important;box-shadow:0 10px 15px -3px rgba(0,0,0,.15)!important;"
      + "pointer-events:none}"
      + "#loginErrorToast .login-notice-text{white-space:normal!important}';"
      + "(document.head||document.documentElement).appendChild(s);"
      + "})();";

    // Currently a no-op script.
    private static final String LOGIN_STABLE_JS =
        "(function(){"
      + "})();";

    // ---------- file / receipt downloads: spinner on the clicked link ----------
    // The tapped link shows a small spinner until the download is confirmed, finished or
    // a fallback timer clears it. Scoped to links whose href/text hint at a file.
    private static final String HS_DL_JS =
        "(function(){"
      + "if(window.__hsDl)return;window.__hsDl=1;"
      + "var st=document.createElement('style');"
      + "st.textContent='.hs-spin{display:inline-block;width:14px;height:14px;margin-right:8px;"
      + "vertical-align:-2px;border:2px solid currentColor;border-right-color:transparent;"
      + "border-radius:50%;animation:hsr .7s linear infinite}"
      + "@keyframes hsr{to{transform:rotate(360deg)}}';"
      + "(document.head||document.documentElement).appendChild(st);"
      + "var cur=null,t1=null,t2=null;"
      // Clears the spinner and re-enables the tapped link.
      + "function clr(){clearTimeout(t1);clearTimeout(t2);if(cur){var s=cur.querySelector('.hs-spin');"
      + "if(s)s.remove();cur.style.pointerEvents='';cur=null;}}"
      + "window.hsDlConfirm=function(){clr();};"
      + "window.hsDlDone=clr;"
      + "document.addEventListener('click',function(e){"
      + "var el=e.target&&e.target.closest?e.target.closest('a,button'):null;"
      // Skip elements that already spin and anything inside a chat bubble row.
      + "if(!el||el.querySelector('.hs-spin')||(el.closest&&el.closest('.bubble-row')))return;"
      + "var tx=(el.textContent||'').trim();"
      + "var h=(el.getAttribute('href')||'')+' '+(tx.length<40?tx:'');"
      + "if(!/pdf|word|docx|download|export|receipt/i.test(h))return;"
      + "clr();cur=el;"
      + "var sp=document.createElement('span');sp.className='hs-spin';el.insertBefore(sp,el.firstChild);"
      + "setTimeout(function(){el.style.pointerEvents='none';},0);"
      // Fallback timers that clear the spinner.
      + "t1=setTimeout(clr,25000);t2=setTimeout(clr,120000);"
      + "},true);"
      + "})();";

    /**
     * Defines window.hsNet(on, quiet) and window.hsNetFlash(msg) and returns early if hsNet
     * already exists, so injecting it on both commit and finish installs it once. Offline sets
     * __hsOff and leaves the badge up. Online shows "Back online" for 3 s and then drops the
     * 'show' class, which fades the badge out. hsNetFlash shows a message for 4 s unless the page
     * is already offline. On offline.html nothing is defined, so the native hsNet calls do nothing
     * there.
     */
    private static final String NET_JS =
        "(function(){try{if(window.hsNet)return;"
      // The offline page has its own UI; don't add the connectivity toast there.
      + "if(location.pathname.indexOf('offline.html')>-1)return;var tm=null;"
      // Network badge: small pill centred near the top of the screen.
      + "var st=document.createElement('style');st.textContent="
      + "'#hsNetToast{position:fixed;top:calc(env(safe-area-inset-top,0px) + 24px);left:50%;"
      + "transform:translateX(-50%);z-index:2147483647;display:flex;align-items:center;gap:8px;"
      + "max-width:92vw;padding:9px 16px;border-radius:12px;font:600 12px/1.2 -apple-system,"
      + "BlinkMacSystemFont,Segoe UI,Roboto,Arial,sans-serif;white-space:nowrap;pointer-events:none;"
      + "opacity:0;transition:opacity .25s;box-shadow:0 10px 25px -5px rgba(15,23,42,.25)}"
      + "#hsNetToast.show{opacity:1}#hsNetToast svg{width:15px;height:15px;flex:0 0 auto}"
      + "#hsNetToast.off{background:#fef2f2;border:1px solid #fecaca;color:#991b1b}"
      + "#hsNetToast.on{background:#f0fdf4;border:1px solid #bbf7d0;color:#166534}"
      + "#hsNetToast.pulse{animation:hsnp .35s}@keyframes hsnp{0%,100%{transform:translateX(-50%) scale(1)}"
      + "40%{transform:translateX(-50%) scale(1.06)}}';"
      + "(document.head||document.documentElement).appendChild(st);"
      + "var A='<svg viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\" "
      + "stroke-linecap=\"round\" stroke-linejoin=\"round\">';"
      + "var WIFI=A+'<path d=\"M1 1l22 22M16.72 11.06A10.94 10.94 0 0119 12.55M5 12.55a10.94 10.94 0 015.17-2.39"
      + "M10.71 5.05A16 16 0 0122.58 9M1.42 9a15.91 15.91 0 014.7-2.88M8.53 16.11a6 6 0 016.95 0M12 20h.01\"/></svg>';"
      + "var TICK=A+'<path d=\"M5 12.5l4.5 4.5L19 7.5\"/></svg>';"
      // Create the badge element on first use.
      + "function box(){var el=document.getElementById('hsNetToast');if(!el){el=document.createElement('div');"
      + "el.id='hsNetToast';el.setAttribute('role','status');"
      + "(document.body||document.documentElement).appendChild(el);}return el;}"
      // Render the badge; optionally pulse it.
      + "function show(el,cls,icon,msg,pulse){"
      + "var vis=el.classList.contains('show')&&el.classList.contains(cls);"
      + "el.innerHTML=icon+'<span>'+msg+'</span>';"
      // A state change needs a hidden frame first so the fade-in runs; an already-visible badge does not.
      + "if(!vis){el.className=cls;void el.offsetWidth;}"
      + "el.className=cls+' show';"
      + "if(pulse){void el.offsetWidth;el.className=cls+' show pulse';}}"
      + "window.hsNet=function(on,quiet){var el=box();clearTimeout(tm);"
      + "if(!on){window.__hsOff=true;"
      + "show(el,'off',WIFI,'No internet connection',!quiet);return;}"
      + "window.__hsOff=false;show(el,'on',TICK,'Back online',false);"
      + "tm=setTimeout(function(){el.className='on';},3000);};"
      + "window.hsNetFlash=function(msg){var el=box();"
      + "if(window.__hsOff){show(el,'off',WIFI,'No internet connection',true);return;}"
      + "clearTimeout(tm);show(el,'off',WIFI,msg,true);tm=setTimeout(function(){el.className='off';},4000);};"
      // While offline, stop form submits and link navigation and show the badge instead.
      + "function stop(e){e.preventDefault();e.stopPropagation();"
      + "if(e.stopImmediatePropagation)e.stopImmediatePropagation();}"
      + "document.addEventListener('submit',function(e){if(window.__hsOff){stop(e);window.hsNet(false);}},true);"
      + "document.addEventListener('click',function(e){if(!window.__hsOff)return;"
      + "var a=e.target&&e.target.closest?e.target.closest('a[href]'):null;if(!a)return;"
      + "var h=a.getAttribute('href')||'';"
      + "if(!h||h.charAt(0)==='#'||/^(javascript|tel|mailto|sms|whatsapp):/i.test(h))return;"
      + "stop(e);window.hsNet(false);},true);"
      + "}catch(e){}})();";

    /**
     * Returns true whatever it is given, so each "condition && hnNote(...)" test in hnFetch
     * reduces to the condition alone and the early return always runs.
     */
    private boolean hnNote(String why) {
        return true;
    }

    // Reports file progress/state to the page on the UI thread.
    private void hnFileJs(final String tk, final String state, final int pct) {
        // Posts to the UI thread because hnFetch runs on worker threads and WebView must be called
        // from the UI thread. tk reaches here stripped to letters, digits, '_' and '-' by the
        // bridge, so it cannot close the quoted JavaScript string.
        runOnUiThread(() -> pageJs("window.hsFileResult&&window.hsFileResult('" + tk + "','" + state + "'," + pct + ");"));
    }

    // Download an attachment to a private cache dir, then open it in an app that can read it.
    private void hnOpenFile(final String url, final String tk, final String hint) {
        // Same as a download-only fetch, except that the finished file is handed to a viewer app.
        hnFetch(url, tk, hint, true);
    }

    // Fetch a file (with the WebView's session cookie) into a private cache dir and, if open is true,
    // open it in an app that can read it. A cached copy of the same URL is reused.
    private void hnFetch(final String url, final String tk, final String hint, final boolean open) {
        // Clears any cancel left over from an earlier transfer with the same token; otherwise the
        // new transfer would stop at its first chunk.
        hnCancelled.remove(tk);
        try {
            Uri u = Uri.parse(url == null ? "" : url);
            String host = u.getHost();
            boolean ok = host != null && "https".equals(u.getScheme())
                && (host.equals("portal.example") || host.endsWith(".portal.example"));
            if (!ok && hnNote("address not allowed " + host)) { hnFileJs(tk, "error", 0); return; }

            File dir = new File(getCacheDir(), "hn-open");
            dir.mkdirs();

            // Clear cached files older than 3 days.
            long cutoff = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
            File[] olds = dir.listFiles();
            if (olds != null) for (File f : olds) if (f.lastModified() < cutoff) f.delete();

            // Cached files are named "<hex of url.hashCode()>_<name>", so a lookup by this prefix
            // finds an earlier download of the same URL whatever name it was saved under.
            final String key = Integer.toHexString(url.hashCode());
            // Excludes .part files, so an interrupted transfer never counts as a hit. An empty hit
            // also falls through to a fresh download.
            File[] hit = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dd, String nn) { return nn.startsWith(key + "_") && !nn.endsWith(".part"); }
            });
            File out;
            if (hit != null && hit.length > 0 && hit[0].length() > 0) {
                out = hit[0]; // already downloaded — just open it
            } else {
                // Follows redirects and allows 20 s to connect and 60 s between reads; a timeout
                // throws into the outer catch and reports "error".
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(true);
                c.setConnectTimeout(20000);
                c.setReadTimeout(60000);
                // Sends the WebView's cookies for this URL, so pages behind the login return the
                // file instead of a sign-in page.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) GalsabexApp/2");
                // Any status other than 200, including 206 or 304, ends the fetch with "error".
                if (c.getResponseCode() != 200 && hnNote("server answered " + c.getResponseCode())) { c.disconnect(); hnFileJs(tk, "error", 0); return; }
                String type = c.getContentType();
                // Drops media-type parameters: "application/pdf; charset=binary" becomes
                // "application/pdf".
                if (type != null && type.contains(";")) type = type.substring(0, type.indexOf(';'));
                String cd = c.getHeaderField("Content-Disposition");
                String name = URLUtil.guessFileName(url, cd, type);
                // matches() must cover the whole hint: 1–200 characters, a dot, then 2–5 letters
                // or digits. "Receipt 12.pdf" replaces the guessed name, but "Receipt" does not.
                if (hint.matches(".{1,200}\\.[A-Za-z0-9]{2,5}")) name = hint; // the page's name wins when it has an extension
                // Replaces characters not allowed in file names: "a/b:c.pdf" becomes "a_b_c.pdf".
                name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                // A web page instead of the expected file (redirect, error or login page) is not saved or opened.
                if (type != null && type.toLowerCase().startsWith("text/html")
                    && !name.toLowerCase().endsWith(".html")
                    && hnNote("server sent a web page, not the file")) {
                    c.disconnect(); hnFileJs(tk, "error", 0); return;
                }
                out = new File(dir, key + "_" + name);
                // Data is written to the .part file and renamed only when complete, so the cache
                // lookup never sees a half-written file under the final name.
                File part = new File(dir, key + "_" + name + ".part");
                long total = c.getContentLengthLong(); // -1 if the server didn't say
                try (InputStream in = c.getInputStream();
                     java.io.FileOutputStream fo = new java.io.FileOutputStream(part)) {
                    byte[] buf = new byte[32768];
                    long got = 0, lastTick = 0; int n;
                    // read() returns -1 at end of stream, which ends the loop. Cancellation is
                    // checked once per chunk of up to 32 KiB, before that chunk is written.
                    while ((n = in.read(buf)) > 0) {
                        if (hnCancelled.remove(tk)) { // user cancelled mid-transfer
                            c.disconnect(); part.delete();
                            hnFileJs(tk, "cancel", 0);
                            return;
                        }
                        fo.write(buf, 0, n);
                        got += n;
                        // Progress at most every 250ms.
                        long now = System.currentTimeMillis();
                        // Example: total 2,000,000 and got 500,000 gives 500,000 × 100 / 2,000,000
                        // = 25. The product is computed as a long, so large files do not overflow.
                        // Without a known length, no progress is sent at all.
                        if (total > 0 && now - lastTick > 250) { lastTick = now; hnFileJs(tk, "progress", (int) (got * 100 / total)); }
                    }
                }
                c.disconnect();
                // The old file is removed first so the rename has a free target name. A failed
                // rename reports "error".
                if (out.exists()) out.delete();
                if (!part.renameTo(out)) { hnFileJs(tk, "error", 0); return; } // present it only once it's whole
            }
            // A download-only fetch reports done at 100 and skips the viewer.
            if (!open) { hnFileJs(tk, "done", 100); return; } // download only
            String fn = out.getName();
            int dot = fn.lastIndexOf('.');
            String ext = dot >= 0 ? fn.substring(dot + 1).toLowerCase() : "";
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // Map Office formats explicitly when MimeTypeMap doesn't know them.
            if (mime == null) {
                if (ext.equals("docx")) mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                else if (ext.equals("xlsx")) mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                else if (ext.equals("pptx")) mime = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                else mime = "*/*";
            }
            final String fMime = mime;
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured paths; that lands in the Throwable branch below and
                    // reports "error".
                    Uri uri = androidx.core.content.FileProvider.getUriForFile(MainActivity.this,
                        getPackageName() + ".fileprovider", out);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, fMime);
                    // Puts the URI in ClipData as well as the data field, so the read-permission
                    // grant also covers the clip the receiving app reads.
                    i.setClipData(android.content.ClipData.newRawUri("", uri));
                    // NEW_TASK lets the viewer start even though this runs from a Runnable; the
                    // read grant lets it open the private cache file.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    // Handed to the viewer app, so the page's button settles.
                    pageJs("window.hsFileResult&&window.hsFileResult('" + tk + "','done',100);");
                } catch (ActivityNotFoundException e) {
                    // When no viewer exists the page still gets "done", so its button stops
                    // spinning instead of staying busy.
                    Toast.makeText(MainActivity.this, "No app on this phone can open this type of file.", Toast.LENGTH_LONG).show();
                    pageJs("window.hsFileResult&&window.hsFileResult('" + tk + "','done',100);");
                } catch (Throwable t) {
                    hnNote("open failed: " + t);
                    pageJs("window.hsFileResult&&window.hsFileResult('" + tk + "','error',0);");
                }
            }});
        } catch (Throwable t) {
            hnNote("problem: " + t);
            hnFileJs(tk, "error", 0);
        }
    }

    private void addGalsabexNative() {
        try {
            getBridge().getWebView().addJavascriptInterface(new GalsabexNative(), "GalsabexNative");
            getBridge().getWebView().addJavascriptInterface(new GalsabexFiles(), "GalsabexFiles");
        } catch (Throwable ignored) {}
    }

    // API 31+ splash exit: hold teal bars with light icons and add the native dot spinner to the splash view.
    private void startSplashSpinner(SplashScreenViewProvider provider) {
        // Holds the bars and icons before touching the splash view, so the exit phase never shows
        // the default bar colours.
        holdBarsTeal();
        holdBarIconsLight();
        // Kept so that finishSystemSplash can fade it out and so that addSplashSpinner can see
        // whether the splash has already gone.
        splashProvider = provider;
        try {
            final View v = provider.getView();
            if (v instanceof ViewGroup) {
                // A view that has not been measured yet reports zero size, so the spinner is added
                // after the next layout pass, once its position and size are real.
                if (v.getWidth() > 0 && v.getHeight() > 0) addSplashSpinner(v);
                else v.post(() -> addSplashSpinner(v));
            }
        } catch (Throwable ignored) {}
        // If the app became ready while we were setting up, finish the splash now
        if (splashReady) finishSystemSplash();
    }

    // Pin the splash view to its current screen rectangle and add a dot spinner centred at 75% of the
    // real screen height, 48dp up.
    private void addSplashSpinner(View v) {
        try {
            // Returns if the splash has already finished (provider cleared) or a spinner exists,
            // so the direct call and the posted call never add two spinners.
            if (splashProvider == null || splashSpin != null) return;
            final float d = getResources().getDisplayMetrics().density;
            DisplayMetrics real = new DisplayMetrics();
            // Uses the full display height including the system bars, the same basis
            // StartCoverView uses, so the dots sit at the same screen spot on every API level.
            getWindowManager().getDefaultDisplay().getRealMetrics(real);
            final int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            final int fixedX = loc[0], fixedY = loc[1], fixedW = v.getWidth(), fixedH = v.getHeight();
            // Pins the geometry captured now. The layout listener re-pins it after every later
            // layout, so inset or bar changes do not move or resize the splash during the exit.
            pinSplash(v, fixedX, fixedY, fixedW, fixedH);
            v.addOnLayoutChangeListener((vv, l, t, r, b, ol, ot, orr, ob) ->
                pinSplash(vv, fixedX, fixedY, fixedW, fixedH));
            final int dotsSize = (int) (34 * d);
            final DotsView spinner = new DotsView(this);
            spinner.setAlpha(0f);
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dotsSize, dotsSize,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Example: real height 2400 px at density 3 gives dotsSize 102 and topMargin 1800 −
            // 144 − 51 − fixedY. With fixedY 0 that is 1605, which puts the dot centre at 1656 px,
            // the same cy that StartCoverView computes.
            sp.topMargin = (int) (real.heightPixels * 0.75f - 48 * d - dotsSize / 2f - fixedY);
            ((ViewGroup) v).addView(spinner, sp);
            // Rotates the whole DotsView once every 1.5 s, forever, until finishSystemSplash
            // cancels it.
            splashSpin = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f);
            splashSpin.setDuration(1500);
            splashSpin.setInterpolator(new LinearInterpolator());
            splashSpin.setRepeatCount(ObjectAnimator.INFINITE);
            splashSpin.start();
            spinner.animate().alpha(1f).setDuration(300).start(); // fade in
        } catch (Throwable ignored) {}
    }

    /**
     * Restores the captured size, then shifts the view by the difference between its current and
     * captured screen position. If the view has moved 63 px down, translationY is reduced by 63.
     */
    private void pinSplash(View v, int x, int y, int w, int h) {
        try {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null && (lp.width != w || lp.height != h)) {
                lp.width = w;
                lp.height = h;
                v.setLayoutParams(lp);
            }
            int[] now = new int[2];
            v.getLocationOnScreen(now);
            if (now[0] != x) v.setTranslationX(v.getTranslationX() + (x - now[0]));
            if (now[1] != y) v.setTranslationY(v.getTranslationY() + (y - now[1]));
        } catch (Throwable ignored) {}
    }

    // Set both system bars to teal if they differ.
    private void forceBarsTeal() {
        // Compares before setting, because this runs before every frame while the bars are held;
        // when nothing has changed it costs two reads.
        try {
            Window w = getWindow();
            if (w.getStatusBarColor() != TEAL) w.setStatusBarColor(TEAL);
            if (w.getNavigationBarColor() != TEAL) w.setNavigationBarColor(TEAL);
        } catch (Throwable ignored) {}
    }

    // Keep the bars teal until releaseBars() is called.
    private void holdBarsTeal() {
        try {
            // Keeps the hold idempotent, so a second call never registers a second pre-draw
            // listener.
            if (barsHeld) return;
            barsHeld = true;
            forceBarsTeal();
            final View decor = getWindow().getDecorView();
            barsListener = () -> {
                // Re-apply the teal bars before every draw while held.
                if (barsHeld) forceBarsTeal();
                // Returning true lets the frame draw; false would cancel it.
                return true;
            };
            decor.getViewTreeObserver().addOnPreDrawListener(barsListener);
        } catch (Throwable ignored) {}
    }

    // Light status and navigation bar icons over the teal bars.
    private void holdBarIconsLight() {
        try {
            // Set once and never cleared here; paintBars sets the same light-icon appearance on
            // its own.
            if (iconsHeld) return;
            iconsHeld = true;
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
            if (c != null) {
                c.setAppearanceLightStatusBars(false);
                c.setAppearanceLightNavigationBars(false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Stops re-applying the teal colours each frame. The bars keep whatever colours they had, and
     * paintBars repaints them later.
     */
    private void releaseBars() {
        try {
            barsHeld = false;
            if (barsListener != null) {
                ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
                // Removing a listener from an observer that is no longer alive throws
                // IllegalStateException, hence the check.
                if (vto.isAlive()) vto.removeOnPreDrawListener(barsListener);
                barsListener = null;
            }
        } catch (Throwable ignored) {}
    }

    private ObjectAnimator spin;

    // Release the bar hold, then fade out and remove the system splash view.
    private void finishSystemSplash() {
        // Runs before the provider check, so the bar hold also ends below API 31 or when the
        // splash has already been removed.
        releaseBars();
        if (splashProvider == null) return;
        final SplashScreenViewProvider p = splashProvider;
        // Cleared before animating, so a second call from the reveal loop or a watch-valve timer
        // returns early and never removes the splash twice.
        splashProvider = null;
        try {
            p.getView().animate().alpha(0f).setDuration(200)
                .withEndAction(() -> {
                    try {
                        // Stops the infinite rotation only after the fade ends, so the dots keep
                        // turning while they fade.
                        if (splashSpin != null) { splashSpin.cancel(); splashSpin = null; }
                    } catch (Throwable ignored) {}
                    try { p.remove(); } catch (Throwable ignored) {}
                })
                .start();
        } catch (Throwable ignored) {
            // If the fade cannot be started, the splash is removed at once so it can never stay on
            // screen.
            try { p.remove(); } catch (Throwable ignored2) {}
        }
    }

    /**
     * Passes the full display size, so StartCoverView can draw its artwork in screen coordinates
     * wherever the overlay is laid out. addContentView places the overlay above the bridge's
     * content.
     */
    private void buildStartCover() {
        DisplayMetrics real = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(real);
        overlay = new FrameLayout(this);
        overlay.setClickable(true); // swallow touches until the WebView is live
        overlay.addView(new StartCoverView(this, real.widthPixels, real.heightPixels),
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Install the splash screen before super.onCreate().
        splashScreen = SplashScreen.installSplashScreen(this);
        // super.onCreate sets up the Capacitor bridge, so every getBridge() call below depends on
        // this line coming first.
        super.onCreate(savedInstanceState);

        // Back: let the page close its own UI first (window.hsHandleBack), then go back in the
        // WebView, or fall through to the default behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Without a WebView the callback disables itself, re-dispatches so the default
                // back action runs, then re-enables itself for later presses.
                final WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
                if (wv == null) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                    return;
                }
                // evaluateJavascript hands back the JSON form of the result: boolean true arrives
                // as "true", while a returned string "true" arrives quoted and does not count as
                // handled.
                wv.evaluateJavascript("(function(){try{return window.hsHandleBack?window.hsHandleBack():false}catch(e){return false}})()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String v) {
                            if ("true".equals(v)) return; // the page handled it
                            // Offline on our host: show the notice instead of going back.
                            if (wv.canGoBack() && hnBackBlocked()) { hnNotify(); return; }
                            // With no history left this falls through to the default action, even
                            // while offline.
                            if (wv.canGoBack()) wv.goBack();
                            else {
                                setEnabled(false);
                                getOnBackPressedDispatcher().onBackPressed();
                                setEnabled(true);
                            }
                        }
                    });
            }
        });

        // Below API 31 keep the system splash until the cover is up or the app is ready.
        splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
            @Override public boolean shouldKeepOnScreen() {
                // On API 31+ this is always false, so the system splash exits at once and the exit
                // listener takes over. Below 31 it holds the splash until showCover has run or
                // removeOverlay has set splashReady.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !coverShown && !splashReady;
            }
        });

        // Starts the bar hold before the first frame, ahead of both splash paths.
        holdBarsTeal();
        // API 31+: take over the system splash exit to add the spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) splashScreen.setOnExitAnimationListener(provider -> startSplashSpinner(provider));

        createAlertChannel();

        disableAutofill(); // stop the OS autofill chip on the login fields

        // Pin WebView text size to 100%, ignoring the system font scale.
        try { getBridge().getWebView().getSettings().setTextZoom(100); } catch (Throwable ignored) {}

        // Teal WebView background until the page paints.
        try { getBridge().getWebView().setBackgroundColor(TEAL); } catch (Throwable ignored) {}

        // Below API 31 there is no splash exit listener, so cover the WebView with the start cover.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) showCover();

        // Starts the MAX_HOLD_MS clock. Setting lastNavAt to the same time makes the first reveal
        // check wait HOLD_MS.
        settleStart = SystemClock.uptimeMillis();
        lastNavAt = settleStart;

        // Paint teal bars now and re-assert them a few times while the page loads.
        paintBars();
        // Each repaint re-applies the whole colour, flag and icon set, so a bar change made by
        // anything else within the first 4 s is overwritten.
        handler.postDelayed(this::paintBars, 400);
        handler.postDelayed(this::paintBars, 1500);
        handler.postDelayed(this::paintBars, 4000);

        // Subclasses BridgeWebViewClient and calls super in every hook, so Capacitor's own
        // handling still runs.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // While offline, a main-frame navigation within our host is declined and the notice shown.
                try {
                    if (request != null && request.isForMainFrame()
                            && hnBlockNow(request.getUrl().toString())) {
                        hnNotify();
                        return true; // handled: the user keeps their page
                    }
                } catch (Throwable ignored) {}
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Same offline block for main-frame requests that reach the resource loader: answer 204.
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                try {
                    // WebView calls this off the UI thread, so hnNotify is posted to the handler;
                    // the empty 204 response ends the request with no page content.
                    if (request != null && request.isForMainFrame()
                            && hnBlockNow(request.getUrl().toString())) {
                        handler.post(() -> hnNotify());
                        return new WebResourceResponse("text/plain", "utf-8", 204, "No Content",
                            new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
                    }
                } catch (Throwable ignored) {}
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset at every start so that onPageFinished can tell whether this load saw an
                // error.
                hnLoadFailed = false;
                hnCurUrl = (url == null) ? "" : url;
                // hn_online=1 marks a load that came back online.
                if (url != null && url.contains("hn_online=1")) {
                    hnBackOnline = true;
                    // Also sets netPending to true, so an offline apply already queued in netApply
                    // reads true and does not flip the state back.
                    netKnown = true; netOnline = true; netPending = true;
                }
                lastNavAt = SystemClock.uptimeMillis();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // The same scripts run again in onPageFinished. Each is guarded by an id or a
                // window flag, so the second run adds nothing, while running here gets the styles
                // and badge in before the page finishes.
                view.evaluateJavascript(APP_JS, null);
                view.evaluateJavascript(LOGIN_FIX_JS, null);
                view.evaluateJavascript(LOGIN_STABLE_JS, null);
                view.evaluateJavascript(HS_DL_JS, null);
                view.evaluateJavascript(NET_JS, null);
                hnSyncNet(view);
                if (hnBackOnline) {
                    hnBackOnline = false; // consume once
                    // replaceState keeps only the pathname, dropping every query parameter and any
                    // hash, so a reload does not show "Back online" again.
                    view.evaluateJavascript("window.hsNet&&window.hsNet(true);"
                        + "try{if(location.search.indexOf('hn_online')>-1)history.replaceState(null,'',location.pathname);}catch(e){}", null);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Track the page that genuinely loaded.
                if (!hnLoadFailed && url != null) { hnCurUrl = url; if (hnIsOurHost(url)) hnHadRealPage = true; }
                // Makes the offline page visible even if a failed load had just hidden the
                // WebView.
                if (url != null && url.contains("offline.html")) {
                    view.setAlpha(1f);
                }
                view.evaluateJavascript(APP_JS, null);
                view.evaluateJavascript(LOGIN_FIX_JS, null);
                view.evaluateJavascript(LOGIN_STABLE_JS, null);
                view.evaluateJavascript(HS_DL_JS, null);
                view.evaluateJavascript(NET_JS, null);
                hnSyncNet(view);
                lastNavAt = SystemClock.uptimeMillis();
                // Every finished load restarts the reveal check and then gives a pending
                // notification URL its chance to load.
                scheduleReveal();
                openPendingNotification(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Set for any error, sub-resources included, so onPageFinished then leaves
                // hnCurUrl and hnHadRealPage unchanged for this load.
                hnLoadFailed = true;
                if (request != null && request.isForMainFrame()
                        && hnHadRealPage && hnIsOurHost(request.getUrl().toString())) {
                    // Requires a main-frame request, an earlier good page and a target on the
                    // app's host; the first load or another host falls through below.
                    hnStay(view);     // a failed navigation on our own host: stay on the current page
                    return;
                }
                if (request != null && request.isForMainFrame()) {
                    // Hide the WebView briefly, then show it again.
                    view.setAlpha(0f);
                    handler.removeCallbacks(showWebViewAgain);
                    // Hides the WebView for 3.5 s. Removing the pending restore first means
                    // repeated errors extend the hidden time instead of stacking restores.
                    handler.postDelayed(showWebViewAgain, 3500);
                }
                super.onReceivedError(view, request, error);
            }
        });

        // Download links are saved to Downloads with DownloadManager.
        setupDownloads();
        // JavaScript bridges for microphone permission and in-app files.
        addGalsabexNative();

        // Starts the layout timestamp that the reveal check uses before any page has loaded.
        watchLayout();
        watchNetwork();    // offline/online → show/hide the floating network notice
        // Captures a notification URL from the launch intent; it loads after the first page
        // finishes.
        captureNotificationIntent(getIntent()); // a tapped notification (cold start)

        // Clear any saved login preferences.
        getSharedPreferences("galsabex_login", MODE_PRIVATE).edit().clear().apply();

        // Safety net: never get stuck behind the splash.
        handler.postDelayed(this::removeOverlay, 10000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the fixed text zoom and the bar colours after returning from other apps or
        // settings.
        try { getBridge().getWebView().getSettings().setTextZoom(100); } catch (Throwable ignored) {}
        paintBars();
    }

    // True for the app's own host and its subdomains.
    private boolean hnIsOurHost(String url) {
        try {
            if (url == null || url.isEmpty()) return false;
            String h = Uri.parse(url).getHost();
            return h != null && (h.equals("portal.example") || h.endsWith(".portal.example"));
        } catch (Throwable ig) { return false; }
    }

    // Asks the OS whether the active network has validated internet access.
    private boolean hnOfflineNow() {
        try {
            // With no manager this reports online, so nothing is blocked. With no active network
            // or no capabilities it reports offline, and an exception reports online.
            if (netManager == null) return false;
            Network a = netManager.getActiveNetwork();
            if (a == null) return true;
            NetworkCapabilities c = netManager.getNetworkCapabilities(a);
            if (c == null) return true;
            // Offline means the active network lacks internet, or has not passed the system's
            // connectivity validation.
            return !(c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        } catch (Throwable ig) { return false; }
    }

    // Block navigation within our host while offline, unless a bypass is active.
    private boolean hnBlockNow(String target) {
        // Blocks only when both the current page and the target are on the app's host and the OS
        // reports offline.
        if (hnBypass) return false;
        return hnIsOurHost(hnCurUrl) && hnIsOurHost(target) && hnOfflineNow();
    }

    // Likewise for back navigation.
    private boolean hnBackBlocked() { return hnIsOurHost(hnCurUrl) && hnOfflineNow(); }

    // Tell the user why their action did nothing: the offline badge, or a short "Could not connect".
    private void hnNotify() {
        try {
            if (hnOfflineNow()) {
                // Writes the net fields directly, so a later netApply with the same state sends
                // nothing and newly loaded pages sync to offline.
                netKnown = true; netOnline = false; netPending = false;
                pageJs("window.hsNet&&window.hsNet(false);");
            } else {
                pageJs("window.hsNetFlash&&window.hsNetFlash('Could not connect');");
            }
        } catch (Throwable ignored) {}
    }

    // Reflect a confirmed offline state into a newly loaded page (quietly).
    private void hnSyncNet(WebView view) {
        try {
            // quiet=true shows the offline badge without the pulse animation.
            if (netKnown && !netOnline) view.evaluateJavascript("window.hsNet&&window.hsNet(false,true);", null);
        } catch (Throwable ignored) {}
    }

    // Keep the user on the page they're on after a failed navigation: stop the load and go back.
    // hnBypass debounces this for 4s.
    private void hnStay(final WebView view) {
        // Notifies on every failure, but reverses the navigation at most once every 4 s while
        // hnBypass is set.
        hnNotify();
        if (hnBypass) return;
        hnBypass = true;
        handler.postDelayed(new Runnable() { @Override public void run() { hnBypass = false; } }, 4000);
        // Posted so that the stop and goBack run after the current error callback returns.
        handler.post(new Runnable() { @Override public void run() {
            try {
                view.stopLoading();
                if (view.canGoBack()) view.goBack();
            } catch (Throwable ignored) {}
        }});
    }

    // Network state from the OS, debounced: online is applied after 800ms, offline after 1.5s.
    private void netSet(final boolean ok) {
        // Network callbacks arrive on a ConnectivityManager thread; posting serializes them on the
        // main thread. Example: lost at 0 ms, so an apply is due at 1500; regained at 1000 ms, so
        // it is rescheduled for 1800 with ok=true, matching netOnline, and no badge appears.
        handler.post(new Runnable() { @Override public void run() {
            netPending = ok;
            handler.removeCallbacks(netApply);
            handler.postDelayed(netApply, ok ? 800 : 1500);
        }});
    }
    private void watchNetwork() {
        try {
            netManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (netManager == null) return;
            // Follows the default network: a change in its capabilities gives the
            // validated-internet result, and losing it reports offline.
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    netSet(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                }
                @Override public void onLost(Network network) { netSet(false); }
            };
            // Registering a default-network callback delivers the current network's capabilities
            // right away, which gives netApply its first silent reading.
            netManager.registerDefaultNetworkCallback(netCallback);
        } catch (Throwable ignored) {}
    }
    @Override public void onDestroy() {
        // Unregistered before super.onDestroy so that no callback posts work into a destroyed
        // activity.
        try { if (netManager != null && netCallback != null) netManager.unregisterNetworkCallback(netCallback); }
        catch (Throwable ignored) {}
        try { if (dlReceiverRegistered) { unregisterReceiver(dlReceiver); dlReceiverRegistered = false; } }
        catch (Throwable ignored) {}
        super.onDestroy();
    }
    // ---------- tapped notification → open that screen ----------
    // The notification intent carries the target URL in "hn_url".
    private void captureNotificationIntent(Intent intent) {
        if (intent == null) return;
        try {
            String u = intent.getStringExtra("hn_url");
            // The extra is removed so that a later reuse of the same intent does not reopen the
            // screen.
            if (u != null && !u.isEmpty()) { pendingNotifUrl = u; intent.removeExtra("hn_url"); } // consume
        } catch (Throwable ignored) {}
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        captureNotificationIntent(intent);
        // Passes null so that the bridge's current WebView is used, and the URL loads immediately
        // instead of waiting for a page finish.
        openPendingNotification(null);
    }
    // Load the pending notification URL, only if it is on our host.
    private void openPendingNotification(WebView view) {
        try {
            String u = pendingNotifUrl;
            if (u == null) return;
            pendingNotifUrl = null;
            WebView wv = (view != null) ? view
                : (getBridge() != null ? getBridge().getWebView() : null);
            if (wv == null) return;
            // Only https URLs on the app's host or its subdomains are loaded; anything else is dropped,
            // since the field has already been cleared.
            if (!"https".equals(Uri.parse(u).getScheme()) || !hnIsOurHost(u)) return;
            // Posted to the WebView's thread because loadUrl must run on the UI thread.
            wv.post(new Runnable() { @Override public void run() {
                wv.loadUrl(u);
            }});
        } catch (Throwable ignored) {}
    }
    // True for /login and its sub-paths.
    private boolean isLoginUrl(String url) {
        try {
            if (url == null) return false;
            String p = Uri.parse(url).getPath();
            // "/login" and "/login/reset" give true, while "/loginx" and a null path give false.
            return p != null && (p.equals("/login") || p.startsWith("/login/"));
        } catch (Throwable ig) { return false; }
    }
    // Record when the WebView's size or top position last changed, so the reveal can wait for calm layout.
    private void watchLayout() {
        try { lastLayoutChange = SystemClock.uptimeMillis(); getBridge().getWebView().addOnLayoutChangeListener(
            new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int or, int ob) {
                // Counts changes in width, height or top edge; a pure horizontal move with the
                // same size is ignored.
                if ((r - l) != (or - ol) || (b - t) != (ob - ot) || t != ot) lastLayoutChange = SystemClock.uptimeMillis();
            }
        }); } catch (Throwable ignored) {}
    }

    // ---------- reveal the WebView once the page has settled ----------
    private static final long HOLD_MS = 2500L;
    /**
     * Upper bound for the reveal measured from settleStart, so a page that never settles is still
     * shown after 9 s.
     */
    private static final long MAX_HOLD_MS = 9000L;
    // Page state signature: readyState, font status, login card position, scroll height, resource count.
    private static final String SETTLE_JS =
        "(function(){try{var c=document.querySelector('.login-card');"
      + "var r=c?Math.round(c.getBoundingClientRect().top*10):-1;"
      + "var f=(document.fonts&&document.fonts.status)||'x';"
      + "var n=performance.getEntriesByType('resource').length;"
      + "return document.readyState+'|'+f+'|'+r+'|'+document.documentElement.scrollHeight+'|'+n;}"
      + "catch(e){return 'err';}})()";
    /**
     * Zero means no timer is running; removeOverlay resets it, and scheduleReveal and showCover
     * start it.
     */
    private long settleStart = 0;   // when this load's settle timer started, for the watch-valve
    private String lastSig = "";
    /**
     * Uptime when lastSig last changed; the signature must stay unchanged for 700 ms before the
     * reveal.
     */
    private long sigSince = 0;
    // Reveal once the page is loaded, the layout is calm, no navigation is recent and the signature
    // has been stable for 700ms. Polls every 100ms; capped by MAX_HOLD_MS.
    private final Runnable revealCheck = new Runnable() { @Override public void run() {
        // Once the splash is done and no cover is up, the loop simply stops rescheduling itself.
        if (splashReady && !coverShown) return;
        long now = SystemClock.uptimeMillis();
        // Watch-valve: never stay covered past the cap (measured from this load's settle start).
        if (settleStart != 0 && now - settleStart >= MAX_HOLD_MS) { removeOverlay(); return; }
        // A navigation just fired; wait before judging the page.
        if (now - lastNavAt < HOLD_MS) { handler.postDelayed(this, 100); return; }
        try {
            getBridge().getWebView().evaluateJavascript(SETTLE_JS,
                (String v) -> {
                    String sig = (v == null) ? "" : v;
                    // Example: "complete|loaded|-1|2400|37" counts as loaded; "complete|x|…"
                    // counts when document.fonts is absent, while "interactive|…" or "err" never
                    // does.
                    boolean loaded = sig.contains("complete|loaded|") || sig.contains("complete|x|");
                    long t = SystemClock.uptimeMillis();
                    if (!sig.equals(lastSig)) { lastSig = sig; sigSince = t; } // state moved → restart the quiet clock
                    // Both calm checks read the time inside the callback, since the JavaScript
                    // result can arrive after other layout or navigation events.
                    boolean layoutCalm = (t - lastLayoutChange >= 500);
                    boolean navCalmLocal = (t - lastNavAt >= HOLD_MS);
                    if (loaded && layoutCalm && navCalmLocal && (t - sigSince >= 700)) removeOverlay();
                    else handler.postDelayed(this, 100);
                });
        } catch (Throwable t) { removeOverlay(); }
    }};

    private void scheduleReveal() {
        if (splashReady && !coverShown) return;
        // Keeps an existing start time, so redirects share one 9 s cap instead of each restarting
        // it.
        if (settleStart == 0) settleStart = SystemClock.uptimeMillis();
        lastSig = "";
        sigSince = 0;
        // Removing a pending check before posting keeps only one polling loop running.
        handler.removeCallbacks(revealCheck);
        handler.post(revealCheck);
    }

    // Paint opaque teal system bars with light icons and a teal window background.
    private void paintBars() {
        try {
            Window w = getWindow();
            // The translucent flags are cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set so
            // that the bar colours set next are actually drawn.
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(TEAL);
            w.setNavigationBarColor(TEAL);
            w.setBackgroundDrawable(new ColorDrawable(TEAL)); // behind the WebView so the gaps are teal too
            // From Android 10 the system may lay a contrast scrim over the navigation bar; turning
            // that off keeps it solid teal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) w.setNavigationBarContrastEnforced(false);
            WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(w, w.getDecorView());
            ic.setAppearanceLightStatusBars(false); // light icons on teal (top)
            ic.setAppearanceLightNavigationBars(false); // light icons on teal (bottom)
        } catch (Throwable ignored) {}
    }

    // Opt the view tree (incl. the WebView) out of OS autofill and don't save form data.
    private void disableAutofill() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Excludes the window and every descendant, including the WebView's form fields.
                getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                getBridge().getWebView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
            getBridge().getWebView().getSettings().setSaveFormData(false);
        } catch (Throwable ignored) {}
    }

    // ---------- file downloads ----------
    private void pageJs(String js) {
        // Must run on the UI thread; the catch drops the message if the bridge or WebView is not
        // available.
        try { getBridge().getWebView().evaluateJavascript(js, null); } catch (Throwable ignored) {}
    }

    // Download links → save to Downloads via DownloadManager, and drive the page's spinner.
    private void setupDownloads() {
        try {
            // Register the completion receiver only once.
            if (!dlReceiverRegistered) {
                IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // From Android 13, a runtime-registered receiver must declare itself exported or
                // not; exported lets the DownloadManager's system broadcast reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(dlReceiver, f, Context.RECEIVER_EXPORTED);
                else registerReceiver(dlReceiver, f);
                dlReceiverRegistered = true;
            }

            getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                try {
                    // DownloadManager can't fetch blob:/data: URLs.
                    if (url == null || url.startsWith("blob:") || url.startsWith("data:")) return;
                    String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    if (mimeType != null) req.setMimeType(mimeType);
                    // Carry the WebView session so authenticated downloads work.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null) req.addRequestHeader("Cookie", cookie);
                    if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
                    req.setTitle(name);
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saves under the public Downloads folder with the guessed name and shows a
                    // system notification when complete.
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    if (dm != null) {
                        // Remembered so that the completion receiver reacts only to this download.
                        dlId = dm.enqueue(req);
                        // Enqueueing counts as confirmation, so the page's spinner clears now
                        // rather than when the file finishes.
                        pageJs("window.hsDlConfirm&&window.hsDlConfirm();");
                        // No toast for the app's own APK download.
                        boolean isApk = name.toLowerCase().endsWith(".apk")
                            || url.toLowerCase().contains(".apk")
                            || url.contains("/download/galsabex-app")
                            || "application/vnd.android.package-archive".equals(mimeType);
                        if (!isApk) Toast.makeText(MainActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) { pageJs("window.hsDlDone&&window.hsDlDone();"); }
            });
        } catch (Throwable ignored) {}
    }

    // ---------- JavaScript bridge for in-app file open/download ----------
    public class GalsabexFiles {
        /**
         * Called on a WebView background thread. The token is stripped to letters, digits, '_' and
         * '-' ("ab'c d" becomes "abcd"), and the fetch runs on a new thread so the bridge call
         * returns at once.
         */
        @JavascriptInterface public void openFile(final String url, final String token, final String hintName) {
            // Fetch on a worker thread.
            final String tk = (token == null) ? "" : token.replaceAll("[^A-Za-z0-9_-]", "");
            final String hint = hintName != null ? hintName : "";
            new Thread(() -> hnOpenFile(url, tk, hint)).start();
        }
        // Download only, without opening.
        @JavascriptInterface public void downloadFile(final String url, final String token, final String hintName) {
            final String tk = (token == null) ? "" : token.replaceAll("[^A-Za-z0-9_-]", "");
            final String hint = hintName != null ? hintName : "";
            // Same token and hint handling as openFile, but the file is only cached and reported
            // "done", never opened.
            new Thread(() -> hnFetch(url, tk, hint, false)).start();
        }
        /**
         * Only marks the token; the transfer loop notices it at its next chunk and reports
         * "cancel".
         */
        @JavascriptInterface public void cancelFile(final String token) {
            final String tk = (token == null) ? "" : token.replaceAll("[^A-Za-z0-9_-]", "");
            hnCancelled.add(tk);
        }
    }

    public class GalsabexNative {
        // "granted" or "ask"
        @JavascriptInterface public String micState() {
            // Returns only "granted" or "ask"; the denied-versus-blocked distinction is reported
            // later through hsMicResult after a request.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) return "granted";
            return "ask";
        }
        @JavascriptInterface public void requestMic() {
            // The permission launcher is started on the UI thread; its result reaches the page
            // through the callback registered in micLauncher.
            runOnUiThread(() -> micLauncher.launch(Manifest.permission.RECORD_AUDIO));
        }
        @JavascriptInterface public void openSettings() {
            runOnUiThread(() -> {
                try {
                    // Opens this app's system details page, where a permission that is "blocked"
                    // can be turned back on by hand.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Throwable ignored) {}
            });
        }
    }

    // ---------- alert notifications ----------
    // A high-importance channel so alerts pop and vibrate.
    private void createAlertChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id GalsabexNotifier.CHANNEL ties notifications to this channel.
                // Recreating an existing channel does not change importance the user has already
                // adjusted.
                NotificationChannel ch = new NotificationChannel(GalsabexNotifier.CHANNEL, "Galsabex alerts",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Chat, approvals and business alerts");
                ch.enableVibration(true);
                ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.createNotificationChannel(ch);
            }
        } catch (Throwable ignored) {}
    }

    // ---------- full-screen teal cover with the centred splash logo (unused) ----------
    private void buildOverlay() {
        // The logo box is 288 dp square, for example 864 px at density 3. It writes the same
        // overlay field as buildStartCover, so hideCover removes whichever cover was built last.
        float d = getResources().getDisplayMetrics().density;
        overlay = new FrameLayout(this);
        overlay.setBackgroundColor(TEAL);
        overlay.setClickable(true); // swallow touches until the WebView is live

        int size = (int) (288 * d);
        FrameLayout center = new FrameLayout(this);
        android.widget.ImageView logo = new android.widget.ImageView(this);
        logo.setImageResource(R.drawable.splash_content);
        logo.setScaleType(android.widget.ImageView.ScaleType.FIT_XY); // fill the 288dp box
        center.addView(logo, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        overlay.addView(center, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Show the start cover once, with a 9s watch-valve.
    private void showCover() {
        // coverShown is set only after a successful build, and a failure leaves it false, so the
        // keep-on-screen condition releases the system splash. The 9 s timer is the cover's own
        // watch-valve.
        try {
            if (coverShown) return;
            buildStartCover();
            coverShown = true;
            settleStart = SystemClock.uptimeMillis();
            handler.postDelayed(this::removeOverlay, 9000); // watch-valve
        } catch (Throwable t) { coverShown = false; }
    }

    private void hideCover() {
        try {
            // The field is cleared before the fade starts, so a repeat call finds nothing to
            // animate. The view is detached only when the 200 ms fade ends.
            coverShown = false;
            final FrameLayout o = overlay;
            overlay = null;
            if (o != null) o.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                try {
                    ViewGroup parent = (ViewGroup) o.getParent();
                    if (parent != null) parent.removeView(o);
                } catch (Throwable ignored) {}
            }).start();
        } catch (Throwable ignored) {}
    }

    // Ends the system splash and fades out the start cover.
    private void removeOverlay() {
        // Ends the API 31+ splash, marks the app ready, stops the cap clock and fades the cover.
        // Each step tolerates repeat calls from the watch-valve and safety-net timers.
        finishSystemSplash();
        splashReady = true;
        settleStart = 0;
        hideCover();
    }

    // Full-screen start cover: the splash artwork plus three rotating amber dots.
    private static class StartCoverView extends View {
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ValueAnimator anim;
        private final Drawable pic;
        private final int screenW, screenH;
        private final float d;
        private final int[] loc = new int[2];
        private float angle = 0f;

        /**
         * The screen size is passed in so that the artwork and dots are laid out against the whole
         * display, not this view's bounds.
         */
        StartCoverView(Context ctx, int screenW, int screenH) {
            super(ctx);
            this.screenW = screenW; this.screenH = screenH;
            this.d = ctx.getResources().getDisplayMetrics().density;
            Drawable p = ContextCompat.getDrawable(ctx, R.drawable.splash_legacy);
            // mutate() gives this view its own drawable state, so its setBounds calls do not
            // affect other users of the same resource.
            this.pic = p == null ? null : p.mutate();
            dot.setStyle(Paint.Style.FILL);
            dot.setColor(AMBER);
            anim = ValueAnimator.ofFloat(0f, 360f);
            anim.setDuration(1500);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(ValueAnimator.INFINITE);
            // Each animation frame stores the new angle and requests a redraw; the animator runs
            // only while the view is attached.
            anim.addUpdateListener(a -> { angle = (Float) a.getAnimatedValue(); invalidate(); });
            setClickable(true); // swallow touches — the WebView is still rendering underneath
        }

        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); anim.start(); }
        @Override protected void onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas canvas) {
            // Draw in screen coordinates: offset by this view's position on screen.
            getLocationOnScreen(loc);
            if (pic != null) {
                // Example: a view placed at screen (0, 63) sets bounds (0, −63, W, H − 63), so the
                // artwork lines up with screen pixels just as the system splash did.
                pic.setBounds(-loc[0], -loc[1], -loc[0] + screenW, -loc[1] + screenH);
                pic.draw(canvas);
            }
            else canvas.drawColor(TEAL);
            float cx = screenW / 2f - loc[0];
            float cy = screenH * 0.75f - 48 * d - loc[1]; // centre of the dots, 48dp above 75% height

            // The ring radius is 13.6 dp and each dot 2.55 dp; at density 3 that is 40.8 px and
            // 7.65 px, the same sizes DotsView draws in its 34 dp box.
            float r = 8f * 1.7f * d;
            float dr = 2.55f * d;
            int[] a = {255, 170, 90};
            canvas.save();
            canvas.rotate(angle, cx, cy);
            for (int i = 0; i < 3; i++) {
                // The angles −90°, −210° and −330° put the dots at the top, lower left and lower
                // right, with alphas 255, 170 and 90 forming a fading tail that turns with the
                // canvas.
                double ang = Math.toRadians(-90 - i * 120); // 3 dots, 120° apart
                dot.setAlpha(a[i]);
                canvas.drawCircle(cx + r * (float) Math.cos(ang), cy + r * (float) Math.sin(ang), dr, dot);
            }
            canvas.restore();
        }
    }

    // Ring with a short amber arc.
    private static class RingView extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        /**
         * Track and arc share a stroke 3 dp wide; the track is white at alpha 46 of 255, so it
         * shows only faintly.
         */
        RingView(Context ctx) {
            super(ctx);
            float w = ctx.getResources().getDisplayMetrics().density * 3f;
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(w);
            track.setColor(Color.argb(46, 255, 255, 255));
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(w);
            arc.setStrokeCap(Paint.Cap.ROUND);
            arc.setColor(AMBER);
        }

        @Override protected void onDraw(Canvas canvas) {
            float pad = track.getStrokeWidth();
            // Inset by the stroke width, so the stroke is not clipped at the view's edges.
            box.set(pad, pad, getWidth() - pad, getHeight() - pad);
            canvas.drawOval(box, track);
            // The arc starts at the top (−90°) and sweeps 100° clockwise.
            canvas.drawArc(box, -90f, 100f, false, arc);
        }
    }

    // ---------- native dot loader for the API 31+ splash ----------
    // Three amber dots on a ring with fading alpha; rotated by an animator.
    private static class DotsView extends View {
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        DotsView(Context ctx) { super(ctx); dot.setStyle(Paint.Style.FILL); dot.setColor(AMBER); }
        /**
         * Sizes follow the view width: in the 34 dp view at density 3 (102 px), r = 51 − 10.2 =
         * 40.8 px and dr = 7.65 px. Rotation comes from the view's own rotation property, not from
         * onDraw.
         */
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            float r = Math.min(w, h) / 2f - w * 0.10f;
            float dr = w * 0.075f;
            int[] a = {255, 170, 90};
            for (int i = 0; i < 3; i++) {
                double ang = Math.toRadians(-90 - i * 120);
                dot.setAlpha(a[i]);
                canvas.drawCircle(cx + r * (float) Math.cos(ang), cy + r * (float) Math.sin(ang), dr, dot);
            }
        }
    }

}
