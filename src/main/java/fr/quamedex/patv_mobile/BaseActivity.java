package fr.quamedex.patv_mobile;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import fr.quamedex.patv_mobile.events.UserEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Parent of every app screen except the splash. It shows the up arrow, which closes the screen,
 * listens to user events while started, and hides the info popup when the screen pauses.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Width of one cell of the photo grid, in dp.
     */
    private static final float GRID_CELL_WIDTH_DP = 120;

    protected BaseActivity mThisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A popup left on a screen that goes away could no longer be dismissed.
        getApp().getInfoManager().hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public App getApp() {
        return (App) getApplication();
    }

    /**
     * Number of photo grid columns that fit the screen width, at least one.
     */
    public int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return Math.max(1, (int) (screenWidthDp / GRID_CELL_WIDTH_DP));
    }

    /**
     * Does nothing here. Subclasses override it to react to "login" and "logout".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent userEvent) {
    }
}
