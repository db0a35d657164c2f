/*
 * Hosts a screen for sending a notification or a typed message from the stored user. The id extra
 * selects the flow: for R.id.itemCoord and R.id.itemFollowUpBook the pager has a single
 * MessageFragment page, and otherwise page 0 is a NotificationFragment list and page 1 a
 * MessageFragment. onResume builds the adapter once per screen, and NotificationFragment calls
 * onClickMessageParticulier to move to page 1. Home or back returns to page 0 through
 * setCurrentPage1, which reverses the action bar and menu changes. onClickButtonEnvoyer checks the
 * typed text, builds a JSON payload from the stored user and the id, and queues a web request
 * whose success closes the screen with RESULT_OK.
 */
package fr.quamedex.patv_mobile;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.NotificationType;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity implements MessageFragment.OnMessageFragmentInteractionListener {

    /**
     * Menu item id that opened this screen, read from the "id" extra and 0 when the extra is
     * absent. It picks the pager layout, the title and the notification type that is sent.
     */
    private int id;
    /**
     * Recipient passed on to MessageFragment; in the R.id.itemFollowUpBook flow it is also sent as
     * to_id and to_label. Either value is null when its extra is absent.
     */
    private String addresseeId;
    private String addresseeName;

    /**
     * Static and replaced by each new screen. Other classes reach the pager through these fields.
     */
    public static NotifPagerAdapter mNotifPagerAdapter;
    public static NonSwipeableViewPager mViewPagerNotif;

    /**
     * Kept from onCreateOptionsMenu so page changes can hide or show every menu item; it is null
     * until the menu has been created.
     */
    private Menu mMenu;
    /**
     * Looked up again on each send click, not once at creation.
     */
    private EditText mEditTextMessage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        // Extras are read on a fresh start and again on recreation, which keeps the same intent.
        if (getIntent() != null) {
            // The default 0 matches no generated R.id value, so a missing extra gives the two-page
            // layout and the "other" type at send time.
            id = getIntent().getIntExtra("id", 0);
            addresseeId = getIntent().getStringExtra("addresseeId");
            addresseeName = getIntent().getStringExtra("addresseeName");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_notif, menu);

        // Get access to global Menu
        mMenu = menu;

        // Change home item of actionbar
        final ActionBar ab = getSupportActionBar();
        // The action bar can be null when the theme has none; then the home and title setup is
        // skipped.
        if (ab != null) {
            // Page 0 starts without the up arrow; onClickMessageParticulier turns it on for page
            // 1, and setCurrentPage1 turns it off again.
            ab.setHomeButtonEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowHomeEnabled(false);

            // Write the title
            if (id == R.id.itemCoord || id == R.id.itemFollowUpBook) {
                ab.setTitle(mThisActivity.getResources().getString(R.string.message));
            }
        }

        // Returning true makes the inflated menu appear.
        return true;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter and pager setup are built once per screen, so a later resume keeps the page.
        if (((NonSwipeableViewPager) findViewById(R.id.pagerNotif)).getAdapter() == null) {
            updateStartUI();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back to the first page, the pass item closes the screen
        int id = item.getItemId();

        // The up arrow is enabled only while page 1 is shown, so this path leads back to the list
        // on page 0.
        if (id == android.R.id.home) {
            setCurrentPage1();

            return true;
        } else if(id == R.id.action_pass) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a new adapter and stores it and the pager in the static fields, replacing any left by
     * an earlier screen. With paging disabled, this class changes pages only through
     * setCurrentItem in onClickMessageParticulier and setCurrentPage1.
     */
    private void updateStartUI() {
        // Create the adapter that will return a fragment for each of the primary sections
        // of the app.
        mNotifPagerAdapter = new NotifPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPagerNotif = (NonSwipeableViewPager) findViewById(R.id.pagerNotif);
        mViewPagerNotif.setPagingEnabled(false);
        mViewPagerNotif.setAdapter(mNotifPagerAdapter);

        // Makes the pager ask getCount and getItem again, using the id read in onCreate.
        mNotifPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Called by NotificationFragment when its last row is tapped. It moves to page 1 (the
     * MessageFragment), shows the up arrow, sets the message title and hides every item of the
     * options menu. It needs mMenu, so onCreateOptionsMenu must have run first.
     */
    public void onClickMessageParticulier() {
        // Index 1 exists only in the two-page layout, where getCount returns 2.
        mViewPagerNotif.setCurrentItem(1, true);

        // Change home item of actionbar
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(false);

            // Write the title
            ab.setTitle(getResources().getString(R.string.message));

            // Hide the valid button
            for (int i=0; i<mMenu.size(); i++) {
                MenuItem item = mMenu.getItem(i);
                item.setVisible(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back on page 0 closes the screen; on page 1 it returns to the list instead of leaving.
        int index = mViewPagerNotif.getCurrentItem();

        if (index==0) {
            finish();
        } else if(index==1) {
            setCurrentPage1();
        }
    }


    /**
     * A [FragmentStatePagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class NotifPagerAdapter extends FragmentStatePagerAdapter {

        public NotifPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Example: id R.id.itemBad gives a NotificationFragment for that id on page 0 and a
         * MessageFragment on page 1, while R.id.itemCoord gives one MessageFragment on page 0. A
         * position outside 0 and 1 gets an empty Fragment.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    if (id == R.id.itemCoord || id == R.id.itemFollowUpBook) {
                        return  MessageFragment.newInstance(id, addresseeId, addresseeName);
                    } else {
                        return NotificationFragment.newInstance(id);
                    }
                case 1:
                    return  MessageFragment.newInstance(id, addresseeId, addresseeName);
            }
            return new Fragment();

        }

        /**
         * The count must agree with getItem and with the page indexes used by
         * onClickMessageParticulier and onBackPressed.
         */
        @Override
        public int getCount() {
            // Show 1 or 2 pages.

            if (id == R.id.itemCoord || id == R.id.itemFollowUpBook) {
                return 1;
            } else {
                return 2;
            }
        }
    }




    /**
     * Required by MessageFragment's listener interface; this screen does nothing with the
     * callback.
     */
    @Override
    public void onMessageFragmentInteraction(Uri uri) {

    }

    /**
     * Returns to page 0 and reverses onClickMessageParticulier: it hides the up arrow, sets the
     * specify title and makes every menu item visible again.
     */
    private void setCurrentPage1() {
        mViewPagerNotif.setCurrentItem(0, true);

        // Change home item of actionbar
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowHomeEnabled(false);

            // Write the title
            ab.setTitle(getResources().getString(R.string.specify));

            // Show the valid button
            for (int i=0; i<mMenu.size(); i++) {
                MenuItem item = mMenu.getItem(i);
                item.setVisible(true);
            }
        }
    }


    /**
     * Send handler for the message page. An empty message only puts an error on the field and
     * focuses it. Otherwise it shows progress, builds the request and queues it with a payload
     * holding the sender from the stored user, the cared id, a type chosen from the id field and
     * the message.
     */
    public void onClickButtonEnvoyer(View v) {
        // Get message in case of "message particulier"
        mEditTextMessage = (EditText)findViewById(R.id.editTextMessage);
        String message = mEditTextMessage.getText().toString();
        if (TextUtils.isEmpty(message)) {
            mEditTextMessage.setError(getResources().getString(R.string.fieldRequiredError));
            mEditTextMessage.requestFocus();
        } else {
            App.getInstance().getInfoManager().showProgress(mThisActivity, this.getString(R.string.sending));

            // Manage send to webservice
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            };
            // Any Volley error shows the no-internet message, and the screen stays open so the
            // text can be sent again.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                }
            };

            // Uses the same request code 8 as NotificationFragment's send.
            WebRequest wr = WebConstants.createWebRequest(mThisActivity, 8, responseListener, errorListener);

            Map<String, String> header = new HashMap<String, String>();
            // The stored token goes unchanged into the Authorization header, read from the same
            // preferences file as the user below.
            header.put("Authorization", getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));

            wr.addHeaders(header);

            JSONObject jobj = new JSONObject();

            try {
                // If the stored user is missing or lacks a field, the JSONException below shows an
                // error and nothing is sent.
                JSONObject user = new JSONObject(getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.user", ""));

                jobj.put("from_id", user.getString("id"));
                jobj.put("from_label", user.getString("first_name") + " " + user.getString("last_name"));

                // A user whose role equals "cared", ignoring case, is both sender and cared id;
                // any other role takes FollowUpActivity.idAide as cared_id.
                if (user.getString("role").equalsIgnoreCase("cared")) {
                    jobj.put("cared_id", user.getString("id"));
                } else {
                    jobj.put("cared_id", FollowUpActivity.idAide);
                }

                // Maps the menu id to a platform type: for example R.id.itemBad sends the bad
                // type, and an id matching no case, such as the default 0, sends other.
                switch (id) {
                    case R.id.itemAbs :
                        jobj.put("type", NotificationType.notHere.getPlatformRepresentation());
                        break;
                    case R.id.itemBad :
                        jobj.put("type", NotificationType.bad.getPlatformRepresentation());
                        break;
                    case R.id.itemFollowUpBook :
                        // to_id is put only when an addressee id was passed, while to_label is put
                        // unconditionally; JSONObject.put drops the key when the name is null.
                        if (addresseeId != null) {
                            jobj.put("to_id", addresseeId);
                        }
                        jobj.put("to_label", addresseeName);

                        jobj.put("type", NotificationType.followUpBook.getPlatformRepresentation());
                        break;
                    case R.id.itemGood :
                        jobj.put("type", NotificationType.good.getPlatformRepresentation());
                        break;
                    case R.id.itemRetour:
                        jobj.put("type", NotificationType.backHome.getPlatformRepresentation());
                        break;
                    case R.id.itemCoord:
                        jobj.put("type", NotificationType.coordination.getPlatformRepresentation());
                        break;
                    default:
                        jobj.put("type", NotificationType.other.getPlatformRepresentation());
                        break;
                }
                if (!message.equals("")) {
                    jobj.put("message", message);
                }
            } catch (JSONException e) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.error));
                return;
            }

            wr.addParams(jobj);

            // The request runs asynchronously, and the listeners above handle the reply.
            App.getInstance().addToRequestQueue(wr);
        }
    }
}
