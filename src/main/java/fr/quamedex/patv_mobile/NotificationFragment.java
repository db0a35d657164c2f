/*
 * Shows the preset list on page 0 of NotificationActivity and sends a preset notification when a
 * row is tapped. The menu id passed to newInstance decides both the rows CustomListAdapter draws
 * and what each tap does: R.id.itemAbs gives 2 rows, R.id.itemBad and R.id.itemGood give 6, and
 * any other id gives an empty list. The last row of each list hands over to the activity's message
 * page through onClickMessageParticulier, and every other row calls sendNotifToCareGroup with a
 * fixed NotificationType and an empty message. That method builds its JSON the same way as the
 * activity's own send, without the addressee fields, and on success finishes the host activity
 * with RESULT_OK.
 */
package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.NotificationType;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment containing a simple view.
 */
public class NotificationFragment extends Fragment {

    /**
     * Bundle key for the menu id given to newInstance.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * Menu id that chose the list. It stays 0 when no arguments were set, which matches no case
     * below and so gives an empty list.
     */
    private int mParam1;

    /**
     * Host activity, cast so onClickMessageParticulier can be called; it also serves as the
     * context for popups and preferences.
     */
    private NotificationActivity mThisActivity;

    private CustomListAdapter mListAdapter;
    private ListView mListView;

    /**
     * Stores the id in the arguments bundle so a fragment recreated by the framework reads it
     * again in onCreate.
     */
    public static NotificationFragment newInstance(int param) {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment when activity is restarted
        setRetainInstance(true);

        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Taken on every view creation, since the retained fragment outlives its activity. The
        // cast requires the host activity to be a NotificationActivity.
        mThisActivity = (NotificationActivity) getActivity();

        View view = inflater.inflate(R.layout.activity_new_notification, container, false);

        view.findViewById(R.id.preciser).setVisibility(View.VISIBLE);

        mListView = (ListView) view.findViewById(R.id.list);

        // The adapter holds no items; getCount and getView below produce the rows from mParam1.
        mListAdapter = new CustomListAdapter(mThisActivity, R.layout.new_notification_item);

        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row positions here must match the labels getView sets for the same mParam1. For
                // example, with R.id.itemBad, position 2 sends badSociability, matching the
                // itemBadSociability label.
                switch (mParam1) {
                    case R.id.itemAbs :
                        switch (position) {
                            case 0:
                                // Preset rows pass an empty message, which sendNotifToCareGroup
                                // leaves out of the payload.
                                sendNotifToCareGroup(NotificationType.notHere, "");
                                break;
                            case 1:
                                // The last row switches to page 1 to type a message instead of
                                // sending at once.
                                mThisActivity.onClickMessageParticulier();

                                break;
                        }

                        break;
                    case R.id.itemBad :
                        switch (position) {
                            case 0:
                                sendNotifToCareGroup(NotificationType.bad, "");
                                break;
                            case 1:
                                sendNotifToCareGroup(NotificationType.badSleep, "");
                                break;
                            case 2:
                                sendNotifToCareGroup(NotificationType.badSociability, "");
                                break;
                            case 3:
                                sendNotifToCareGroup(NotificationType.badAppetite, "");
                                break;
                            case 4:
                                sendNotifToCareGroup(NotificationType.badMood, "");
                                break;
                            case 5:
                                mThisActivity.onClickMessageParticulier();

                                break;
                        }
                        break;
                    case R.id.itemGood :
                        switch (position) {
                            case 0:
                                sendNotifToCareGroup(NotificationType.good, "");
                                break;
                            case 1:
                                sendNotifToCareGroup(NotificationType.goodSleep, "");
                                break;
                            case 2:
                                sendNotifToCareGroup(NotificationType.goodSociability, "");
                                break;
                            case 3:
                                sendNotifToCareGroup(NotificationType.goodAppetite, "");
                                break;
                            case 4:
                                sendNotifToCareGroup(NotificationType.goodMood, "");
                                break;
                            case 5:
                                mThisActivity.onClickMessageParticulier();

                                break;
                        }
                        break;
                }
            }
        });

        return view;
    }

    /**
     * Draws the preset rows for mParam1 with a fixed count and fixed labels, reusing each row view
     * through a Holder stored in its tag.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {

        /**
         * Must be an Activity, since getView casts it to get a layout inflater.
         */
        private Context mContext;

        /**
         * Caches a row's views so that recycled rows skip findViewById.
         */
        private class Holder {
            ImageView ivIcon;
            TextView tvText;
        }

        /**
         * The resource id goes to ArrayAdapter, but getView inflates the rows itself.
         */
        public CustomListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;
        }

        /**
         * Overrides ArrayAdapter's count because the adapter holds no items. Example:
         * R.id.itemGood gives 6, for positions 0 to 5, and any id not listed gives 0.
         */
        @Override
        public int getCount() {
            int result = 0;

            switch (mParam1) {
                case R.id.itemAbs :
                    result = 2;

                    break;
                case R.id.itemBad :
                case R.id.itemGood :
                    result = 6;

                    break;
            }

            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Holder holder;

            // A null convertView means a fresh row: it is inflated and its holder stored in the
            // tag. Otherwise the recycled row's holder is reused.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                view = inflater.inflate(R.layout.new_notification_item, parent, false);

                holder.ivIcon = (ImageView) view.findViewById(R.id.icon);
                holder.tvText = (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            // The icon is hidden and the text centred on every bind, so fresh and recycled rows
            // look the same.
            holder.ivIcon.setVisibility(View.GONE);
            holder.tvText.setGravity(Gravity.CENTER);

            // Labels per position, in the same order as the cases in the click handler.
            switch (mParam1) {
                case R.id.itemAbs :
                    switch (position) {
                        case 0:
                            holder.tvText.setText(R.string.itemToday);

                            break;
                        case 1:
                            holder.tvText.setText(R.string.itemParticularMessage);

                            break;
                    }

                    break;
                case R.id.itemBad :
                    switch (position) {
                        case 0:
                            holder.tvText.setText(R.string.itemBadGeneralMood);

                            break;
                        case 1:
                            holder.tvText.setText(R.string.itemBadSleep);

                            break;
                        case 2:
                            holder.tvText.setText(R.string.itemBadSociability);

                            break;
                        case 3:
                            holder.tvText.setText(R.string.itemBadAppetite);

                            break;
                        case 4:
                            holder.tvText.setText(R.string.itemBadMorale);

                            break;
                        case 5:
                            holder.tvText.setText(R.string.itemParticularMessage);

                            break;
                    }

                    break;
                case R.id.itemGood :
                    switch (position) {
                        case 0:
                            holder.tvText.setText(R.string.itemGoodGeneralMood);

                            break;
                        case 1:
                            holder.tvText.setText(R.string.itemGoodSleep);

                            break;
                        case 2:
                            holder.tvText.setText(R.string.itemGoodSociability);

                            break;
                        case 3:
                            holder.tvText.setText(R.string.itemGoodAppetite);

                            break;
                        case 4:
                            holder.tvText.setText(R.string.itemGoodMorale);

                            break;
                        case 5:
                            holder.tvText.setText(R.string.itemParticularMessage);

                            break;
                    }

                    break;
            }

            return view;
        }
    }

    /**
     * Shows progress, then builds and queues a request with the sender, cared id, type and any
     * message. Success shows a check popup whose callback finishes the host activity with
     * RESULT_OK. A Volley error shows the no-internet popup and leaves the list open for another
     * try.
     */
    private void sendNotifToCareGroup(NotificationType notificationType, String message) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, this.getString(R.string.sending));

        // Manage send to webservice
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
                    @Override
                    public void run() {
                        // The result is set on the host activity, since a Fragment has no
                        // setResult of its own.
                        mThisActivity.setResult(Activity.RESULT_OK);
                        mThisActivity.finish();
                    }
                });
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        };

        // Same request code 8 as NotificationActivity's send.
        WebRequest wr = WebConstants.createWebRequest(mThisActivity, 8, responseListener, errorListener);

        Map<String, String> header = new HashMap<String, String>();
        // Preferences are read through the host activity because a Fragment is not a Context.
        header.put("Authorization", mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));

        wr.addHeaders(header);

        JSONObject jobj = new JSONObject();

        try {
            // A missing or incomplete stored user throws JSONException, which shows an error and
            // sends nothing.
            JSONObject user = new JSONObject(mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.user", ""));

            jobj.put("from_id", user.getString("id"));
            jobj.put("from_label", user.getString("first_name") + " " + user.getString("last_name"));

            // A user whose role equals "cared", ignoring case, is both sender and cared id; any
            // other role takes FollowUpActivity.idAide.
            if (user.getString("role").equalsIgnoreCase("cared")) {
                jobj.put("cared_id", user.getString("id"));
            } else {
                jobj.put("cared_id", FollowUpActivity.idAide);
            }

            // The type comes from the tapped row rather than from the menu id, so sub-types such
            // as goodSleep can be sent.
            jobj.put("type", notificationType.getPlatformRepresentation());

            // Every caller in this fragment passes "", so no message key is sent from here.
            if (!message.equals("")) {
                jobj.put("message", message);
            }
        } catch (JSONException e) {
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.error));
            return;
        }

        wr.addParams(jobj);

        // Queued asynchronously; the listeners above handle the reply.
        App.getInstance().addToRequestQueue(wr);
    }
}
