/*
 * Drives the sign-in screen. It checks an email and password, trades them with the server for a
 * token, saves that token and the returned user record, then opens MainActivity. onCreate wires up
 * the form and loads previously used email addresses from a preferences file into the static
 * adressesConnues list, which feeds the email autocomplete. A successful login adds the typed
 * address to that list and writes it back. Login runs as two chained requests: the second is sent
 * only from the first's success listener, using the first's token. Two static helpers fetch an
 * application token and ask for a password reset email; the reset helper fetches the token first
 * when App holds an empty one.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;

import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mThisActivity comes from BaseActivity and serves as the activity reference for the window
 * manager, requests and dialogs throughout.
 */
public class LoginActivity extends BaseActivity {

    // UI references.
    private EditText mPasswordView;
    private TextInputLayout emailWrapper, passwordWrapper;
    private TextView forgotTextView;
    private ImageView logoImageView;
    private Button mSignInButton;
    private AutoCompleteTextView mEmailView;
    private Context mContext;

    /**
     * Static, so every instance shares one list; each onCreate replaces it with a fresh copy
     * loaded from preferences, and the login success listener appends to whichever list is
     * current.
     */
    private static ArrayList<String> adressesConnues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = LoginActivity.this;

        // Redimmension du background :
            Display display = mThisActivity.getWindowManager().getDefaultDisplay();
            Point containerSize = new Point();
            display.getSize(containerSize);
            int screenWidth = containerSize.x;
            int screenHeight = containerSize.y;
            ImageView backgroundView = mThisActivity.findViewById(R.id.background_imageView);
            // The display size in pixels, read just above into containerSize, is passed to
            // Utilitaires as the target width and height for decoding the background drawable.
            Bitmap backgroundBitmap = Utilitaires.decodeSampledBitmapFromResource(
                    getResources(),
                    R.drawable.attentive_login_background,
                    screenWidth,
                    screenHeight);
            backgroundView.setImageBitmap(backgroundBitmap);

        // Transparence du formulaire :
            LinearLayout loginForm = findViewById(R.id.email_login_form);
            // 204 out of 255 leaves the form background about 80% opaque; getBackground() must
            // return non-null, so the layout has to give the form a background.
            loginForm.getBackground().setAlpha(204);

        // Gestion des anciennes adresses connues

            SharedPreferences mPrefs = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
            // Saved addresses live as a string set under this key; null is the default when
            // nothing was ever saved, which leaves the list empty. A set has no order, so the
            // dropdown shows the addresses in whatever order the set iterates.
            Set<String> set = mPrefs.getStringSet("fr.quamedex.patv_mobile.adressesConnues", null);
            adressesConnues = new ArrayList<>();
            if (set != null) {
                for (String adresse : set) {
                    adressesConnues.add(adresse);
                }
            }

        // Gestion des focus pour mailEditText
            mEmailView = findViewById(R.id.email);
            emailWrapper = findViewById(R.id.emailWrapper);
            passwordWrapper = findViewById(R.id.passwordWrapper);

            // Built after adressesConnues is filled, so the suggestions include every address
            // loaded above.
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, adressesConnues);

            mEmailView.setAdapter(adapter);

            mPasswordView = findViewById(R.id.password);

            // Validates when the field loses focus and clears the error when it gains focus, so an
            // error appears only after the user leaves the field; attemptLogin repeats the same
            // checks on submit.
            mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String email;

                    if(!hasFocus) {

                        email = mEmailView.getText().toString();

                        if(TextUtils.isEmpty(email)){
                            emailWrapper.setError(getString(R.string.fieldRequiredError));
                        }else {
                            if(!isEmailValid(email)){
                                emailWrapper.setError(getString(R.string.invalidEmailError));
                            }else{
                                emailWrapper.setError(null);
                            }
                        }
                    } else { emailWrapper.setError(null);
                    }
                }
            });

            // Same pattern as the email field; because isPasswordValid returns true, the only
            // error this can show is the required-field message.
            mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String password;

                    if (!hasFocus) {
                        password = mPasswordView.getText().toString();
                        if(TextUtils.isEmpty(password)){
                            passwordWrapper.setError(getString(R.string.fieldRequiredError));
                        }else {
                            if(!isPasswordValid(password)){
                                passwordWrapper.setError(getString(R.string.invalidPasswordError));
                            } else{
                                passwordWrapper.setError(null);
                            }
                        }
                    } else { passwordWrapper.setError(null);
                    }
                }
            });

        // Autres :
            mSignInButton = findViewById(R.id.email_sign_in_button);
            mSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open; otherwise it
                    // closes before the login attempt starts.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    attemptLogin();
                }
            });

            forgotTextView = (TextView) findViewById(R.id.forgotTextView);

            forgotTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showForgotDialog();
                }
            });

            logoImageView = (ImageView) findViewById(R.id.logo_imageView);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        // These clear errors set on the EditTexts themselves; the messages shown to the user are
        // set on the TextInputLayout wrappers, which each branch below sets or resets.
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // cancel records any failed check, and focusView ends on the last failing field checked.
        // Email is checked after password, so when both fail (for example both empty) focus goes
        // to the email field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            passwordWrapper.setError(getString(R.string.fieldRequiredError));
            focusView = mPasswordView;
            cancel = true;
        } else {
            // isPasswordValid returns true, so this branch never flags a password as invalid; only
            // an empty one is rejected.
            if (!isPasswordValid(password)) {
                passwordWrapper.setError(getString(R.string.invalidPasswordError));
                focusView = mPasswordView;
                cancel = true;
            } else {
                passwordWrapper.setError(null);
            }
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailWrapper.setError(getString(R.string.fieldRequiredError));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailWrapper.setError(getString(R.string.invalidEmailError));
            focusView = mEmailView;
            cancel = true;
        } else {emailWrapper.setError(null);}

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);

            // Request identifier 1 exchanges the credentials for a token. Its success listener
            // builds and queues the second request, so the second request is never sent unless
            // this one succeeds.
            WebRequest request1 = WebConstants.createWebRequest(
                mThisActivity,
                1,
                new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response1) {

                                                String tokenRecup = "";

                                                try {
                                                    // Joins type and value with a space: token_type
                                                    // "Bearer" and access_token "xyz" give "Bearer xyz",
                                                    // which is the form sent later as the Authorization
                                                    // value. If either field is missing, the exception
                                                    // is only printed and the empty string is carried
                                                    // forward.
                                                    tokenRecup = response1.getString("token_type") + " " + response1.getString("access_token") ;
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // Copied into a final local so that the nested
                                                // listener and the header map initializer below can
                                                // capture it.
                                                final String finalTokenRecup = tokenRecup;

                                                // Request identifier 2 is sent with the new token,
                                                // and its response is read for a "user" object.
                                                WebRequest request2 = WebConstants.createWebRequest(mThisActivity, 2,
                                                        new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject response2) {

                                                                // mContext is set in onCreate. It is used
                                                                // here to open the same preferences file that
                                                                // onCreate reads.
                                                                SharedPreferences mPrefs = mContext.getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
                                                                SharedPreferences.Editor myPrefsEditor = mPrefs.edit();

                                                                // If "user" is missing, only that entry is skipped;
                                                                // the token is still saved.
                                                                myPrefsEditor.putString("fr.quamedex.patv_mobile.token", finalTokenRecup);
                                                                try {
                                                                    myPrefsEditor.putString("fr.quamedex.patv_mobile.user", response2.getJSONObject("user").toString());
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }


                                                                // Adds the typed address only when it is not already
                                                                // present, so repeated logins with the same email do
                                                                // not grow the list. The field is read here, at
                                                                // response time, not at submit time.
                                                                if(!adressesConnues.contains(mEmailView.getText().toString())) {
                                                                    adressesConnues.add(mEmailView.getText().toString());
                                                                }
                                                                // Copies the list into a new HashSet and stores
                                                                // that, matching how onCreate reads the same key
                                                                // back as a string set.
                                                                Set<String> set = new HashSet<>();
                                                                set.addAll(adressesConnues);

                                                                myPrefsEditor.putStringSet("fr.quamedex.patv_mobile.adressesConnues", set);
                                                                // commit writes synchronously, so the token, user
                                                                // and addresses are stored before MainActivity
                                                                // starts; finish then removes the login screen.
                                                                myPrefsEditor.commit();


                                                                Intent intent = new Intent(mThisActivity, MainActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // Hides the progress popup first. A
                                                                // NoConnectionError gets the no-internet popup; any
                                                                // other failure gets the wrong-email-or-password
                                                                // dialog.
                                                                showProgress(false);

                                                                if (error instanceof NoConnectionError)
                                                                {
                                                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                                                }
                                                                else
                                                                {
                                                                    showError();
                                                                }
                                                            }
                                                        });
                                                // The Authorization value is the combined token
                                                // built above. The double-brace syntax creates an
                                                // anonymous HashMap subclass holding that one entry.
                                                request2.addHeaders(new HashMap<String, String>() {
                                                    {put("Authorization", finalTokenRecup);}
                                                });
                                                App.getInstance().addToRequestQueue(request2);
                                            }
                                        },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Same handling as the second request's error listener:
                                        // hide progress, then choose the popup by error type.
                                        showProgress(false);
                                        if (error instanceof NoConnectionError)
                                        {
                                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                        }
                                        else
                                        {
                                            showError();
                                        }
                                    }
                                }
                        );
            HashMap<String, String> headers = new HashMap<>();
            try {
                // Basic authentication using the Base64 of the UTF-8 bytes of the codeUtf8_prod
                // string resource. NO_WRAP keeps the encoded value on a single line, as a header
                // value must be. Java guarantees UTF-8 support, so the catch is not reached.
                headers.put("Authorization", "Basic " + Base64.encodeToString(mThisActivity.getResources().getString(R.string.codeUtf8_prod).getBytes("UTF-8"), Base64.NO_WRAP));
                } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                }

            request1.addHeaders(headers);

            JSONObject params = new JSONObject();
                try {
                    // Body for the password grant: grant_type plus the username and password
                    // currently in the form fields.
                    params.put("grant_type", "password");
                    params.put("username", mEmailView.getText().toString());
                    params.put("password", mPasswordView.getText().toString());
                } catch (JSONException e) {
                }

            request1.addParams(params);
            App.getInstance().addToRequestQueue(request1);
        }
    }

    /**
     * Fetches an application-level token with the client_credentials grant, using the same Basic
     * header and request identifier 1 as the login, and stores it in App. Either runnable may be
     * null. The method is static: it takes no activity and reads resources through App.
     */
    public static void getAppToken(final Runnable successRunnable, final Runnable errorRunnable) {
        WebRequest request1 = WebConstants.createWebRequest(
                1,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response1) {

                        String tokenRecup = "";

                        // A response containing an "err" key counts as a failure even though it
                        // arrived at the success listener; opt returns null when the key is
                        // absent.
                        if(response1.opt("err") != null){
                            if(errorRunnable != null){
                                errorRunnable.run();
                            }
                            return;
                        }

                        try {
                            tokenRecup = response1.getString("token_type") + " " + response1.getString("access_token") ;
                        } catch (JSONException e) {
                            if(errorRunnable != null){
                                errorRunnable.run();
                            }
                            return;
                        }
                        // Stored in the same "type token" form as the login token, for example
                        // "Bearer xyz", so requestNewPassword can send it unchanged as the
                        // Authorization value.
                        App.getInstance().setAppToken(tokenRecup);

                        if(successRunnable != null){
                            successRunnable.run();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(errorRunnable != null){
                            errorRunnable.run();
                        }
                    }
                }
        );

        HashMap<String, String> headers = new HashMap<>();
        try {
            headers.put("Authorization", "Basic " + Base64.encodeToString(App.getInstance().getResources().getString(R.string.codeUtf8_prod).getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException ignored) {}
        request1.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            // Differs from the login body only in grant_type and scope; no user credentials are
            // sent.
            params.put("grant_type", "client_credentials");
            params.put("scope", "*");
        } catch (JSONException ignored) {}

        request1.addParams(params);
        App.getInstance().addToRequestQueue(request1);
    }

    /**
     * Shown for every login failure except NoConnectionError, whatever the server actually
     * replied.
     */
    private void showError(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.wrongEmailOrPasswordError));
        builder.setTitle(getString(R.string.error));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}});

        // getButton returns null until the dialog is shown, so the colour can only be set after
        // show().
        AlertDialog dialog = builder.show();
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            int color = ContextCompat.getColor(this,R.color.primary);
            button.setTextColor(color);
    }

    /**
     * Checks only that '@' and '.' both appear somewhere, in any order, so ".a@b" also passes.
     */
    private boolean isEmailValid(String email) {
        //TODO: Replace this with your own logic
        return email.contains("@") && email.contains(".");
    }

    /**
     * Accepts every string; the callers reject an empty password before calling this.
     */
    private boolean isPasswordValid(String password) {
        return true;
    }

    /**
     * Shows or hides the progress UI.
     */
    public void showProgress(final boolean show) {

        // Unlike showBusy, this leaves the sign-in button enabled and at full opacity.
        if(show)
        {
            App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.connecting));
        }
        else
        {
            App.getInstance().getInfoManager().hide();
        }
    }

    private void showForgotDialog()
    {
        // A throwaway LinearLayout parent lets the inflater resolve the root's layout parameters,
        // and attachToRoot false keeps the view detached so it can be passed to setView.
        View rootView = mThisActivity.getLayoutInflater().inflate(R.layout.forgotpassword_dialog, new LinearLayout(mThisActivity), false);
        final EditText mailEditText = (EditText)rootView.findViewById(R.id.email) ;

        mailEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(R.string.passwordForgotten);
        mailEditText.setSelection(0);

        builder.setView(rootView);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((InputMethodManager) mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
            }
        });

        // Sends only when the field has text. The button is also disabled while the field is
        // empty, so this check is a second guard.
        builder.setPositiveButton(R.string.iForgotMyPassword, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if(mailEditText.getText().toString().length() > 0)
                {
                    sendPasswordForgotRequest(mailEditText.getText().toString());
                }
                ((InputMethodManager) mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
            }
        });

        AlertDialog dialog = builder.show();

        // getWindow can return null, so it is checked before forcing the keyboard to stay visible
        // with the dialog.
        if(dialog.getWindow() != null)
        {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Starts disabled because the field begins empty. The watcher below toggles it after each
        // edit: typing one character enables it, and deleting that character disables it again.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);

        mailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                if(mailEditText.getText().toString().length() == 0)
                {
                    button.setEnabled(false);
                }
                else
                {
                    button.setEnabled(true);
                }
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary_red));
    }

    /**
     * Wraps requestNewPassword with on-screen feedback: a busy state during the call, then either
     * the success popup or the no-internet popup. Every failure path, including a failed token
     * fetch, shows the no-internet message.
     */
    private void sendPasswordForgotRequest(String emailValue)
    {
        showBusy(true);
        requestNewPassword(
                emailValue,
                new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        showSuccessPopup();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                }
        );
    }

    public void showBusy(boolean show)
    {
        // Besides the progress popup, disables the sign-in button and dims it to alpha 0.5 while
        // busy, so a login cannot start during the reset request.
        mSignInButton.setEnabled(!show);
        mSignInButton.setAlpha(show ? 0.5f : 1.0f);

        if(show)
        {
            App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.connecting));
        }
        else
        {
            App.getInstance().getInfoManager().hide();
        }
    }

    private void showSuccessPopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        // Not cancelable, so the only way to close it is the OK button.
        builder.setCancelable(false);
        builder.setTitle(R.string.password);
        builder.setMessage(R.string.forgottenPasswordRequestSent);

        //bouton positif "valider"
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary));
    }

    /**
     * Sends a password reset request for emailValue with request identifier 24, authorised by
     * App's application token. When App's token is empty, it calls getAppToken first and sends
     * only if that succeeds; a token failure runs errorRunnable. Both runnables may be null.
     */
    public static void requestNewPassword(final String emailValue, final Runnable successRunnable, final Runnable errorRunnable)
    {
        // Wrapped in a runnable so the same send can run immediately or later as getAppToken's
        // success callback. The token is read only when it runs, which is after getAppToken has
        // stored it.
        Runnable sendPasswordForgottenRunnable = new Runnable() {
            @Override
            public void run() {
                WebRequest request = WebConstants.createWebRequest(App.getInstance(), 24, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(successRunnable != null){
                            successRunnable.run();
                        }
                    }
                },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(errorRunnable != null){
                                    errorRunnable.run();
                                }
                            }
                        }
                );
                request.addHeaders(new HashMap<String, String>() {
                    {put("Authorization", App.getInstance().getAppToken());}
                });

                JSONObject params = new JSONObject();
                try {
                    params.put("email", emailValue);
                } catch (JSONException ignored) {}
                request.addParams(params);

                App.getInstance().addToRequestQueue(request);
            }
        };

        // An empty token takes the fetch-first path; any other value is sent as is.
        if(App.getInstance().getAppToken().isEmpty()){
            getAppToken(new Runnable() {
                @Override
                public void run() {
                    sendPasswordForgottenRunnable.run();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if(errorRunnable != null){
                        errorRunnable.run();
                    }
                }
            });
        }
        else {
            sendPasswordForgottenRunnable.run();
        }

    }
}
