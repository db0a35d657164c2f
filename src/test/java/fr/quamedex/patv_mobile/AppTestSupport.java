package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        RuntimeEnvironment.getApplication().getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).edit()
                .putString("fr.quamedex.patv_mobile.token", server.issueToken(email))
                .putString("fr.quamedex.patv_mobile.user", user.toString())
                .commit();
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
