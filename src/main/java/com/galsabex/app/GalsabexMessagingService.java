package com.galsabex.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM entry point. Extends the stock Capacitor service and only takes over a
 * message when it is marked as an Actions-enabled push (data "hn_actions" = "1").
 * Everything else, and any failure while showing the notification, falls back
 * to Capacitor.
 */
public class GalsabexMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        // Only the exact string "1" opts in. A null map or any other value goes to Capacitor.
        if (d != null && "1".equals(d.get("hn_actions"))) {
            try {
                GalsabexNotifier.show(getApplicationContext(), d);
                return; // handled; don't let Capacitor post a duplicate
            } catch (Throwable t) {
                // fall through to the safe default
            }
        }
        // This is also reached when show() throws, so Capacitor still displays the message.
        super.onMessageReceived(message);
    }
}
