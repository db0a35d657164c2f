package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: the API stand-in, a stored session, waiting, and what a screen shows. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The API stand-in, started once and reset to its data file. */
    public static ApiServer server() {
        ApiServer server = ApiServer.start();
        server.reset();
        return server;
    }

    /** Stores a signed-in session for that account, as LoginActivity does. */
    public static void storeSession(ApiServer server, String email) {
        JSONObject user = server.user(email);
        prefs().edit()
                .putString("fr.quamedex.patv_mobile.token", server.issueToken(email))
                .putString("fr.quamedex.patv_mobile.user", user.toString())
                .commit();
    }

    /** The app's preferences, where the session is kept. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
    }

    /** How many requests of that type the server received. */
    public static int count(ApiServer server, int type) {
        return (int) server.received().stream().filter(r -> r.type == type).count();
    }

    /** The entry with that "id" in a server array. */
    public static JSONObject byId(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i).optString("id").equals(id)) {
                return array.optJSONObject(i);
            }
        }
        throw new AssertionError("no " + id);
    }

    /** The server's entry of that cared person. */
    public static JSONObject cared(ApiServer server, String caredId) {
        return byId(server.data().optJSONArray("cared"), caredId);
    }

    /** The intent a tap on the cared-persons list starts: the person's id, names and label as "json". */
    public static Intent dashboardIntent(ApiServer server, String caredId) {
        try {
            JSONObject row = new JSONObject(cared(server, caredId), new String[]{"id", "first_name", "last_name", "caredLabel"});
            return new Intent(RuntimeEnvironment.getApplication(), CaredDashboardActivity.class).putExtra("json", row.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The dashboard card (its cardView) with that title, the cards laid out on a tall screen; null if none. */
    public static View card(Activity dashboard, int titleRes) {
        ViewGroup cards = tall(dashboard.findViewById(R.id.recyclerView));
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView title = cards.getChildAt(i).findViewById(R.id.titleTextView);
            if (title != null && title.getText().toString().equals(dashboard.getString(titleRes))) {
                return cards.getChildAt(i).findViewById(R.id.cardView);
            }
        }
        return null;
    }

    /** Lays the view out on a tall screen (1080 x 8000 px), so that a list binds every row; returns it. */
    public static <T extends View> T tall(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 8000);
        return view;
    }

    /** Whether the latest dialog is showing with that text. */
    public static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog).contains(text);
    }

    /** Runs the main looper, where Volley delivers, until the condition holds (at most 15 s). */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the main looper for a while, for answers that are expected not to change anything. */
    public static void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Waits for the activity that {@code from} starts, checks its class, and opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Activity activity = next(from);
        if (!expected.isInstance(activity)) {
            throw new AssertionError("started " + activity.getClass().getName());
        }
        return expected.cast(activity);
    }

    /** Waits for the activity that {@code from} starts, and opens it with its intent. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(type, started[0]).setup().get();
        settle();
        return activity;
    }

    /** Every text shown on the screen, in view order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
