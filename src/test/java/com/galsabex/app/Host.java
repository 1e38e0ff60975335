package com.galsabex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's host. It lacks a WebView provider, so this supplies the two parts of one
 * that Capacitor's Bridge asks for (a ServiceWorkerController and an installed WebView package), and
 * records every script that the WebView evaluates. The app itself runs as Android runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ServiceWorkers.class, Host.Scripts.class})
public abstract class Host {

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        final List<String> evaluated = new ArrayList<>();

        @Override @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.86";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Starts MainActivity from the launcher intent, as Android does, with the given extras. */
    static ActivityController<MainActivity> launch(Intent extras) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.galsabex.app");
        if (extras != null) launcher.putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static WebView webView(ActivityController<MainActivity> app) {
        return app.get().getBridge().getWebView();
    }

    static List<String> scripts(WebView view) {
        return ((Scripts) Shadow.extract(view)).evaluated;
    }

    /** Runs the main looper until done holds, for work that the app hands to its own threads. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
    }
}
