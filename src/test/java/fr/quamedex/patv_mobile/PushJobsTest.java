/*
 * Drives the app's push service directly, calling onNewToken and onMessageReceived on a
 * MyFcmListenerService built by Robolectric, against the test API server from AppTestSupport with
 * a session already stored. Token handling is checked through three things: the requests the
 * server logged (type 10 subscribe, type 11 unsubscribe), the "regId" preference, and the server's
 * list of tokens for the push topic. Message handling is checked through the notifications held by
 * the shadow of NotificationManager.
 */
package fr.quamedex.patv_mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import fr.quamedex.patv_mobile.fcm.MyFcmListenerService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import stubs.server.ApiServer;

import static fr.quamedex.patv_mobile.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The push service's new token and incoming message, called as Firebase would. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private ApiServer server;
    private MyFcmListenerService service;

    @Before
    public void setUp() {
        // The stored session's token is the value the subscribe request must carry as its
        // authorization header.
        server = server();
        storeSession(server, "anne.martin@example.com");
        service = Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    @Test
    public void newTokenIsSubscribedAndStored() {
        service.onNewToken("push-token-1");
        // The subscription does not finish within onNewToken, so the test polls until the new
        // token is stored under regId before it reads the server log.
        waitUntil(() -> "push-token-1".equals(prefs().getString("regId", "")));

        ApiServer.Received subscribe = server.last(10);
        assertEquals("push-token-1", subscribe.body.optString("token"));
        assertEquals(BuildConfig.APPLICATION_ID, subscribe.body.optString("topic"));
        assertEquals(prefs().getString("fr.quamedex.patv_mobile.token", ""), subscribe.header("authorization"));
        // No token was stored before, so no unsubscribe (type 11) may be sent.
        assertNull(server.last(11));
        assertEquals("[\"push-token-1\"]", subscribers().toString());
    }

    @Test
    public void changedTokenUnsubscribesTheStoredOneFirst() {
        service.onNewToken("push-token-1");
        waitUntil(() -> "push-token-1".equals(prefs().getString("regId", "")));
        service.onNewToken("push-token-2");
        // The wait needs both conditions, because the stored token alone does not show that the
        // unsubscribe request was logged.
        waitUntil(() -> "push-token-2".equals(prefs().getString("regId", "")) && server.last(11) != null);

        // The old token is unsubscribed and the new one subscribed, which leaves only push-token-2
        // in the topic's list.
        assertEquals("push-token-1", server.last(11).body.optString("token"));
        assertEquals("push-token-2", server.last(10).body.optString("token"));
        assertEquals("[\"push-token-2\"]", subscribers().toString());
    }

    @Test
    public void messageWithAlertPostsNotificationOpeningSplash() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // The data pairs are keys and values: alert holds the JSON with the notification's title
        // and body, and payload is extra data.
        receive("alert", "{\"title\":\"Fall detected\",\"body\":\"Jeanne Martin fell\"}", "payload", "{\"id\":1}");
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Fall detected", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jeanne Martin fell", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashscreenActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        manager.cancelAll();
        // An alert that is plain text rather than JSON becomes the body, and the title falls back
        // to "Caregiver".
        receive("alert", "Battery low"); // no payload: left as an empty object
        posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Caregiver", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Battery low", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        manager.cancelAll();
        // A message without an alert key posts nothing.
        receive("payload", "{\"id\":2}");
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    /**
     * Takes alternating key and value strings; an odd count would read past the end of the array.
     */
    private void receive(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@gcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(message.build());
    }

    private JSONArray subscribers() {
        // The server's live data keeps push subscriptions under "push", keyed by topic; the topic
        // here is the application id.
        return server.data().optJSONObject("push").optJSONArray(BuildConfig.APPLICATION_ID);
    }
}
