/*
 * Runs the session flows of the app end to end under Robolectric: screens are built from their
 * real layouts, fields are filled and buttons clicked. Meanwhile the test API server logs every
 * request by API type (1 token, 2 user, 3 cared list, 11 push unsubscribe, 24 password reset). The
 * assertions read the screen reached through AppTestSupport.next, the texts on screen or in the
 * latest dialog, the stored preferences and that server log. Each test instance registers on the
 * default EventBus in setUp so that UserEvent types are collected in order. tearDown must
 * unregister it, or earlier instances would stay subscribed to the shared bus.
 */
package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import fr.quamedex.patv_mobile.events.UserEvent;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.ApiServer;

import static fr.quamedex.patv_mobile.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch routing, sign-in, forgotten password, log-out, expired session. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private static final String ANNE = "anne.martin@example.com";
    private ApiServer server;
    /**
     * Filled by onUserEvent in the order the events are posted; only the expired-session test
     * reads it.
     */
    private final List<String> userEvents = new ArrayList<>();

    @Before
    public void setUp() {
        server = server();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onUserEvent(UserEvent event) {
        userEvents.add(event.type);
    }

    @Test
    public void launchGoesToLoginWithoutSessionAndToMainWithOne() {
        // With no stored session, the splash screen forwards to the login screen. After
        // storeSession, the same launch goes to MainActivity, which loads its content from the
        // server; the wait is for the cared person's name to appear.
        assertTrue(texts(next(launch(), LoginActivity.class)).contains("Sign in"));
        storeSession(server, ANNE);
        MainActivity main = next(launch(), MainActivity.class);
        waitUntil(() -> texts(main).contains("Jeanne Martin"));
    }

    @Test
    public void signInStoresSessionAndOpensMain() {
        // setup() takes the activity through create, start and resume, so the controller can pause
        // it later.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        signIn(login, ANNE, "password1");
        waitUntil(login::isFinishing);
        controller.pause(); // the system pauses the screen it leaves: its "connecting" popup must go
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        next(login, MainActivity.class);

        // The first two requests must be the password grant (type 1) and then the user fetch (type
        // 2), in that order.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(server.received().get(0).type, server.received().get(1).type));
        assertEquals("password", server.last(1).body.optString("grant_type"));
        assertEquals(ANNE, server.last(1).body.optString("username"));
        // The stored Authorization value starts with "Bearer " and is sent unchanged on the user
        // request.
        assertTrue(prefs().getString("fr.quamedex.patv_mobile.token", "").startsWith("Bearer "));
        assertEquals(prefs().getString("fr.quamedex.patv_mobile.token", ""), server.last(2).header("authorization"));
        // The stored user must be the server's type 2 answer for that account, compared as JSON
        // text.
        assertEquals(server.user(ANNE).toString(), prefs().getString("fr.quamedex.patv_mobile.user", ""));
        // E-mails that have signed in are remembered in a string set under this key.
        assertTrue(prefs().getStringSet("fr.quamedex.patv_mobile.adressesConnues", null).contains(ANNE));
    }

    @Test
    public void emptyFieldsShowRequiredErrorAndSendNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "", "");
        settle();
        assertEquals("This field is required", wrapperError(login, R.id.emailWrapper));
        assertEquals("This field is required", wrapperError(login, R.id.passwordWrapper));
        // Validation fails before any request, so the server log stays empty, without even a token
        // request.
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void emailWithoutAtShowsInvalidErrorAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "anne.martin.example.com", "password1");
        settle();
        assertEquals("This e-mail address is not valid", wrapperError(login, R.id.emailWrapper));
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void wrongPasswordShowsErrorDialog() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, ANNE, "nope");
        // The wait checks both the dialog's type and that it is showing, so an earlier dialog of
        // another kind is not taken for the error.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        assertTrue(texts(ShadowDialog.getLatestDialog()).containsAll(
                Arrays.asList("Error", "Wrong e-mail or password")));
        // The server answers a wrong password with 400, no user request (type 2) follows, and no
        // token is stored.
        assertEquals(400, server.last(1).status);
        assertNull(server.last(2));
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getString("fr.quamedex.patv_mobile.token", ""));
    }

    @Test
    public void forgotPasswordSendsResetAndShowsSuccess() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog forgot = openForgotDialog(login);
        Button send = forgot.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText email = forgot.findViewById(R.id.email);
        // The send button is enabled only while the e-mail field is non-empty, and this is checked
        // again after each text change.
        assertFalse(send.isEnabled());
        email.setText("x");
        assertTrue(send.isEnabled());
        email.setText("");
        assertFalse(send.isEnabled());
        email.setText(ANNE);
        send.performClick();
        // A new AlertDialog with the result replaces the reset dialog, so the wait compares the
        // latest dialog against the one opened above.
        waitUntil(() -> ShadowDialog.getLatestDialog() != forgot && ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertTrue(texts(ShadowDialog.getLatestDialog())
                .contains("An e-mail to reset your password has been sent."));
        // A reset first needs an app token: a client_credentials grant (type 1), then the reset
        // request (type 24) carrying the token stored under appToken.
        assertEquals(Arrays.asList(1, 24), Arrays.asList(server.received().get(0).type, server.received().get(1).type));
        assertEquals("client_credentials", server.last(1).body.optString("grant_type"));
        assertEquals(prefs().getString("appToken", ""), server.last(24).header("authorization"));
        // The server records each reset it accepts in its password_resets list.
        assertEquals(ANNE, server.data().optJSONArray("password_resets").optJSONObject(0).optString("email"));
    }

    @Test
    public void forgotPasswordForUnknownEmailShowsErrorPopup() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog forgot = openForgotDialog(login);
        ((EditText) forgot.findViewById(R.id.email)).setText("nobody@example.com");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server answers an unknown e-mail with 404, which the app reports with its generic
        // connection-failure message.
        waitUntil(() -> server.last(24) != null && dialogShows("The connection failed. Please check your Internet connection."));

        assertEquals(404, server.last(24).status);
    }

    @Test
    public void logoutUnsubscribesPushIdClearsSessionAndOpensLogin() {
        storeSession(server, ANNE);
        String token = prefs().getString("fr.quamedex.patv_mobile.token", "");
        // A push id must be stored for the log-out to send an unsubscribe (type 11) for it.
        prefs().edit().putString("regId", "push-id-1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // RoboMenuItem gives onOptionsItemSelected a menu item with the account id, as a tap on
        // that menu entry would.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_account));
        settle();
        assertTrue(texts(main).contains("My account"));
        main.findViewById(R.id.logoutButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm).contains("Do you want to log out?"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(main, LoginActivity.class);

        // The unsubscribe carries the token of the session being closed; the test read that token
        // before log-out cleared it.
        ApiServer.Received unsubscribe = server.last(11);
        assertEquals("push-id-1", unsubscribe.body.optString("token"));
        assertEquals(BuildConfig.APPLICATION_ID, unsubscribe.body.optString("topic"));
        assertEquals(token, unsubscribe.header("authorization"));
        // All three preferences are gone after log-out; a key that is absent reads as the empty
        // default.
        for (String key : new String[]{"fr.quamedex.patv_mobile.token", "fr.quamedex.patv_mobile.user", "regId"}) {
            assertEquals(key, "", prefs().getString(key, ""));
        }
    }

    @Test
    public void expiredSessionOn401ShowsPopupThatSignsOut() throws Exception {
        storeSession(server, ANNE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the cared list request (type 3) ensures the main screen's first loads have
        // been sent before the token is replaced.
        waitUntil(() -> server.last(3) != null);
        settle();

        // The unsupported-version popup is checked and dismissed first, so the later dialog check
        // cannot match it.
        App.getInstance().showDeprecatedPopup(main);
        assertTrue(dialogShows("This version of the app is no longer supported. Please update it."));
        ShadowDialog.getLatestDialog().dismiss();

        // The server never issued "Bearer expired", so it answers the user request (type 2) with
        // 401 for an unknown token.
        prefs().edit().putString("fr.quamedex.patv_mobile.token", "Bearer expired").commit();
        // The response listener fails the test, because a 401 must never reach it.
        App.getInstance().addToRequestQueue(new WebRequest(main, 2, response -> fail("answered")));
        waitUntil(() -> dialogShows("Your session has expired. Please sign in again."));
        assertEquals(401, server.last(2).status);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's button handler runs on the looper

        // Confirming the popup posts exactly one UserEvent, of type logout, and clears both the
        // stored token and the stored user.
        assertEquals(Arrays.asList("logout"), userEvents);
        assertEquals("", prefs().getString("fr.quamedex.patv_mobile.token", ""));
        assertEquals("", prefs().getString("fr.quamedex.patv_mobile.user", ""));
        next(main, LoginActivity.class);
    }

    /**
     * Builds the splash screen from a launcher intent, the same way the home screen starts the
     * app.
     */
    private static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashscreenActivity.class.getName());
        return Robolectric.buildActivity(SplashscreenActivity.class, launcher).setup().get();
    }

    private static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick(); // no view has the focus
    }

    private static AlertDialog openForgotDialog(LoginActivity login) {
        login.findViewById(R.id.forgotTextView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails early if the click opened some other dialog.
        assertTrue(texts(dialog).contains("Forgotten password?"));
        return dialog;
    }

    private static String wrapperError(Activity a, int id) {
        CharSequence error = ((TextInputLayout) a.findViewById(id)).getError();
        // Returns null when the wrapper shows no error.
        return error == null ? null : error.toString();
    }
}
