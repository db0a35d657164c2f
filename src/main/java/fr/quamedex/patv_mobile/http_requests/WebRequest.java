/*
 * Volley JSON request whose method, URL, default headers and default body are all looked up from
 * WebConstants by an integer request type. The constructors differ in the context they pass to
 * WebConstants, in their listeners and in their tag. Callers may merge extra headers with
 * addHeaders and replace the body with addParams before queueing, and getHeaders and getBody then
 * hand these to Volley. parseNetworkResponse accepts either a JSON object or a JSON array, so a
 * successful listener always receives a JSONObject.
 */
package fr.quamedex.patv_mobile.http_requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.quamedex.patv_mobile.App;
import fr.quamedex.patv_mobile.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequest extends JsonObjectRequest {
    int mType;
    BaseActivity mActivity;
    /**
     * addHeaders calls putAll on this map, so the map returned by getDefaultHeaders must be
     * mutable.
     */
    Map<String, String> mHeaders;
    JSONObject mParams;

    public WebRequest(BaseActivity activity, int type) {
        this(activity, type, WebConstants.getDefaultListener(activity));
        setTag("default");
    }

    public WebRequest(BaseActivity activity, int type, Response.Listener<JSONObject> responseListener) {
        // The JSON body given to the superclass is null; the body actually sent comes from the
        // getBody override.
        super(WebConstants.getMethod(type), WebConstants.getUrl(activity, type), null, responseListener,
                WebConstants.getDefaultErrorListener(activity));
        mActivity = activity;
        mType = type;
        mHeaders = WebConstants.getDefaultHeaders(mType, mActivity);
        mParams = WebConstants.getDefaultParams(mType);

        // Responses are not stored in Volley's cache, so every queued request goes to the network.
        setShouldCache(false);
        setTag("default");
    }

    public WebRequest(BaseActivity activity, int type, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(WebConstants.getMethod(type), WebConstants.getUrl(activity, type), null, responseListener, errorListener);
        mActivity = activity;
        mType = type;
        mHeaders = WebConstants.getDefaultHeaders(mType, mActivity);
        mParams = WebConstants.getDefaultParams(mType);

        setShouldCache(false);
        setTag("default");
    }

    public WebRequest(App app, int type, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // There is no activity, so the URL and headers come from the App and its base context.
        super(WebConstants.getMethod(type), WebConstants.getUrl(app.getBaseContext(), type), null, responseListener, errorListener);
        mActivity = null;
        mType = type;
        mHeaders = WebConstants.getDefaultHeaders(mType, app);
        mParams = WebConstants.getDefaultParams(mType);

        setShouldCache(false);
        // The "gcmToken" tag separates these token requests from the "default" ones, for example
        // when cancelling requests by tag.
        setTag("gcmToken");
    }

    public WebRequest(int type, String url, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(WebConstants.getMethod(type), url, null, responseListener, errorListener);
        mActivity = null;
        mType = type;
        // No context is available on this path, so null is passed to getDefaultHeaders.
        mHeaders = WebConstants.getDefaultHeaders(mType, null);
        mParams = WebConstants.getDefaultParams(mType);

        setShouldCache(false);
        setTag("default");
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public byte[] getBody() {
        try {
            // The body is the JSON text of mParams in UTF-8, for example
            // {"token":"abc","topic":"t"}. UTF-8 is a charset every JVM must support.
            return mParams.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    public void addHeaders(Map<String, String> headers) {
        // Headers passed in replace defaults that have the same name.
        mHeaders.putAll(headers);
    }

    public void addParams(JSONObject params) {
        // The defaults from getDefaultParams are replaced entirely, not merged.
        mParams = params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to ISO-8859-1 when the response declares no charset.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // not a JSON object: wrap a JSON array response under "values"
            try {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                JSONObject result = new JSONObject();
                // Example: a body of [1,2] becomes {"values":[1,2]}.
                JSONArray array = new JSONArray(jsonString);
                result.put("values", array);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e1) {
                return Response.error(new ParseError(e1));
            } catch (JSONException e1) {
                // A body that is neither a JSON object nor a JSON array reaches the error listener
                // as a ParseError.
                return Response.error(new ParseError(e1));
            }
        }
    }
}
