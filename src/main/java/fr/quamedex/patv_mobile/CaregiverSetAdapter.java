/*
 * Lists caregivers as rows with an avatar and full name, followed by one extra Other row. The
 * count is one more than the list size. The last position shows the default avatar and the other
 * label, without reading the list. Rows reuse views through a Holder stored as the view tag.
 */
package fr.quamedex.patv_mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.http_requests.WebConstants;

import java.util.ArrayList;

import org.json.JSONObject;

public class CaregiverSetAdapter extends ArrayAdapter<JSONObject> {
    private ArrayList<JSONObject> caregiverSet;
    private BaseActivity mActivity;

    public CaregiverSetAdapter(BaseActivity activity, ArrayList<JSONObject> profileList) {
        super(activity, 0, profileList);
        this.caregiverSet = profileList;
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
        // Example: three caregivers give a count of 4, and position 3 is the Other row.
        return this.caregiverSet.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.caregiver_listitem, parent, false);
            holder = new Holder();

            holder.ivIcon = (CircularImageView) convertView.findViewById(R.id.imageView);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.tvDate = (TextView) convertView.findViewById(R.id.dateTextView);

            // The date line is hidden once, when the row is first inflated.
            holder.tvDate.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else holder = (Holder) convertView.getTag();

        if (position == getCount() - 1) {

            holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.avatar_default));
            holder.tvTitle.setText(mActivity.getString(R.string.other));

        } else {
            JSONObject caregiver = caregiverSet.get(position);

            // optString gives empty strings for missing names, so the title can be a lone space.
            String name = caregiver.optString("first_name") + " " + caregiver.optString("last_name");

            String id = caregiver.optString("id");

            // The avatar URL is built from the caregiver id. Volley's listener shows
            // avatar_default while loading and on error.
            App.getInstance().getImageLoader()
                    .get(WebConstants.getAvatarUrl(mActivity, id),
                            ImageLoader.getImageListener(holder.ivIcon,
                                    R.drawable.avatar_default, R.drawable.avatar_default));

            holder.tvTitle.setText(name);
        }

        return convertView;
    }

    static class Holder {
        CircularImageView ivIcon;
        TextView tvTitle;
        TextView tvDate;
    }
}
