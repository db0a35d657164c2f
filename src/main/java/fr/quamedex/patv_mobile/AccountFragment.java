/*
 * Shows the signed-in user's name and avatar, read from the JSON user record in the
 * "PATV_Mobile_prefs" preferences, plus a link that opens the privacy page. onCreateView binds the
 * views. onActivityCreated loads the user, wires the link and, when Google Play services are
 * available, passes the current Firebase instance token to MyFcmListenerService.checkNewToken.
 * onResume then fills the views. The lifecycle order matters: the views must exist before
 * onActivityCreated touches privacyTextView, and mUser must be loaded before onResume reads it.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.fcm.MyFcmListenerService;
import fr.quamedex.patv_mobile.http_requests.WebConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment {

    private MainActivity mActivity;
    /**
     * Static, so every instance shares these two views, and each onCreateView call replaces them
     * with the latest inflated ones.
     */
    private static TextView mTextView;
    private static CircularImageView mImageView;
    /**
     * Stays null when no user is stored or the stored text does not parse as JSON, and then
     * onResume leaves both views untouched.
     */
    private JSONObject mUser = null;
    private TextView privacyTextView;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, and with it mUser, across configuration changes; its views
        // are still rebuilt through onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        this.mActivity = (MainActivity)getActivity();

        SharedPreferences prefs = mActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        try {
            mUser = new JSONObject(prefs.getString("fr.quamedex.patv_mobile.user", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse(WebConstants.getPrivacyUrl(mActivity));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // Starts the intent only when some installed app can handle the URL; with no such
                // app the click does nothing.
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        // The token lookup runs only when Play services report success; otherwise
        // checkPlayServices may show its resolution dialog instead.
        if(checkPlayServices()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            MyFcmListenerService.checkNewToken(instanceIdResult.getToken(), mActivity);
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.account_fragment, container, false);

        mTextView = v.findViewById(R.id.username);
        mImageView = v.findViewById(R.id.imageView);
        privacyTextView = v.findViewById(R.id.privacyTextView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mUser != null){
            String avatarId;
            // Tries "id" and then "caredId", so user records of either shape yield an avatar id;
            // with neither key the bundled default avatar is shown.
            try {
                avatarId = mUser.getString("id");
            } catch (JSONException e) {
                try {
                    avatarId = mUser.getString("caredId");
                } catch (JSONException e1 ) {
                    avatarId = "";
                }
            }

            if (avatarId.isEmpty()) {
                mImageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.avatar_default));
            } else {
                ImageLoader loader = App.getInstance().getImageLoader();
                String url = WebConstants.getAvatarUrl(mActivity, avatarId);
                // The default avatar serves both as the placeholder while the image loads and as
                // the image shown on error.
                loader.get(url, ImageLoader.getImageListener(mImageView, R.drawable.avatar_default, R.drawable.avatar_default));
            }
        }

        if (mUser != null) {
            try {
                // Both name fields are required; if either is missing, the label keeps whatever
                // text it already had.
                mTextView.setText(mUser.getString("first_name") + " " + mUser.getString("last_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other code returns false, and a
     * user-resolvable one also opens the platform's error dialog with
     * PLAY_SERVICES_RESOLUTION_REQUEST as its request code.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(mActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
}
