package fr.quamedex.patv_mobile.Custom_Views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import fr.quamedex.patv_mobile.App;
import fr.quamedex.patv_mobile.LoginActivity;
import fr.quamedex.patv_mobile.MainActivity;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.events.UserEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells the user that the login has expired. OK clears the stored token and user, posts a
 * "logout" UserEvent and goes back to the login screen.
 */
public class SessionExpiredDialog {

    private static SessionExpiredDialog instance;

    private AlertDialog dialog;

    private Activity mActivity;

    public static SessionExpiredDialog getInstance() {
        if (instance == null) {
            instance = new SessionExpiredDialog();
        }
        return instance;
    }

    public void show(final Activity activity) {
        // Already up on this screen
        if (dialog != null && dialog.isShowing() && mActivity == activity) {
            return;
        }
        mActivity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the session is always cleared through OK.
        builder.setCancelable(false);
        builder.setMessage(R.string.sessionExpired);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Blanks the token and the user, as MainActivity.doDeconnexion does.
                App.getInstance().setUserToken("");
                SharedPreferences.Editor editor = App.getInstance().getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).edit();
                editor.putString("fr.quamedex.patv_mobile.user", "");
                editor.commit();

                EventBus.getDefault().post(new UserEvent("logout"));

                // MainActivity opens the login screen itself on that event. Any other screen
                // clears the task and opens it here.
                if (!(activity instanceof MainActivity)) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
            }
        });
        dialog = builder.show();
    }
}
