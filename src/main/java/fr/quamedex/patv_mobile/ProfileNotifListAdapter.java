/*
 * Binds notifications stored as JSON objects in an insertion-ordered map to rows of a
 * RecyclerView, with one row per map value. Each bind takes the value at the row position and
 * fills in an icon from its "type", a date line, an addressee line and the message text. The mode
 * passed to the constructor decides which date key is read and whether the accept and refuse
 * buttons appear. Mode 1 reads "createdAt" and shows the buttons; any other mode reads
 * "created_at" and puts the issuer label before the date. Dates are parsed as UTC and shown in the
 * device's locale and time zone.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.quamedex.patv_mobile.Models.NotificationType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNotifListAdapter extends RecyclerView.Adapter<ProfileNotifListAdapter.Holder>{
    private Context mContext;

    /**
     * Keys are never read here; only the values are shown, so the map's iteration order is the row
     * order.
     */
    private LinkedHashMap<String, JSONObject> mResultArray;

    /**
     * Only the value 1 is tested; every other value uses the issuer-label date layout without
     * buttons.
     */
    private int mType = 0;

    /**
     * Looks up each child view once, when the row is inflated, so a bind only sets values.
     */
    static class Holder extends RecyclerView.ViewHolder
    {
        TextView tvAddressee;
        TextView tvTitle;
        ImageView ivNotif;
        LinearLayout llButtons;
        Button bAccept;
        Button bRefuse;
        TextView tvDate;

        public Holder(View view)
        {
            super(view);

            ivNotif = (ImageView)view.findViewById(R.id.notifImageView);
            tvDate = (TextView)view.findViewById(R.id.notifDateTextView);
            tvAddressee = (TextView)view.findViewById(R.id.addresseeTextView);
            tvTitle = (TextView)view.findViewById(R.id.notifTextView);
            llButtons = view.findViewById(R.id.layoutbuttons);
            bAccept = view.findViewById(R.id.buttonAccept);
            bRefuse = view.findViewById(R.id.buttonRefuse);
        }
    }

    /**
     * One listener is shared by both buttons of every row, and each button carries its row
     * position as its tag.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };


    /**
     * The map is kept by reference, not copied, so getItemCount and onBindViewHolder see whatever
     * it holds when they run.
     */
    public ProfileNotifListAdapter(Context c, LinkedHashMap<String, JSONObject> array, int type)
    {
        mResultArray = array;
        mContext = c;
        mType = type;
    }

    @NonNull
    @Override

    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View listItem = LayoutInflater.from(mContext).inflate(R.layout.profile_listitem, parent, false);
        Holder result = new ProfileNotifListAdapter.Holder(listItem);
        return result;
    }



    @Override
    public void onBindViewHolder(@NonNull Holder holder, int i) {

        // The values are copied into a list on each bind so that position i can be indexed. Row i
        // is the i-th value in iteration order, so the third inserted entry fills row 2.
        ArrayList<JSONObject> resultArrayFinal = new ArrayList<>(mResultArray.values());

        JSONObject object = resultArrayFinal.get(i);

        if (object != null) {

            String type = "";
            try {
                // If "type" is missing, the empty string is left in place and passed to
                // NotificationType to choose the icon.
                type = object.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.ivNotif.setImageDrawable(NotificationType.Companion.from(type).getDisplayIcon());
            // Cleared first, so a row whose date can't be read doesn't keep a recycled row's one.
            holder.tvDate.setText("");

            if(mType==1)
            {
                // The input must have exactly three fraction digits and a literal Z, and is read
                // as UTC. Any other shape throws ParseException, and then the date stays empty and
                // the buttons hidden for this row.
                final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
                isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date;
                // The buttons are hidden before parsing and shown again only after the date is
                // set, so a recycled row never keeps visible buttons from another notification.
                holder.llButtons.setVisibility(View.GONE);
                try {

                    date = isoFormat.parse(object.getString("createdAt"));
                    holder.tvDate.setText(mContext.getResources().getString(R.string.the)+" "+getRepresentation(date));

                    holder.llButtons.setVisibility(View.VISIBLE);
                    holder.bAccept.setTag(i);
                    holder.bAccept.setOnClickListener(mClickListener);
                    // The enabled state and the color filter are reset on each bind, whatever an
                    // earlier bind or click left on these recycled buttons.
                    holder.bAccept.setEnabled(true);
                    holder.bAccept.getBackground().setColorFilter(null);

                    holder.bRefuse.setTag(i);
                    holder.bRefuse.setOnClickListener(mClickListener);
                    holder.bRefuse.setEnabled(true);
                    holder.bRefuse.getBackground().setColorFilter(null);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                }
            }
            else
            {
                final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
                isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date;
                try {
                    // Other modes read the snake_case key. A missing "issuer_label" also throws,
                    // which leaves the date empty.
                    date = isoFormat.parse(object.getString("created_at"));
                    holder.tvDate.setText(object.getString("issuer_label") +", "+ mContext.getResources().getString(R.string.the) +" "+getRepresentation(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The view is made visible again on success, because a missing "addressee_label"
                // hides it and the row may be reused.
                holder.tvAddressee.setText(mContext.getString(R.string.addressee)+" : "+object.getString("addressee_label"));
                holder.tvAddressee.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                holder.tvAddressee.setVisibility(View.GONE);
            }
            try {
                holder.tvTitle.setText(object.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static String getRepresentation(Date mDate)
    {
        // Uses the medium date style with the short time style in the default locale. The default
        // time zone turns the UTC instant into local time, so 12:00 UTC shows as 14:00 on a device
        // two hours ahead.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());
        String formattedDate = df.format(mDate);

        return formattedDate;
    }

    @Override
    public int getItemCount() {
        // Matches the size of the list built in onBindViewHolder, so every position passed there
        // is in range.
        return mResultArray.size();
    }

}
