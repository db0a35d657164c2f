/*
 * Lists the audio messages of the cared person taken from `CaredDashboardActivity.mAide`, opens
 * `AudioActivity` to record a new one, and deletes an entry after a long press and confirmation.
 * Each `onResume` either fetches the list with request 19 and shows the record button, or, when
 * `isLunaCompatible` is false, shows an explanation and hides the button. A successful deletion
 * with request 20 fetches the list again. Both requests send the stored token and `cared_id`, and
 * the response JSON is passed to `AudioListAdapter`.
 */
package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioListActivity extends BaseActivity {


    /**
     * Static fields, refilled from `CaredDashboardActivity.mAide` in each `onCreate`; a key
     * missing from that JSON leaves the previous value in place.
     */
    public static String labelAide;
    public static String idAide;
    public static JSONObject mAide;
    private RecyclerView mListView;
    /**
     * Empty until the first list response, then replaced by each new response.
     */
    private JSONObject audioJson;
    private LinearLayout holder;
    private ImageView holderPicto;
    private TextView holderTextView;

    private AudioListAdapter mListAdapter;
    /**
     * Comes from the launch intent, or from the saved state after a recreation; it defaults to
     * false.
     */
    private boolean isLunaCompatible;

    private RelativeLayout mButtonLayout;
    public Context mContext;

    /**
     * Request code for `AudioActivity`; when that activity returns, `onResume` runs again and
     * refreshes the list.
     */
    private static final int AUDIO_ID = 345;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list);

        mContext = this;

        audioJson = new JSONObject();

        holder = (LinearLayout) this.findViewById(R.id.holder);
        holderPicto = (ImageView) this.findViewById(R.id.holder_imageView);
        holderTextView = (TextView)this.findViewById(R.id.holder_textView);

        Drawable drawable = holderPicto.getDrawable();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.holder_light_gray), PorterDuff.Mode.SRC_ATOP);

        mListView = (RecyclerView) this.findViewById(R.id.list);
        final RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        mListView.setLayoutManager(lm);

        mListAdapter = new AudioListAdapter(this, audioJson, mListView);
        mListView.setAdapter(mListAdapter);
        // Section header items, with adapter view type 1, return before `super`, so they get zero
        // offsets and no divider space.
        mListView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) mListView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // No divider for section header items
                if (mListAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) == 1) {
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);
            }
        });

        mAide = CaredDashboardActivity.mAide;

        if(mAide!=null) {
            try {
                // `getString` throws when the key is absent, so "id" is tried first and "caredId"
                // is used as the fallback.
                idAide = mAide.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    idAide = mAide.getString("caredId");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                // The full name is built from first_name and last_name; if either is missing,
                // caredLabel is used instead.
                labelAide = mAide.getString("first_name") + " " + mAide.getString("last_name");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    labelAide = mAide.getString("caredLabel");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // On first creation the flag is read from the intent; on recreation it is read from the
        // bundle written by `onSaveInstanceState`.
        if(savedInstanceState==null){
            if (getIntent() != null && getIntent().getExtras() != null) {
                isLunaCompatible = getIntent().getBooleanExtra("isLunaCompatible", false);
            }

        }else{
            isLunaCompatible = savedInstanceState.getBoolean("isLunaCompatible", false);
        }

        mButtonLayout = (RelativeLayout) this.findViewById(R.id.bottomButtonLayout);
        mButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices without a microphone get an explanation dialog instead of the recording
                // screen.
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){
                    Intent intent = new Intent (mContext, AudioActivity.class);
                    startActivityForResult(intent, AUDIO_ID);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }else{
                    showNoMicroDialog();
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isLunaCompatible", isLunaCompatible);
    }

    private void showNoMicroDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        alertDialogBuilder.setMessage(getString(R.string.noMicroMessage));

        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

        // Not cancelable, so only the OK button, which has a null listener, closes the dialog.
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.show();
        // The dialog buttons exist only after `show()`, which is why the color is set here.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first display and after each return from recording, so the list is fetched
        // again every time.
        if(isLunaCompatible){
            getCaredUserAudioMessageList();
            mButtonLayout.setVisibility(View.VISIBLE);
        }else{
            holderTextView.setText(getString(R.string.lunaNotCompatibleWithAudioMessages, AudioListActivity.labelAide));
            mButtonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any message the adapter is playing when the screen is left.
        if(mListAdapter!=null)
            mListAdapter.stopPlaying();
    }

    /**
     * The "no message" text replaces whatever the holder showed before, including the
     * incompatibility text.
     */
    public void showHolderView(Boolean isVisible){
        if(isVisible){
            holder.setVisibility(View.VISIBLE);
            holderTextView.setText(R.string.noAudioMessageToPlay);
        }else{
            holder.setVisibility(View.GONE);
        }
    }

    public void onItemClick(JSONObject json){
    }

    public void onItemLongClick(JSONObject json) {
        showAudioMessageDeletionPopup(json);
    }


    private void showAudioMessageDeletionPopup(final JSONObject audioJson){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);

        alertDialogBuilder.setTitle(getString(R.string.deleteTheAudioMessage));
        alertDialogBuilder.setMessage(getString(R.string.areYouSureYouWantToDeleteTheAudioMessage));

        alertDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int yes) {
                deleteCaredUserAudioMessage(audioJson);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.show();
        // The destructive Delete button is shown in red, and Cancel in the primary color.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity,
                R.color.primary_red));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity,
                R.color.primary));
    }

    /**
     * Request 20 sends `cared_id` and the entry's "name" as fileName, using "" when "name" is
     * missing. On success the list is fetched again, which brings up its own progress indicator.
     */
    private void deleteCaredUserAudioMessage(JSONObject json){
        mThisActivity.getApp().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(this, 20, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                getCaredUserAudioMessageList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<String, String>();
        String token = getSharedPreferences("PATV_Mobile_prefs", Activity.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", "");
        headers.put("Authorization", token);
        request.addHeaders(headers);

        JSONObject jsonRequest = new JSONObject();
        try{
            jsonRequest.put("cared_id", idAide);
            jsonRequest.put("fileName", json.optString("name"));
        }catch (JSONException e){

        }

        request.addParams(jsonRequest);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Request 19: the response becomes the new `audioJson`, goes to the adapter, and the progress
     * indicator is hidden. On error a popup is shown and the current list stays as it was.
     */
    private void getCaredUserAudioMessageList(){
        mThisActivity.getApp().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(this, 19, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                audioJson = response;
                mListAdapter.updateData(audioJson);
                mThisActivity.getApp().mInfoManager.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<String, String>();
        String token = getSharedPreferences("PATV_Mobile_prefs", Activity.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", "");
        headers.put("Authorization", token);
        request.addHeaders(headers);

        JSONObject json = new JSONObject();
        try{
            json.put("cared_id", idAide);
        }catch (JSONException e){

        }

        request.addParams(json);
        App.getInstance().addToRequestQueue(request);
    }


}
