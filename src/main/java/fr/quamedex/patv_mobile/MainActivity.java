/*
 * Hosts a two-page pager that cannot be swiped: page 0 is a ListFragment of subscribers and page 1
 * an AccountFragment. Pages change only through the account menu item, the home/up button and the
 * back key. Each of these goes through setCurrentPage1 or setCurrentPage2, which also set menu
 * visibility and the action bar. Choosing a list entry opens CaredDashboardActivity with that
 * entry's JSON. Logging out sends a request with the stored token and regId, then clears the
 * stored session and returns to LoginActivity. The same clearing runs when a login or logout event
 * arrives while the app holds no user.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.events.UserEvent;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements ListFragment.ListFragmentListener
{
    private static SharedPreferences sharedPref;
    private NonSwipeableViewPager mViewPager;
    /**
     * Static, so every instance shares it; it stays null until onCreateOptionsMenu runs, which is
     * why the page methods check it before touching items.
     */
    private static Menu mMenu;
    /**
     * Starts as an empty object and keeps that value unless onCreate parses a stored user.
     */
    public JSONObject mUser = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        try
        {
            // With no stored user the default "" cannot be parsed, so the JSONException is caught
            // and mUser stays the empty object.
            mUser = new JSONObject(getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.user", ""));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        sharedPref = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);

        // set the adapter to the view pager
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), this);
        mViewPager = findViewById(R.id.pager);
        // With swiping off, only setCurrentPage1/2 move the pager, so the menu and action bar
        // always change together with the page.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(adapter);

        // On a fresh start neither page method runs and the pager stays on item 0. After a
        // restore, 1 reopens the account page and any other value, including a missing key read as
        // 0, reopens the list.
        if (savedInstanceState != null)
        {
            int pagerPage = savedInstanceState.getInt("pagerPage");

            if (pagerPage == 1) setCurrentPage2( );
            else                setCurrentPage1( );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the page index (0 or 1) that onCreate reads back after the activity is recreated.
        savedInstanceState.putInt("pagerPage", mViewPager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate the menu
        getMenuInflater().inflate(R.menu.menu_main, menu);

        mMenu = menu;

        if (mMenu != null)
        {
            // set icons tint color
            MenuItem menuItem = mMenu.findItem(R.id.action_account);
            if (menuItem != null)
            {
                Drawable icon = menuItem.getIcon();
                if (icon != null)
                {
                    // Drawables loaded from one resource share state, so mutate keeps the tint
                    // from spreading to other uses of the same icon.
                    icon.mutate();
                    icon.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Items are visible only on page 0. For example, when a restore reopened page 1 before
            // the menu existed, the items start hidden here.
            for (int i = 0; i < mMenu.size(); i++)
                mMenu.getItem(i).setVisible(mViewPager.getCurrentItem() == 0);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // switch on the item's id
        switch (item.getItemId())
        {
            // The up arrow is enabled only by setCurrentPage2, so this returns from the account
            // page to the list.
            case android.R.id.home:
                setCurrentPage1( );
                return true;
            case R.id.action_account:
                setCurrentPage2( );
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        int currentPage = mViewPager.getCurrentItem();

        // Back leaves the activity only from the list; from the account page it returns to the
        // list instead.
        if      (currentPage == 0)
                    finish();
        else if (currentPage == 1)
                    setCurrentPage1( );
    }

    /**
     * Shows the list page: all menu items are visible, the up arrow is hidden and the title is the
     * subscribers string.
     */
    private void setCurrentPage1()
    {
        mViewPager.setCurrentItem(0, true);

        if (mMenu != null)
            for (int i = 0; i < mMenu.size(); i++)
                mMenu.getItem(i).setVisible(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            String title = getResources().getString(R.string.subscribers);
            actionBar.setTitle(title);
        }
    }

    /**
     * Shows the account page: all menu items are hidden, the up arrow is enabled and the title is
     * the account string, mirroring setCurrentPage1.
     */
    private void setCurrentPage2()
    {
        mViewPager.setCurrentItem(1, true);

        if (mMenu != null)
            for (int i = 0; i < mMenu.size(); i++)
                mMenu.getItem(i).setVisible(false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            String title = getResources().getString(R.string.myAccount);
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onListFragmentInteraction(JSONObject data)
    {
        Intent caredDashboardActivity = new Intent(mThisActivity, CaredDashboardActivity.class);
        // A JSONObject cannot be put in an Intent directly, so it travels as its string form under
        // the key "json".
        caredDashboardActivity.putExtra("json", data.toString()); // serialize a JSON object
        startActivity(caredDashboardActivity);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onClickDeconnexion(View v)
    {
        // One listener serves both buttons; only the positive answer sends the request, and "no"
        // just closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    final WebRequest request = WebConstants.createWebRequest(App.getInstance(), 11,
                            new Response.Listener<JSONObject>()
                            {
                                @Override
                                public void onResponse(JSONObject response)
                                {
                                    // Success and error both lead to the local logout, so the
                                    // session is cleared even when the server call fails or there
                                    // is no network.
                                    doDeconnexion( );
                                }
                            },
                            new Response.ErrorListener()
                            {
                                @Override
                                public void onErrorResponse(VolleyError error)
                                {
                                    doDeconnexion( );
                                }
                            });

                    HashMap<String, String> headers = new HashMap<>();
                    // If no token is stored, the header is sent with an empty string.
                    String token = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", "");
                    headers.put("Authorization", token);
                    request.addHeaders(headers);

                    JSONObject params = new JSONObject();
                    // get the current regId
                    String regId = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("regId", "");
                    try
                    {
                        params.put("token", regId);
                        params.put("topic", "fr.quamedex.patv_presenceverte");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    request.addParams(params);

                    App.getInstance().addToRequestQueue(request);
                }
            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(mThisActivity);
        dialog.setMessage(getString(R.string.disconnectAlertText))
            .setPositiveButton(getString(R.string.yes), dialogClickListener)
            .setNegativeButton(getString(R.string.no), dialogClickListener)
            .show();
    }

    /**
     * Writes "" over the three keys instead of removing them. commit writes synchronously, so the
     * values are already cleared when LoginActivity starts. finish removes this screen from the
     * back stack.
     */
    public void doDeconnexion()
    {
        // get the preferences object for shared app preferences
        sharedPref = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
        // get the preferences editor
        SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();

        // overwrite the token, the user and the regId
        sharedPrefEdit.putString("fr.quamedex.patv_mobile.token", "");
        // An empty stored user fails to parse in onCreate next time, which leaves mUser empty.
        sharedPrefEdit.putString("fr.quamedex.patv_mobile.user", "");
        sharedPrefEdit.putString("regId", "");

        // commit the changes to the user's preferences
        sharedPrefEdit.commit();

        Intent iLogin = new Intent(mThisActivity, LoginActivity.class);
        startActivity(iLogin);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onUserEvent(UserEvent userEvent)
    {
        super.onUserEvent(userEvent);

        // Only "login" and "logout" events with an app user JSON of zero keys force the local
        // logout; other events are handled by the base class alone.
        if ((userEvent.type.equals("login") ||
             userEvent.type.equals("logout")   ) &&
            App.getInstance().getUserJSON().length() == 0)
        {
            doDeconnexion( );
        }
    }

    // a custom pager adapter with fragments
    public static class PagerAdapter extends FragmentStatePagerAdapter
    {
        private Context mContext;
        /**
         * Caches one fragment per position so getItem returns the same instance for each position
         * while this adapter lives.
         */
        private Fragment[] fragments;

        public PagerAdapter(FragmentManager fragmentManager, Context context)
        {
            super(fragmentManager);
            this.mContext = context;

            // getCount is called from the constructor, so it must not depend on fields set later;
            // here it gives an array of 2.
            fragments = new Fragment[getCount()];
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each fragment is created on first request and reused afterwards.
            if (fragments[position] == null)
                switch (position)
                {
                    case 0:
                        fragments[position] = new ListFragment();
                        break;
                    case 1:
                        fragments[position] = new AccountFragment();
                        break;
                    default:
                        fragments[position] = new Fragment();
                }

            return fragments[position];
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // These titles match the ones the page methods put in the action bar.
            switch (position)
            {
                case 0:
                    return mContext.getString(R.string.subscribers);
                case 1:
                    return mContext.getString(R.string.myAccount);
                default:
                    return "";
            }
        }
    }
}
