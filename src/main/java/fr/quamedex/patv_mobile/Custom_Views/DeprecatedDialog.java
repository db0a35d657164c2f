package fr.quamedex.patv_mobile.Custom_Views;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import fr.quamedex.patv_mobile.R;

/**
 * Tells the user that this version of the app is no longer supported.
 */
public class DeprecatedDialog {

    private static DeprecatedDialog instance;

    private AlertDialog dialog;

    private Activity mActivity;

    public static DeprecatedDialog getInstance() {
        if (instance == null) {
            instance = new DeprecatedDialog();
        }
        return instance;
    }

    public void show(Activity activity) {
        // Already up on this screen
        if (dialog != null && dialog.isShowing() && mActivity == activity) {
            return;
        }
        mActivity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.deprecatedVersion);
        builder.setPositiveButton(R.string.ok, null);
        dialog = builder.show();
    }
}
