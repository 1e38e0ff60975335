/*
 * Checks the app's Firebase messaging service and the notification actions it builds. A local HTTP
 * server records each request as method, path, content type and body, and replies with the status
 * held in answer. start() finds the service class that the manifest registers for MESSAGING_EVENT
 * and creates it through Robolectric. push hands that service a data message and returns the
 * newest posted notification. Action intents are fired as a user's tap would fire them, and the
 * network work they start is awaited with Host.waitFor.
 */
package com.galsabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushTest extends Host {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private HttpServer server;
    /**
     * The server's handler thread appends while the test thread reads, hence a copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * volatile so a status set by the test is seen by the server thread; each test gets a new
     * instance, so it starts at 200.
     */
    private volatile int answer = 200;
    private FirebaseMessagingService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            // A length of -1 sends no response body, so only the status reaches the app.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        // The messaging service that the manifest declares for Firebase's MESSAGING_EVENT.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        // Exactly one such service must be declared. Its class is loaded by name, so the test
        // exercises whatever class the manifest names.
        assertEquals(1, services.size());
        Class<?> declared = Class.forName(services.get(0).serviceInfo.name);
        service = (FirebaseMessagingService) Robolectric.buildService(declared.asSubclass(FirebaseMessagingService.class)).create().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private Notification push(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage.Builder("portal@fcm").setData(data).build());
        List<Notification> all = notifications.getAllNotifications();
        // Returns null when nothing is posted; otherwise the last entry in the manager's list.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private Notification actionable() {
        // hn_actions "1" with a url, a read_url and a reply_url on the local server is the full
        // actionable case.
        return push(Map.of("hn_actions", "1", "title", "Ticket 12", "body", "Can you check?", "tag", "ticket-12",
                "url", "https://portal.example/tickets/12", "read_url", url("/read/12"), "reply_url", url("/reply/12")));
    }

    private void reply(Notification n, String text) throws Exception {
        Notification.Action action = n.actions[0];
        assertEquals("Reply", action.title.toString());
        Bundle typed = new Bundle();
        typed.putCharSequence(GalsabexActionReceiver.KEY_REPLY, text);
        Intent fillIn = new Intent();
        // Puts the typed text under KEY_REPLY as the system does after an inline reply; the
        // action's PendingIntent is then sent with that fill-in.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, typed);
        action.actionIntent.send(context, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void actionablePushShowsTheNotification() {
        Notification n = actionable();
        assertEquals(GalsabexNotifier.CHANNEL, n.getChannelId());
        assertEquals("Ticket 12", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Can you check?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, n.actions.length);
        assertEquals(GalsabexActionReceiver.KEY_REPLY, n.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals("Mark as read", n.actions[1].title.toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://portal.example/tickets/12", open.getStringExtra("hn_url"));

        // The same tag again replaces the earlier notification, so the count stays 1.
        actionable();
        assertEquals(1, notifications.size());

        // A different tag with no url, read_url or reply_url posts a second notification that has
        // no actions.
        Notification plain = push(Map.of("hn_actions", "1", "title", "FYI", "tag", "fyi"));
        assertNull(plain.actions);
        assertEquals(2, notifications.size());
    }

    @Test
    public void otherMessagesGoToTheCapacitorPlugin() {
        // A message without hn_actions posts nothing itself and reaches the plugin, which keeps it
        // as lastMessage.
        PushNotificationsPlugin.staticBridge = null;
        RemoteMessage message = new RemoteMessage.Builder("portal@fcm").setData(Map.of("title", "Hello")).build();
        service.onMessageReceived(message);
        assertEquals(0, notifications.size());
        assertSame(message, PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void markAsReadPostsAndCancelsOrSaysWhy() throws Exception {
        Notification n = actionable();
        n.actions[1].actionIntent.send();
        // Waits until the read POST has arrived and the notification is cancelled; the recorded
        // body is empty.
        waitFor(received.toString(), () -> notifications.size() == 0);
        assertEquals("POST /read/12 application/x-www-form-urlencoded ", received.get(0));

        // With a 500 answer, the notification stays and a toast names the code.
        answer = 500;
        n = actionable();
        n.actions[1].actionIntent.send();
        waitFor(received.toString(), () -> "Could not mark as read (code 500).".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, notifications.size());
    }

    @Test
    public void replyPostsTheTextAndConfirmsOrKeepsTheMessage() throws Exception {
        // The id the test expects for the tag: its hash masked with 0x0FFFFFFF, which clears the
        // top four bits so the id is never negative.
        int id = "ticket-12".hashCode() & 0x0FFFFFFF;
        reply(actionable(), "On it & done");
        waitFor(received.toString(), () -> text(id).startsWith("You: "));
        // Form encoding turns each space into + and the & into %26.
        assertEquals("POST /reply/12 application/x-www-form-urlencoded message=On+it+%26+done", received.get(0));
        assertEquals("You: On it & done", text(id));

        answer = 503;
        reply(actionable(), "Later");
        // A failed reply rewrites the notification's text in place. Replying again from the
        // updated notification fails again, giving a third request and text that is the failure
        // line, a newline, then the original body.
        waitFor(received.toString(), () -> text(id).startsWith("Reply not sent"));
        reply(notifications.getNotification(id), "Later");
        waitFor(received.toString(), () -> received.size() == 3);
        waitFor(received.toString(), () -> text(id).equals("Reply not sent (code 503). Try again.\nCan you check?"));
        assertEquals(1, notifications.size());
        // Still one notification, with FLAG_ONLY_ALERT_ONCE set, so the in-place updates do not
        // alert again.
        assertTrue((notifications.getNotification(id).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);

        // A reply of only spaces sends nothing: after 200 ms there are still three requests and
        // the notification remains.
        reply(notifications.getNotification(id), "   ");
        Thread.sleep(200);
        assertEquals(3, received.size());
        assertNotNull(notifications.getNotification(id));
    }
}
