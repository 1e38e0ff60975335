/*
 * Turns a push data map into a posted notification with optional Reply and Mark as read actions,
 * and packs that map into broadcast intents the action receiver unpacks. show(ctx, d) derives an
 * id and delegates to show(ctx, d, id), which creates the channel if needed, builds the tap, reply
 * and read PendingIntents, then posts under that id. receiverIntent and fromIntent share KEYS and
 * the "hn_" prefix, so only those keys travel through an action. Request codes id*3, id*3+1 and
 * id*3+2 keep one notification's three PendingIntents apart.
 */
package com.galsabex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the actionable notification (Reply / Mark as read) from an FCM data
 * payload.
 */
final class GalsabexNotifier {

    static final String CHANNEL = "galsabex_alerts";
    /**
     * Keys outside this list, such as "quiet", are dropped when the payload passes through a
     * receiver intent.
     */
    static final String[] KEYS = {"title","body","url","kind","tag","read_url","reply_url"};

    private GalsabexNotifier() {}

    /**
     * Null and empty both yield the default, so callers never get an empty title where a fallback
     * is given.
     */
    static String nz(String v, String d) { return (v == null || v.isEmpty()) ? d : v; }

    static void ensureChannel(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                // The channel is only created when none exists under CHANNEL, so repeated calls
                // from show are cheap.
                if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                    NotificationChannel ch = new NotificationChannel(
                            CHANNEL, "Galsabex alerts", NotificationManager.IMPORTANCE_HIGH);
                    ch.setDescription("Chat, approvals and business alerts");
                    ch.enableVibration(true);
                    ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(ch);
                }
            }
        } catch (Throwable ignored) {}
    }

    static int idFor(Map<String, String> d) {
        String tag = nz(d.get("tag"), "");
        // The mask keeps the id non-negative and at most 268435455, so id*3+2 (805306367) cannot
        // overflow; one tag always maps to one id, so a later push with that tag replaces the
        // earlier notification.
        if (!tag.isEmpty()) return tag.hashCode() & 0x0FFFFFFF;
        // Untagged ids stay below 100000000; two untagged pushes in the same millisecond share an
        // id and the second replaces the first.
        return (int) (System.currentTimeMillis() % 100000000L);
    }

    /** PendingIntent-able Intent that carries the payload to the receiver. */
    static Intent receiverIntent(Context ctx, String action, int id, Map<String, String> d) {
        Intent i = new Intent(ctx, GalsabexActionReceiver.class);
        i.setAction(action);
        i.putExtra("hn_id", id);
        // Missing values are stored as empty strings, so fromIntent returns every key in KEYS.
        for (String k : KEYS) i.putExtra("hn_" + k, nz(d.get(k), ""));
        return i;
    }

    /** Rebuild the payload map from an Intent (used by the receiver). */
    static Map<String, String> fromIntent(Intent i) {
        Map<String, String> m = new HashMap<>();
        for (String k : KEYS) m.put(k, nz(i.getStringExtra("hn_" + k), ""));
        return m;
    }

    /** Post a fresh notification. */
    static void show(Context ctx, Map<String, String> d) {
        // The derived id is computed once here and reused for the notification and all its action
        // intents.
        show(ctx, d, idFor(d));
    }

    /** Post (or re-post under a fixed id, e.g. after a failed reply) a notification. */
    static void show(Context ctx, Map<String, String> d, int id) {
        Context app = ctx.getApplicationContext();
        ensureChannel(app);

        String title   = nz(d.get("title"), "Galsabex");
        String body    = nz(d.get("body"), "");
        String url     = nz(d.get("url"), "");
        String kind    = nz(d.get("kind"), "alert");
        String readUrl = nz(d.get("read_url"), "");
        String replyUrl= nz(d.get("reply_url"), "");

        // FLAG_UPDATE_CURRENT makes a re-post under the same id refresh the extras of the existing
        // PendingIntents.
        int imm = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Tap the body -> open the app with the deep-link URL.
        Intent open = new Intent(app, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("hn_url", url);
        // Because each request code is id*3 plus 0, 1 or 2, codes never clash across ids; id 5
        // uses 15, 16 and 17.
        PendingIntent openPi = PendingIntent.getActivity(app, id * 3, open, imm);

        NotificationCompat.Builder b = new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_galsabex)
                .setColor(ContextCompat.getColor(app, R.color.galsabex_notification))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openPi);
        if ("chat".equals(kind) || "ticket".equals(kind)) b.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // Set when re-posting after a failed reply so the update does not sound or vibrate again.
        if ("1".equals(d.get("quiet"))) b.setOnlyAlertOnce(true);

        // Inline Reply -> broadcast carrying the typed text
        if (!replyUrl.isEmpty()) {
            RemoteInput ri = new RemoteInput.Builder(GalsabexActionReceiver.KEY_REPLY)
                    .setLabel("Reply").build();
            Intent rr = receiverIntent(app, GalsabexActionReceiver.ACT_REPLY, id, d);
            // The reply intent must be mutable so the system can attach the typed text, and API 31+
            // requires an explicit mutability flag.
            PendingIntent rpi = PendingIntent.getBroadcast(app, id * 3 + 2, rr,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            NotificationCompat.Action replyAct = new NotificationCompat.Action.Builder(
                    0, "Reply", rpi).addRemoteInput(ri).setAllowGeneratedReplies(false).build();
            b.addAction(replyAct);
        }

        // Mark as read -> broadcast that posts to the read URL
        if (!readUrl.isEmpty()) {
            Intent r = receiverIntent(app, GalsabexActionReceiver.ACT_READ, id, d);
            PendingIntent rp = PendingIntent.getBroadcast(app, id * 3 + 1, r, imm);
            b.addAction(new NotificationCompat.Action.Builder(0, "Mark as read", rp).build());
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an existing id replaces that notification rather than adding one.
        if (nm != null) nm.notify(id, b.build());
    }
}
