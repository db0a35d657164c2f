/*
 * Shows a fixed six-row list of notification kinds. Rows 0–3 open NotificationActivity and row 5
 * opens AddresseeActivity, both started for a result so that a RESULT_OK reply closes this screen
 * too. Row 4 sends a back-home notification at once. It shows progress, then sends the stored
 * token and sender and cared fields taken from the stored user. On success it shows a check popup
 * with a Runnable that finishes the activity. The adapter draws each row's icon and label from
 * NotificationType and string resources at the same positions the click handler uses.
 */
package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.NotificationType;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewNotificationActivity extends BaseActivity
{
    /**
     * Request codes that let onActivityResult recognise the two child screens; they only need to
     * differ from each other.
     */
    private static final int NOTIFICATION_ACTIVITY = 291;
    private static final int ADDRESSEE_ACTIVITY = 564;

    /**
     * Kept because inside the anonymous click listener "this" refers to the listener, not the
     * activity.
     */
    private Context mContext;

    // maintain a reference to the ListView
    private ListView mListView;
    // maintain a reference to the ListView adapter
    private CustomListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_notification);

        mContext = this;

        // obtain a reference to the ListView in this activity
        mListView = findViewById(R.id.list);
        // pass this to the ListView's adapter along with the layout reference
        mListAdapter = new CustomListAdapter(this, R.layout.new_notification_item);
        // set the adapter and the listener for the item click
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions must match the adapter's getView switch, or a row's label would
                // trigger another row's action.
                switch (position)
                {
                    case 0: // good notification
                        Intent notificationActivity = new Intent(mContext, NotificationActivity.class);
                        // The "id" extra carries a resource id telling NotificationActivity which
                        // kind to compose; rows 0 to 3 differ only in this value.
                        notificationActivity.putExtra("id", R.id.itemGood);

                        startActivityForResult(notificationActivity, NOTIFICATION_ACTIVITY);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                        break;
                    case 1: // bad notification
                        notificationActivity = new Intent(mContext, NotificationActivity.class);
                        notificationActivity.putExtra("id", R.id.itemBad);

                        startActivityForResult(notificationActivity, NOTIFICATION_ACTIVITY);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                        break;
                    case 2: // coordination notification
                        notificationActivity = new Intent(mContext, NotificationActivity.class);
                        notificationActivity.putExtra("id", R.id.itemCoord);

                        startActivityForResult(notificationActivity, NOTIFICATION_ACTIVITY);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                        break;
                    case 3: // away from home notification
                        notificationActivity = new Intent(mContext, NotificationActivity.class);
                        notificationActivity.putExtra("id", R.id.itemAbs);

                        startActivityForResult(notificationActivity, NOTIFICATION_ACTIVITY);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                        break;
                    case 4: // back home notification
                        // Progress is shown before the request is built; the response and error
                        // callbacks then show their popups.
                        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.sending));

                        final WebRequest request = WebConstants.createWebRequest(mThisActivity, 8,
                                new Response.Listener<JSONObject>()
                                {
                                    @Override
                                    public void onResponse(JSONObject response)
                                    {
                                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                finish();
                                            }
                                        });
                                    }
                                },
                                new Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse(VolleyError error)
                                    {
                                        // Any Volley error, including a server error reply, shows
                                        // the network-unavailable message.
                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                    }
                                });

                        HashMap<String, String> headers = new HashMap<>();
                        // If no token is stored, the header is sent with an empty string.
                        String token = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", "");
                        headers.put("Authorization", token);
                        request.addHeaders(headers);

                        JSONObject params = new JSONObject();
                        // A missing or unparsable stored user, or a missing field, shows an error
                        // here and nothing is queued.
                        try
                        {
                            // get the caller user from preferences
                            JSONObject user = new JSONObject(mContext.getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE).getString("fr.quamedex.patv_mobile.user", ""));

                            params.put("from_id",    user.getString("id"));
                            // The label joins the names with one space: first_name "A" and
                            // last_name "B" give "A B".
                            params.put("from_label", user.getString("first_name") + " " + user.getString("last_name"));

                            // A cared user reports their own id; any other role uses the id held
                            // in FollowUpActivity.idAide.
                            if (user.getString("role").equalsIgnoreCase("cared"))
                                params.put("cared_id", user.getString("id"));
                            else
                                params.put("cared_id", FollowUpActivity.idAide);

                            params.put("type", NotificationType.backHome.getPlatformRepresentation());
                        }
                        catch (JSONException e)
                        {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.error));
                            // This break leaves the switch before addParams, so a failed build
                            // sends nothing.
                            break;
                        }

                        request.addParams(params);

                        App.getInstance().addToRequestQueue(request);

                        break;
                    case 5: // follow-up book
                        Intent addresseeActivity = new Intent(mContext, AddresseeActivity.class);
                        addresseeActivity.putExtra("id", R.id.itemFollowUpBook);

                        startActivityForResult(addresseeActivity, ADDRESSEE_ACTIVITY);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from either child closes this list as well; any other result leaves it open.
        if ((requestCode == NOTIFICATION_ACTIVITY || requestCode == ADDRESSEE_ACTIVITY) && resultCode == RESULT_OK) finish();
    }

    // a custom adapter
    private class CustomListAdapter extends ArrayAdapter<String>
    {
        private Context mContext;

        public CustomListAdapter(Context context, int listItemResourceId)
        {
            super(context, listItemResourceId);

            mContext = context;
        }

        @Override
        public int getCount()
        {
            // Fixed at 6 to match the six cases in getView and in the click handler.
            return 6;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent)
        {
            Holder holder;

            // A new row is inflated and its views looked up once; recycled rows reuse the Holder
            // stored in their tag.
            if (rowView == null)
            {
                // The cast requires an Activity context, which the constructor receives as this.
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();

                rowView = inflater.inflate(R.layout.new_notification_item, parent, false);
                holder.ivIcon = rowView.findViewById(R.id.icon);
                holder.tvText = rowView.findViewById(R.id.text);
                // store the holder with the view
                rowView.setTag(holder);
            }
            else
                holder = (Holder)rowView.getTag();

            // Every call rebinds icon and text, because a recycled row may still show another
            // position's content.
            switch (position)
            {
                case 0: // good notification
                    holder.ivIcon.setImageDrawable(NotificationType.good.getDisplayIcon());
                    holder.tvText.setText(mContext.getString(R.string.itemGood));
                    break;
                case 1: // bad notification
                    holder.ivIcon.setImageDrawable(NotificationType.bad.getDisplayIcon());
                    holder.tvText.setText(mContext.getString(R.string.itemBad));
                    break;
                case 2: // coordination notification
                    holder.ivIcon.setImageDrawable(NotificationType.coordination.getDisplayIcon());
                    holder.tvText.setText(mContext.getString(R.string.itemCoordination));
                    break;
                case 3: // away from home notification
                    holder.ivIcon.setImageDrawable(NotificationType.notHere.getDisplayIcon());
                    holder.tvText.setText(mContext.getString(R.string.itemAwayFromHome));
                    break;
                case 4: // back home notification
                    holder.ivIcon.setImageDrawable(NotificationType.backHome.getDisplayIcon());
                    holder.tvText.setText(mContext.getString(R.string.itemBackHome));
                    break;
                case 5: // follow-up book
                    holder.ivIcon.setImageDrawable(NotificationType.followUpBook.getDisplayIcon());
                    holder.tvText.setText(mContext.getString(R.string.followUpBook));
                    break;
            }

            return rowView;
        }

        // for "view holder" design pattern
        private class Holder
        {
            ImageView ivIcon;
            TextView  tvText;
        }
    }
}
