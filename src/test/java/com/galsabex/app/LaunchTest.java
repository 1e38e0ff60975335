/*
 * Checks, under Robolectric, that launching MainActivity from the launcher intent installs its own
 * bridge client and applies the app's window look, and that a pause and resume puts that look back
 * after it was disturbed. Each test starts the activity through Host.launch. It then reads the
 * activity's window, the bridge WebView's settings and shadow, and the application's notification
 * manager and shared preferences.
 */
package com.galsabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends Host {

    /**
     * Colour both system bars must carry after launch and again after resume.
     */
    private static final int TEAL = Color.parseColor("#00373D");

    @Test
    public void launchBuildsTheBridgeAndHoldsTheAppLook() {
        Context context = RuntimeEnvironment.getApplication();
        // A login entry is written with commit before launch, so it is already stored when the
        // activity starts; the last assertion expects launch to have emptied the "galsabex_login"
        // preferences file.
        context.getSharedPreferences("galsabex_login", Context.MODE_PRIVATE).edit().putString("user", "ana").commit();

        ActivityController<MainActivity> app = launch(null);
        WebView view = webView(app);

        Object client = shadowOf(view).getWebViewClient();
        assertTrue(client instanceof BridgeWebViewClient);
        // The client must be a class declared inside MainActivity that extends
        // BridgeWebViewClient, not Capacitor's own class.
        assertSame(MainActivity.class, client.getClass().getEnclosingClass());
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://portal.example"));
        Window window = app.get().getWindow();
        assertEquals(TEAL, window.getStatusBarColor());
        assertEquals(TEAL, window.getNavigationBarColor());
        // Text zoom is expected at exactly 100 percent.
        assertEquals(100, view.getSettings().getTextZoom());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("galsabex_alerts"));
        assertTrue(context.getSharedPreferences("galsabex_login", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void resumeRestoresTextZoomAndBars() {
        ActivityController<MainActivity> app = launch(null);
        Window window = app.get().getWindow();
        // Zoom and both bar colours are disturbed first, so the assertions after resume pass only
        // if resume writes them again.
        webView(app).getSettings().setTextZoom(150);
        window.setStatusBarColor(Color.RED);
        window.setNavigationBarColor(Color.RED);

        app.pause().resume();

        assertEquals(100, webView(app).getSettings().getTextZoom());
        assertEquals(TEAL, window.getStatusBarColor());
        assertEquals(TEAL, window.getNavigationBarColor());
    }
}
