/*
 * Lets the user choose who a follow-up notification is addressed to: either a caregiver of the
 * cared person held in CaredDashboardActivity.mAide, or a typed name. onCreate copies that
 * person's id and label into static fields. onResume lists the caregivers already cached in mAide,
 * then asks the server for a fresh list and writes the answer both into mAide and into the list.
 * Picking an entry starts NotificationActivity for a result, and when it returns RESULT_OK this
 * activity passes RESULT_OK to its own caller and closes.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;

import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddresseeActivity extends BaseActivity {

    /**
     * Backing list of mListAdapter; it is cleared and refilled in place and never replaced, so the
     * adapter always sees the same object.
     */
    private ArrayList<JSONObject> caregiverSet;

    /**
     * Static, so these outlive the activity and keep the values set by the latest onCreate that
     * found a non-null mAide.
     */
    public static JSONObject mAide;
    public static String idAide;
    public static String labelAide;

    public static Context mContext;

    private ListView mListView;
    private CaregiverSetAdapter mListAdapter;

    /**
     * Request code that onActivityResult matches to recognise the answer from
     * NotificationActivity.
     */
    private static final int NOTIFICATION_ACTIVITY = 291;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addressee);
        mContext = this;

        caregiverSet = new ArrayList<>();
        mListView = (ListView) findViewById(R.id.listView);
        mListAdapter = new CaregiverSetAdapter(this, caregiverSet);
        mListView.setAdapter(mListAdapter);

        // The same JSONObject the dashboard holds, so the caregiverSet written into it in onResume
        // is also visible through CaredDashboardActivity.mAide.
        mAide = CaredDashboardActivity.mAide;

        if (mAide != null) {
            try {
                // The id comes from "id", falling back to "caredId"; the label comes from the
                // first and last name, falling back to "caredLabel". When both keys are missing,
                // the static field keeps its earlier value.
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

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions inside caregiverSet map to a known caregiver, and its id and full name
                // are sent. Any position at or beyond its size opens the typed-name popup, which
                // sends only a name.
                if(position < caregiverSet.size()){
                    Intent intent = new Intent(mContext, NotificationActivity.class);
                    intent.putExtra("id", R.id.itemFollowUpBook);
                    intent.putExtra("addresseeId", caregiverSet.get(position).optString("id"));
                    // optString turns a missing name part into an empty string, so a caregiver
                    // with only a first name gets that name followed by a trailing space.
                    intent.putExtra("addresseeName", caregiverSet.get(position).optString("first_name") + " " + caregiverSet.get(position).optString("last_name"));
                    startActivityForResult(intent, NOTIFICATION_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    showOtherPopup();
                }
            }
        });

    }

    /**
     * Asks for an addressee name in a modal dialog and starts NotificationActivity with that name
     * once it is non-empty.
     */
    private void showOtherPopup() {
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        final View layout = inflater.inflate(R.layout.name_popup, new LinearLayout(App.getInstance()), false);

        TextView messageTextView = (TextView) layout.findViewById(R.id.messageTextView);
        messageTextView.setText(getString(R.string.enterTheAddresseesName));

        final EditText editText = (EditText) layout.findViewById(R.id.editText);

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.addressee));
        builder.setView(layout);

        // This empty listener makes the dialog create an OK button. Its real handler is attached
        // in onShow and replaces the default dismiss-on-click, so validation can keep the dialog
        // open.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        // Blocks dismissal by back press or outside touch, so the dialog closes only through OK
        // with a name, or through Cancel.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty field puts an error on the TextInputLayout and leaves the
                        // dialog open; text made only of spaces counts as non-empty.
                        if(editText.getText().toString().isEmpty()) {
                            TextInputLayout wrapper = layout.findViewById(R.id.wrapper);
                            wrapper.setError(getString(R.string.fieldRequiredError));
                        } else {
                            Intent intent = new Intent(mContext, NotificationActivity.class);
                            intent.putExtra("id", R.id.itemFollowUpBook);
                            intent.putExtra("addresseeName", editText.getText().toString());
                            startActivityForResult(intent, NOTIFICATION_ACTIVITY);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
        // getButton returns the buttons only after show(), which is why the colours are applied
        // here rather than on the builder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as backing out of NotificationActivity, leaves this activity
        // open for another choice.
        if (requestCode == NOTIFICATION_ACTIVITY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        try {
            // Shows the cached caregivers at once, before the network answer arrives; entries that
            // are not JSON objects are skipped.
            if (mAide != null && mAide.optJSONArray("caregiverSet") != null) {
                caregiverSet.clear();
                JSONArray caregivers = mAide.getJSONArray("caregiverSet");
                for (int i = 0; i < caregivers.length(); i++) {
                    JSONObject caregiver = caregivers.optJSONObject(i);
                    if(caregiver != null) {
                        caregiverSet.add(caregiver);
                    }
                }
                mListAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server's answer replaces both the cache inside mAide and the visible list.
        WebRequest request = WebConstants.createWebRequest(this, 4, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (mAide != null) {
                        // With Android's JSONObject, putting a null value removes the key, so a
                        // response without caregiverSet also drops the cached list.
                        mAide.put("caregiverSet", response.optJSONArray("caregiverSet"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The list is cleared even when the response has no array, which leaves it empty.
                caregiverSet.clear();
                JSONArray caregivers = response.optJSONArray("caregiverSet");
                if(caregivers != null) {
                    for(int i = 0; i < caregivers.length(); i++) {
                        JSONObject caregiver = caregivers.optJSONObject(i);
                        if(caregiver != null) {
                            caregiverSet.add(caregiver);
                        }
                    }
                }
                mListAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure only shows a popup; the cached list shown earlier stays in place.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> requestHeaders = new HashMap<>();
        SharedPreferences prefs = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
        // This is the token saved by App.setUserToken, and it is sent as the Authorization header.
        String userToken = prefs.getString("fr.quamedex.patv_mobile.token", "");
        requestHeaders.put("Authorization", userToken);
        request.addHeaders(requestHeaders);

        JSONObject params = new JSONObject();
        try {
            // Identifies the cared person whose caregivers are requested.
            params.put("cared_id", idAide);
        } catch (JSONException e) {}
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }

}
