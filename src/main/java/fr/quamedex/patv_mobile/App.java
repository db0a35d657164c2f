/*
 * Application subclass that records its own instance in a static field during onCreate and hands
 * out shared services through it: a lazily built Volley request queue and image loader, an
 * InfoManager, the deprecated-version and session-expired dialogs, and the location manager.
 * onCreate also initialises Dexter and configures Fresco. Its getters and setters keep the user
 * JSON, the user token, the app token and the FCM token in the private "PATV_Mobile_prefs" file,
 * under the same keys other classes read directly.
 */
package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.karumi.dexter.Dexter;

import fr.quamedex.patv_mobile.Custom_Views.DeprecatedDialog;
import fr.quamedex.patv_mobile.Custom_Views.SessionExpiredDialog;
import fr.quamedex.patv_mobile.http_requests.CustomHurlStack;
import fr.quamedex.patv_mobile.http_requests.LruBitmapCache;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

    public InfoManager mInfoManager;

    private DeprecatedDialog deprecatedDialog;

    private SessionExpiredDialog sessionExpiredDialog;

    /**
     * Set in onCreate and returned by getInstance.
     */
    private static App app;

    private RequestQueue mRequestQueue;

    private ImageLoader mImageLoader;

    public LruBitmapCache mLruBitmapCache;

    public LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        app = this;

        mInfoManager = new InfoManager();
        // Left null so that getRequestQueue and getImageLoader build them on first use.
        mRequestQueue = null;
        mImageLoader = null;
        mLruBitmapCache = null;

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Dexter.initialize(app);

        // Fresco decodes progressive JPEGs, resizes and rotates network images, and downsamples
        // while decoding.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setProgressiveJpegConfig(new SimpleProgressiveJpegConfig())
                .setResizeAndRotateEnabledForNetwork(true)
                .setDownsampleEnabled(true)
                .build();

        Fresco.initialize(this, config);
    }

    /**
     * Returns the instance set by onCreate; if called before onCreate has run, it builds a new App
     * with its constructor instead.
     */
    public static synchronized App getInstance() {
        if(app == null) {
            app = new App();
        }
        return app;
    }

    public InfoManager getInfoManager() {
        if (mInfoManager == null) {
            mInfoManager = new InfoManager();
        }
        return mInfoManager;
    }

    public RequestQueue getRequestQueue()
    {
        if (mRequestQueue == null) {
            // Every request runs through CustomHurlStack with its UrlRewriter, so traffic from
            // addToRequestQueue and from the image loader shares that stack.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new CustomHurlStack(new CustomHurlStack.UrlRewriter()));
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader()
    {
        // Called first so that mRequestQueue is non-null when it is handed to the ImageLoader.
        getRequestQueue();
        if (mImageLoader == null) {
            mLruBitmapCache = new LruBitmapCache(this);
            mImageLoader = new ImageLoader(mRequestQueue, mLruBitmapCache);
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request)
    {
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag)
    {
        // Does nothing before the first request, since the queue is only created on first use.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public boolean isTelephonyEnabled()
    {
        TelephonyManager tm =  (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True only when a SIM is in the READY state; with no telephony service it returns false.
        return tm != null && tm.getSimState()== TelephonyManager.SIM_STATE_READY;
    }

    public DeprecatedDialog getDeprecatedDialog() {

        if(deprecatedDialog == null) {
            deprecatedDialog = DeprecatedDialog.getInstance();
        }
        return deprecatedDialog;
    }

    public SessionExpiredDialog getSessionExpiredDialog() {

        if(sessionExpiredDialog == null) {
            sessionExpiredDialog = SessionExpiredDialog.getInstance();
        }
        return sessionExpiredDialog;
    }

    public void showDeprecatedPopup(Activity activity) {
        getDeprecatedDialog().show(activity);
    }

    public void showSessionExpiredPopup(Activity activity) {
        // Hides whatever InfoManager is showing before the session-expired dialog appears.
        mInfoManager.hide();

        getSessionExpiredDialog().show(activity);
    }

    /**
     * Returns an empty JSONObject, never null, when nothing is stored or the stored text does not
     * parse.
     */
    public JSONObject getUserJSON() {
        String userString = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.user", "");
        JSONObject user;
        try {
            user = new JSONObject(userString);
        } catch (JSONException e) {
            user = new JSONObject();
        }
        return user;
    }

    public void setUserJSON(JSONObject user) {
        // Every setter here uses commit, which writes synchronously, so the value is on disk when
        // the call returns.
        SharedPreferences.Editor editor = getInstance().getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).edit();
        editor.putString("fr.quamedex.patv_mobile.user", user.toString());
        editor.commit();
    }

    public String getUserToken() {
        return getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", "");
    }

    public void setUserToken(String token) {
        SharedPreferences.Editor editor = getInstance().getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).edit();
        editor.putString("fr.quamedex.patv_mobile.token", token);
        editor.commit();
    }

    public String getAppToken() {
        return getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("appToken", "");
    }

    public void setAppToken(String token) {
        SharedPreferences.Editor editor = getInstance().getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).edit();
        editor.putString("appToken", token);
        editor.commit();
    }

    public String getFcmToken() {
        return getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("regId", "");
    }

    public void setFcmToken(String token) {
        SharedPreferences.Editor editor = getInstance().getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).edit();
        editor.putString("regId", token);
        editor.commit();
    }

}
