package com.galsabex.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives inline actions from a Galsabex notification: Reply / Mark as read.
 * Each action is sent as a form POST to the URL carried in the notification payload.
 */
public class GalsabexActionReceiver extends BroadcastReceiver {

    static final String ACT_REPLY = "com.galsabex.app.NOTIF_REPLY";
    static final String ACT_READ  = "com.galsabex.app.NOTIF_READ";
    static final String KEY_REPLY = "hn_reply";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Falls back to 0 when the extra is absent, so cancel and re-post then target notification
        // 0.
        final int id = intent.getIntExtra("hn_id", 0);
        // Every key in GalsabexNotifier.KEYS is present here, and missing values are empty strings,
        // so a missing URL reaches post() as empty and yields -2.
        final Map<String, String> d = GalsabexNotifier.fromIntent(intent);
        final Context app = context.getApplicationContext();
        final NotificationManager nm =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        String text = null;
        if (ACT_REPLY.equals(action)) {
            Bundle in = RemoteInput.getResultsFromIntent(intent);
            CharSequence cs = (in != null) ? in.getCharSequence(KEY_REPLY) : null;
            // Null means the action was not a reply. Empty means no text was typed, and the worker
            // then skips the POST.
            text = (cs != null) ? cs.toString().trim() : "";
        }
        final String replyText = text;
        // extend our receive window for the async network call, then clean up
        final PendingResult pr = goAsync();

        // Network I/O must stay off the main thread that runs onReceive.
        new Thread(() -> {
            try {
                if (ACT_READ.equals(action)) {
                    int code = post(d.get("read_url"), null);
                    // Only a 2xx code counts as done. -1 (error), -2 (no URL) and unfollowed 3xx
                    // redirects all land in the failure branch.
                    if (code >= 200 && code < 300) {
                        if (nm != null) nm.cancel(id);
                    } else {
                        toast(app, "Could not mark as read (code " + code + ").");
                    }
                } else if (ACT_REPLY.equals(action)) {
                    // Returning here still reaches finally, so the pending result is always
                    // finished.
                    if (replyText == null || replyText.isEmpty()) return;
                    String form = "message=" + URLEncoder.encode(replyText, "UTF-8");
                    int code = post(d.get("reply_url"), form);
                    if (code >= 200 && code < 300) {
                        // confirm the sent reply on the same notification
                        NotificationCompat.Builder b = new NotificationCompat.Builder(app, GalsabexNotifier.CHANNEL)
                                .setSmallIcon(R.drawable.ic_stat_galsabex)
                                .setColor(ContextCompat.getColor(app, R.color.galsabex_notification))
                                .setContentTitle(GalsabexNotifier.nz(d.get("title"), "Galsabex"))
                                .setContentText("You: " + replyText)
                                .setAutoCancel(true).setOnlyAlertOnce(true)
                                .setTimeoutAfter(5000);
                        // The same id replaces the original notification, and the confirmation
                        // dismisses itself after 5000 ms.
                        if (nm != null) nm.notify(id, b.build());
                    } else {
                        // keep the original message; prepend a failure note, dropping earlier ones
                        String original = GalsabexNotifier.nz(d.get("body"), "")
                                .replaceAll("^(Reply not sent[^\\n]*\\n)+", "");
                        Map<String, String> c = new HashMap<>(d);
                        // Earlier failure lines are already stripped, e.g. a body of two old notes
                        // plus "Hi" leaves "Hi", so repeated failures keep a single note.
                        c.put("body", "Reply not sent (code " + code + "). Try again.\n" + original);
                        c.put("quiet", "1"); // re-post without alerting again
                        GalsabexNotifier.show(app, c, id);
                    }
                }
            } catch (Throwable ignored) {
                // never crash from a notification action
            } finally {
                pr.finish();
            }
        }).start();
    }

    private static void toast(final Context ctx, final String msg) {
        // Toasts must be shown on the main looper, and this is called from the worker thread.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show());
    }

    /** POST to a Galsabex URL (form-encoded). Returns HTTP code, -1 on error, or -2 if the URL is missing. */
    private static int post(String url, String form) {
        if (url == null || url.isEmpty()) return -2;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = (form == null ? "" : form).getBytes("UTF-8");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
            return c.getResponseCode();
        } catch (Throwable t) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
