/*
 * Lets the user type a message of at most 250 characters and send it for the id received in the
 * "idAide" intent extra. Tapping the send button checks that the field isn't empty. The request is
 * then built through WebConstants, given the stored token as its Authorization header and a JSON
 * body, and queued. A progress indicator is shown first. On success a popup appears whose callback
 * finishes the activity, and any error shows the no-connection popup.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TextActivity extends BaseActivity {

    private static Button mButtonEnvoyer;
    private static EditText mEditTextMessage;
    /**
     * Falls back to the empty string when the extra is missing, so it is never null when put into
     * the body.
     */
    private String idAide;

    private static final int maxLength = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_message);

        if(getIntent() != null && getIntent().getExtras() != null) {
            idAide = getIntent().getExtras().getString("idAide");
        }

        if(idAide == null) {
            idAide = "";
        }

        mButtonEnvoyer = findViewById(R.id.buttonEnvoyer);
        mEditTextMessage = findViewById(R.id.editTextMessage);

        // The filter blocks input past 250 characters, whether typed or pasted.
        mEditTextMessage.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

        mButtonEnvoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is refused; a message of spaces passes, because the text
                // isn't trimmed.
                if(mEditTextMessage.getText().toString().isEmpty()) {
                    mEditTextMessage.setError(getResources().getString(R.string.fieldRequiredError));
                    mEditTextMessage.requestFocus();
                }
                else {
                    sendMessage();
                }
            }
        });
    }

    private void sendMessage() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.sending));

        // creating the message request
        WebRequest request = WebConstants.createWebRequest(mThisActivity,
                16,
                new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // Runs on success. finish() is called only from the popup's callback,
                            // so the screen stays until that runnable runs.
                            App.getInstance().getInfoManager()
                                    .showPopupCheck(mThisActivity, getString(R.string.messageSent), new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });

                        }
                    },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {

                        // Every VolleyError, whatever its cause, shows the same no-internet
                        // message.
                        App.getInstance().getInfoManager()
                                .showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));

                    }
                });

        // adding token to the header
        SharedPreferences sharedPref = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        // An empty string is sent when no token is stored, and the value is used as is, with no
        // scheme prefix.
        String token = sharedPref.getString("fr.quamedex.patv_mobile.token", "");
        HashMap<String, String> header = new HashMap<>();
        header.put("Authorization", token);
        request.addHeaders(header);

        // adding JSON message to body
        JSONObject body = new JSONObject();
        try {
            // The body has two fields: "cared_id" holds the id from the intent and "message" holds
            // the typed text.
            body.put("cared_id", idAide);

            String messageCont = mEditTextMessage.getText().toString();
            body.put("message", messageCont);

        } catch (JSONException e) {
        }

        request.addParams(body);

        // The request goes through the app-wide queue, so the listeners above run after this
        // method has returned.
        App.getInstance().addToRequestQueue(request);

    }

}
