/*
 * Lists connected devices, each with its image, label and a battery pictogram tinted by battery
 * state. Rows are inflated once and reused through a Holder kept in the view tag. The date line is
 * hidden and the pictogram shown only at inflation. Every bind reads the device at that position
 * from deviceList and loads its image through the app's shared Volley ImageLoader. It also sets
 * the tinted pictogram.
 */
package fr.quamedex.patv_mobile;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import fr.quamedex.patv_mobile.Models.ConnectedObject;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<ConnectedObject> {

    private ArrayList<ConnectedObject> deviceList;
    private BaseActivity mActivity;

    public DeviceListAdapter(BaseActivity activity, ArrayList<ConnectedObject> deviceList) {
        super(activity, 0, deviceList);
        this.deviceList = deviceList;
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.new_profile_listitem, parent, false);
            holder = new Holder();

            holder.ivIcon = (ImageView) convertView.findViewById(R.id.imageView);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.tvDate = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.tvDate.setVisibility(View.GONE);
            holder.ivPicto = (ImageView) convertView.findViewById(R.id.pictoImageView);
            holder.ivPicto.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        } else holder = (Holder) convertView.getTag();


        // A recycled row drops the previous device's picture; the listener sets no default image.
        holder.ivIcon.setImageDrawable(null);
        // Zero resource ids mean no placeholder and no error image, so a failed load leaves the
        // icon empty after the clear above.
        App.getInstance().getImageLoader()
                .get(deviceList.get(position).getImageUrl(),
                        ImageLoader.getImageListener(holder.ivIcon, 0, 0));

        holder.tvTitle.setText(deviceList.get(position).getLabel());

        // getPicto(false) may return null; the pictogram view is then cleared.
        Drawable pictoBattery = deviceList.get(position).getBatteryState().getPicto(false);

        if (pictoBattery != null) {
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // drawables loaded from the same resource.
            pictoBattery.mutate();
            pictoBattery.setColorFilter(deviceList.get(position).getBatteryState().getColor(), PorterDuff.Mode.SRC_ATOP);
        }

        holder.ivPicto.setImageDrawable(pictoBattery);

        return convertView;
    }

    static class Holder {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvDate;
        ImageView ivPicto;
    }
}
