package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;

/**
 * The app's start in its host here: Robolectric opens the launcher intent with the API stand-in
 * running, lets SplashscreenActivity forward, and prints the screen reached. With -Demail and
 * -Dpassword it then signs in and prints the next screen. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ApiServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("fr.quamedex.patv_mobile", SplashscreenActivity.class.getName());
        Activity screen = AppTestSupport.next(Robolectric.buildActivity(SplashscreenActivity.class, launcher).setup().get());
        print(screen);

        String email = System.getProperty("email");
        if (email != null && screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(R.id.email)).setText(email);
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            // The sign-in button's own first step hides the keyboard of the focused field, which
            // Robolectric's window does not report, so the test takes the button's next step.
            ((LoginActivity) screen).attemptLogin();
            print(AppTestSupport.next(screen));
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : AppTestSupport.texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
