/*
 * Binds a list of JSON records to rows that show a display name and a round avatar. The name comes
 * from first_name and last_name, or from caredLabel when either is missing. The avatar id comes
 * from id or else caredId, and the image is fetched through the app's shared Volley ImageLoader.
 * Row taps are not handled here but are forwarded to ListFragment's static onItemClick, which maps
 * the row back to its record.
 */
package fr.quamedex.patv_mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.Holder> {

    /**
     * Holds the list it was given rather than a copy; ListFragment passes its own array, so
     * refills there appear after notifyDataSetChanged.
     */
    private ArrayList<JSONObject> mResultArray;
    private BaseActivity mActivity;

    static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tt;
        CircularImageView imageView;
        /**
         * The last avatar load started for this row. It is kept so that a recycled row can cancel
         * it before loading another record's avatar.
         */
        ImageLoader.ImageContainer avatarRequest;

        public Holder(View v) {
            super(v);
            tt = (TextView) v.findViewById(R.id.nameTextView);
            imageView = (CircularImageView) v.findViewById(R.id.groupImageView);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Passes the row view; the fragment turns it into a position through its layout
            // manager.
            ListFragment.onItemClick(view);
        }
    }

    public ListAdapter(BaseActivity act, ArrayList<JSONObject> data) {
        mResultArray = data;
        mActivity = act;
    }

    @Override
    public ListAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(mActivity).inflate(R.layout.listitem_groupe, parent, false);
        ListAdapter.Holder holder = new ListAdapter.Holder(viewItem);
        return holder;
    }

    @Override
    public void onBindViewHolder(ListAdapter.Holder holder, int index) {
        JSONObject b = mResultArray.get(index);

        if (b != null) {

            if (holder.tt != null) {
                try {
                    // getString throws for a missing key, so a record lacking either name field
                    // falls back to caredLabel. If that is missing too, the row keeps the text its
                    // recycled view last held.
                    holder.tt.setText(b.getString("first_name") + " " + b.getString("last_name"));
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                    try {
                        holder.tt.setText(b.getString("caredLabel"));
                    } catch (
                            JSONException f) {
                        f.printStackTrace();
                    }
                }
            }

            String id = "";
            try {
                id = b.getString("id");
            } catch (JSONException e) {
                try {
                    id = b.getString("caredId");
                } catch (JSONException f)
                {
                    // no id available: the default avatar is shown
                }
            }

            // Without this cancel, a slow response for the row's previous record could land on the
            // image after rebinding.
            if (holder.avatarRequest != null) {
                holder.avatarRequest.cancelRequest();
            }
            // With no id, the default avatar is set directly. Otherwise the listener shows the
            // same default while loading and on error.
            if( id.isEmpty() ) {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.avatar_default));
            }
            else {
                holder.avatarRequest = App.getInstance().getImageLoader().get(WebConstants.getAvatarUrl(mActivity, id),
                        ImageLoader.getImageListener(holder.imageView, R.drawable.avatar_default, R.drawable.avatar_default));
            }
        }
    }

    // Return size of data (listItems)
    @Override
    public int getItemCount() {
        if (mResultArray != null) {
            return mResultArray.size();
        } else {
            return 0;
        }
    }

}
