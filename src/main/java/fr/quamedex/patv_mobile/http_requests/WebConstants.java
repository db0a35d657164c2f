package fr.quamedex.patv_mobile.http_requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.App;
import fr.quamedex.patv_mobile.BaseActivity;
import fr.quamedex.patv_mobile.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * URLs, methods, headers and params of every request type, and the factories that build the
 * requests.
 */
public class WebConstants {

    public static WebRequest createWebRequest(BaseActivity activity, int type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return new WebRequest(activity, type, listener, errorListener);
    }

    public static WebRequest createWebRequest(App app, int type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return new WebRequest(app, type, listener, errorListener);
    }

    public static WebRequest createWebRequest(int type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return new WebRequest(type, getUrl(App.getInstance(), type), listener, errorListener);
    }

    public static MultipartRequest createMultiPartRequest(BaseActivity activity, int type, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        return new MultipartRequest(activity, type, listener, errorListener);
    }

    /**
     * Every type is a POST: all params travel in the body.
     */
    public static int getMethod(int type) {
        return Request.Method.POST;
    }

    /**
     * Server base URL, without a trailing slash.
     */
    public static String getDomain() {
        return App.getInstance().getString(R.string.serverUrl);
    }

    public static String getUrl(Context context, int type) {
        return getDomain() + getPath(type);
    }

    private static String getPath(int type) {
        switch (type) {
            case 1:
                return "/oauth/token";
            case 2:
                return "/api/me";
            case 3:
                return "/api/caregiver/cared";
            case 4:
                return "/api/cared/caregivers";
            case 5:
                return "/api/cared/notifications";
            case 8:
                return "/api/notifications";
            case 10:
                return "/api/push/subscribe";
            case 11:
                return "/api/push/unsubscribe";
            case 13:
                return "/api/cared/photos/upload";
            case 14:
                return "/api/cared/audio/upload";
            case 15:
                return "/api/cared/devices";
            case 16:
                return "/api/cared/text";
            case 17:
                return "/api/cared/photos";
            case 18:
                return "/api/cared/photos/delete";
            case 19:
                return "/api/cared/audio";
            case 20:
                return "/api/cared/audio/delete";
            case 21:
                return "/api/cared/photos/annotation";
            case 22:
                return "/api/devices/locations";
            case 23:
                return "/api/devices/locate";
            case 24:
                return "/api/password/forgot";
            case 25:
                return "/api/devices/sms";
            default:
                return "";
        }
    }

    /**
     * A new map each time, so callers can add to it. Authorization is the stored user token ("" if
     * none); callers that need another one replace it.
     */
    public static Map<String, String> getDefaultHeaders(int type, Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        return headers;
    }

    public static JSONObject getDefaultParams(int type) {
        return new JSONObject();
    }

    public static Response.Listener<JSONObject> getDefaultListener(BaseActivity activity) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
    }

    /**
     * On HTTP 401 the session is over: shows the session-expired popup.
     */
    public static Response.ErrorListener getDefaultErrorListener(final BaseActivity activity) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    App.getInstance().showSessionExpiredPopup(activity);
                }
            }
        };
    }

    public static String getAvatarUrl(Context context, String id) {
        return getDomain() + "/avatars/" + id;
    }

    public static String getPrivacyUrl(Context context) {
        return getDomain() + "/privacy";
    }
}
