/*
 * Previews a photo read from the app-private file "temp" and lets the user send it or dismiss it.
 * onCreate decodes the file into mBitmap and reads the idAide extra. A click on the send layout
 * posts that bitmap as a multipart JPEG upload with cared_id and the stored token, and success
 * shows a confirmation popup that closes the screen. The delete layout just closes the screen.
 */
package fr.quamedex.patv_mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.http_requests.MultipartRequest;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends BaseActivity {
    /**
     * Decoded once in onCreate and uploaded unchanged; it is null when the file is missing or
     * cannot be decoded.
     */
    private Bitmap mBitmap;

    private ImageView mPhotoView;
    private LinearLayout mSendLayout;
    private LinearLayout mDeleteLayout;

    /**
     * Cared id sent with the photo; after onCreate it is never null, since an absent extra becomes
     * an empty string.
     */
    private String idAide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);

        mSendLayout = (LinearLayout) findViewById(R.id.sendLayout);
        mDeleteLayout = (LinearLayout) findViewById(R.id.deleteLayout);

        mSendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhotoFile();
            }
        });

        mDeleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePhotoFile();
            }
        });

        // Get and show photo
        mPhotoView = (ImageView) findViewById(R.id.photo);

        mBitmap = null;
        // openFileInput reads from the app's private files directory. A missing file throws
        // FileNotFoundException, which is an IOException, so the photo view stays blank.
        try {
            FileInputStream is = openFileInput("temp");
            mBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mBitmap != null) {
            mPhotoView.setImageBitmap(mBitmap);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            idAide = getIntent().getExtras().getString("idAide");
        }

        if (idAide == null) {
            idAide = "";
        }
    }

    /**
     * Shows progress and queues a multipart upload. Unlike the JSON sends, the success listener
     * receives the raw NetworkResponse and does not read its body.
     */
    private void sendPhotoFile() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.sending));

        // Manage send to webservice
        Response.Listener<NetworkResponse> responseListener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.photoSent), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        };

        MultipartRequest mr = WebConstants.createMultiPartRequest(mThisActivity, 13, responseListener, errorListener);

        Map<String, String> header = new HashMap<String, String>();
        // The stored token goes into the Authorization header, as in the notification sends.
        header.put("Authorization", getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));

        mr.addHeaders(header);

        mr.setFile("photo", mBitmap, "image/jpeg");

        JSONObject jobj = new JSONObject();

        try {
            // cared_id is the only form field sent along with the photo.
            jobj.put("cared_id", idAide);
        } catch (JSONException e) {
        }

        mr.addParams(jobj);

        App.getInstance().addToRequestQueue(mr);
    }

    /**
     * Dismisses the preview without uploading.
     */
    private void deletePhotoFile() {
        finish();
    }
}
