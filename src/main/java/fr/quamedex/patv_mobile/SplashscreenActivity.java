package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

/**
 * Splash screen that forwards to the main screen when a user and token are
 * stored, otherwise to the login screen.
 */
public class SplashscreenActivity extends Activity {

	private static SharedPreferences sharedPref;
	private static Context mContext;
	private static String mToken;
	private static String mUser;


	private static final int AUTO_HIDE_DELAY_MILLIS = 0;

	/**
	 * A {@link Handler} used to run the forwarding after a delay.
	 */
	Handler mHideHandler = new Handler();


	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {

			Class className = LoginActivity.class;

			// Both the user and the token must be non-empty. Missing keys read as "", so they lead
			// to the login screen.
			if(!mUser.equals("") && !mToken.equals("")) {
				className = MainActivity.class;
			}

			Intent intent = new Intent(mContext, className);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			// Finishing removes the splash from the back stack, so Back doesn't return to it.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		mContext = SplashscreenActivity.this;
		setContentView(R.layout.activity_splashscreen);

		// TextActivity reads the token from this same file and key.
		sharedPref = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);

		mUser = sharedPref.getString("fr.quamedex.patv_mobile.user", "");
		mToken = sharedPref.getString("fr.quamedex.patv_mobile.token", "");
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Forward to the next screen right after the activity has been created.
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
	}
	private void delayedHide(int delayMillis) {
		// Dropping any pending run first means only one forward is ever queued.
		mHideHandler.removeCallbacks(mHideRunnable);
		// Even with a delay of 0, the run waits until the current main-thread message, including
		// onPostCreate, has finished.
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}
}
