/*
 * Handles Firebase Cloud Messaging callbacks. On a new registration token it asks the backend to
 * subscribe that token to a fixed topic, and it first unsubscribes the previously stored token
 * when that token differs. On an incoming data message that has an alert it builds and posts a
 * system notification. The stored token lives under "regId" in the "PATV_Mobile_prefs" preferences
 * and is written by storeRegistrationId, which here runs only after a successful subscribe
 * response. Backend requests are built through WebConstants, carry the session token from the same
 * preferences as Authorization, and go onto the App request queue, so their results arrive
 * asynchronously.
 */
package fr.quamedex.patv_mobile.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.quamedex.patv_mobile.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.SplashscreenActivity;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    public static final String REG_ID = "fr.quamedex.patv_mobile.regId";

    private Context mContext;

    @Override public void onCreate() {
        super.onCreate();
        // onNewToken and sendNotification both read mContext, so they rely on onCreate having run
        // first.
        mContext = this;
    }

    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        checkNewToken(token, mContext);
    }

    /**
     * Traced cases: stored "A" and new "B" unsubscribes A and then subscribes B. Stored "" and new
     * "B" only subscribes. Stored "B" and new "B" subscribes B again. A null token sends only the
     * unsubscribe request, even when nothing is stored.
     */
    public static void checkNewToken(String token, Context context) {
        // The stored value defaults to "" and is never null, so equals and isEmpty below cannot
        // throw.
        String regId = getInternalRegistrationId();

        // delete topic subscription if the registration token shall be changed
        if (token == null || (!regId.equals(token) && !regId.isEmpty())) {
            // unsubscribe from topic
            WebRequest request = WebConstants.createWebRequest(App.getInstance(),
                    11,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    });

            Map<String, String> headers = new HashMap<>();
            // The value is the session token saved under fr.quamedex.patv_mobile.token, or "" when
            // none is stored.
            headers.put("Authorization", context.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
            request.addHeaders(headers);

            JSONObject params = new JSONObject();
            try {
                // This reads the same "regId" key as getInternalRegistrationId, so it sends the
                // old token that is being replaced.
                params.put("token", context.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("regId", ""));
                params.put("topic", "fr.quamedex.patv_presenceverte");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.addParams(params);
            // Both listeners are empty, so the result of the unsubscribe is ignored and the stored
            // id is left unchanged here.
            App.getInstance().addToRequestQueue(request);
        }

        // skip method if token is null
        if (token == null) {
            return;
        }

        // subscribe to topic
        WebRequest request = WebConstants.createWebRequest(App.getInstance(),
                10,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The id is saved only on success. After a failed subscribe the old id
                        // stays stored, so a later call with this token unsubscribes the old one
                        // again and retries.
                        storeRegistrationId(token);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", context.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("topic", "fr.quamedex.patv_presenceverte");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);
    }

    public static void storeRegistrationId(String regId) {
        SharedPreferences prefs = App.getInstance().getSharedPreferences(
                "PATV_Mobile_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regId", regId);
        editor.apply();
    }

    public static String getInternalRegistrationId() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences(
                "PATV_Mobile_prefs", Context.MODE_PRIVATE);
        return prefs.getString("regId", "");
    }

    /**
     * Called when message is received.
     *
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        Map<String, String> data = message.getData();

        // The raw data map is logged in full at error level before any parsing.
        Log.e("data:", data.toString());

        JSONObject payload = new JSONObject();
        try {
            payload = new JSONObject(data.get("payload"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // Only messages that carry an "alert" entry produce a notification; all others end after
        // logging.
        String alert = data.get("alert");
        if (alert != null) {
            sendNotification(data);
        }
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    public void sendNotification(Map<String, String> data) {
        // The alert is parsed as a JSON object when possible, otherwise it is used as plain text;
        // only the title and body finally reach the notification.
        String message = "";
        JSONArray titleLocArgs = new JSONArray();
        JSONArray locArgs = new JSONArray();
        String titleLocKey = "";
        String locKey = "";
        String launchImage = "";
        String title = "";

        try {
            // optString returns "" for missing keys, so a JSON alert without "body" leaves the
            // message empty and no notification is shown.
            JSONObject alertObject = new JSONObject(data.get("alert"));
            title = alertObject.optString("title");
            message = alertObject.optString("body");
            titleLocKey = alertObject.optString("title-loc-key");
            titleLocArgs = alertObject.optJSONArray("title-loc-args");
            locKey = alertObject.optString("loc-key");
            locArgs = alertObject.optJSONArray("loc-args");
            launchImage = alertObject.optString("launch-image");
        } catch (Exception e) {
            // This branch runs when the alert is not a JSON object: an alert of "Hello" gives the
            // app name as title and "Hello" as the text.
            try {
                if (!data.isEmpty()) {
                    title = getResources().getString(R.string.app_name);
                    message = data.get("alert");
                }
            } catch (Exception e1) {
                return;
            }
        }

        // don't display notification if message is empty
        if (message.isEmpty()) {
            return;
        }

        // set default title if empty
        if (title.isEmpty()) {
            title = getResources().getString(R.string.app_name);
        }

        NotificationManager notMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notMgr != null) {
            // From API 26 a notification needs an existing channel. Creating a channel with an id
            // that already exists does not reset its importance or lights, so repeating this on
            // every message keeps the user's settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "app_notification_channel_id";
                CharSequence name = App.getInstance().getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(ContextCompat.getColor(App.getInstance(), R.color.primary));
                notMgr.createNotificationChannel(mChannel);
            }

            // This must match the channel id created above; versions before API 26 ignore it.
            String channelId = "app_notification_channel_id";
            NotificationCompat.Builder notBuilder = new NotificationCompat
                    .Builder(this, channelId)
                    .setSmallIcon(R.drawable.talk)
                    .setColor(ContextCompat.getColor(mContext, R.color.whiteclicked))
                    .setContentTitle(title)
                    .setContentText(message);

            Intent notificationIntent = new Intent(this, SplashscreenActivity.class);
            // Tapping the notification opens the splash screen in a fresh task, clearing any
            // activities already on the stack.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT every notification shares one
            // PendingIntent, which is updated each time.
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notBuilder.setContentIntent(intent);

            notBuilder.setLights(ContextCompat.getColor(this, R.color.primary), 1000, 5000);
            notBuilder.setTicker(message);
            notBuilder.setAutoCancel(true);
            notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            // Use the current time in seconds as notification id
            long milli = new Date().getTime();
            // The id is the current time in seconds, so two messages within the same second share
            // an id and the later one replaces the earlier. The modulo keeps the id within int
            // range once the seconds count passes Integer.MAX_VALUE.
            int notId = (int)((milli / 1000 < Integer.MAX_VALUE) ? milli / 1000 : (milli / 1000) % Integer.MAX_VALUE);

            notBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            // The priority governs heads-up display before API 26; from API 26 the channel's
            // importance is used instead.
            notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notMgr.notify(notId, notBuilder.build());
        }

    }
}
