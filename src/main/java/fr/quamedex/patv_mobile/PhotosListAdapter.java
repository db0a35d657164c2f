/*
 * Turns the photo-list response into a sectioned grid with one section per media module, and
 * forwards taps back to the activity. updateData clears all sections, rebuilds them from
 * "photoList", toggles the activity's empty-state view and refreshes the list. Each
 * HomeGridSection binds photos from its own JSONArray and loads images through Volley's
 * ImageLoader. The constructor needs a RecyclerView that already has a GridLayoutManager, because
 * it installs a span lookup that gives photos one cell and view types 0 and 1 the whole row.
 */
package fr.quamedex.patv_mobile;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;

import fr.quamedex.patv_mobile.Custom_Views.Section;
import fr.quamedex.patv_mobile.Custom_Views.SectionedRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosListAdapter extends SectionedRecyclerViewAdapter {

    private PhotosListActivity context;
    private JSONObject json;
    private RecyclerView mRecyclerView = null;

    public PhotosListAdapter(final PhotosListActivity context, JSONObject json, RecyclerView recyclerView) {
        this.context = context;
        this.json = json;
        this.mRecyclerView = recyclerView;

        // The cast requires the activity to set a GridLayoutManager before it creates this
        // adapter.
        final GridLayoutManager layoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = getSectionItemViewType(position);

                // view types 0 and 1 take the full row width
                if (viewType == 0 ||
                        viewType == 1) {
                    // Example: with 3 columns, a full-row item takes all 3 spans and each photo
                    // takes 1.
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });
    }

    public void updateData(JSONObject jsonObject) {
        this.json = jsonObject;

        // Sections are cleared first, so repeated calls never duplicate them. Entries with an
        // empty mediaModuleId, or without a non-empty "photos" array, add no section.
        JSONArray photos = json.optJSONArray("photoList");

        removeAllSections();

        if (photos != null) {
            for (int i = 0; i < photos.length(); i++) {
                JSONObject item = photos.optJSONObject(i);
                if (item != null) {
                    String mediaModule_id = item.optString("mediaModuleId");
                    JSONArray photoList = item.optJSONArray("photos");
                    if (!mediaModule_id.isEmpty() && photoList != null && photoList.length() > 0) {
                        addSection(new HomeGridSection(mediaModule_id, photoList));
                    }
                }
            }
        }
        // A response with no "photoList", or only skipped entries, leaves no items, so the
        // activity shows its "no photo" holder.
        if (getItemCount() == 0) {
            context.showHolderView(true);
        } else {
            context.showHolderView(false);
        }
        // The whole section set was replaced, so the full data set is signalled as changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * The title is the module's mediaModuleId, passed back to the activity as moduleTitle with
     * every tap.
     */
    class HomeGridSection extends Section {

        String title = "";
        JSONArray photos;

        public HomeGridSection(String title, JSONArray photos) {
            super(R.layout.custom_photo_griditem);

            this.title = title;
            this.photos = photos;
        }

        @Override
        public int getContentItemsTotal() {
            // Counts every array entry; an entry that is not an object binds with an empty url and
            // shows the placeholder.
            return this.photos.length();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final JSONObject photoJson = photos.optJSONObject(position);

            String url = "";
            if (photoJson != null) {
                url = photoJson.optString("uri");
            }

            // A recycled holder drops the request of its previous photo, whose late answer would
            // otherwise replace this one's image.
            if (itemHolder.imageContainer != null) {
                itemHolder.imageContainer.cancelRequest();
            }

            if (!url.isEmpty()) {
                // The container is kept so that the next bind of this holder can cancel this
                // request; photo_holder is used as both the loading and the error image.
                itemHolder.imageContainer = App.getInstance().getImageLoader().get(url, ImageLoader.getImageListener(itemHolder.ivProduct, R.drawable.photo_holder, R.drawable.photo_holder));
            } else {
                itemHolder.ivProduct.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_holder));
            }

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // photoJson is captured for each bind, so a recycled holder reports the photo
                    // it now shows.
                    context.onItemClick(v, title, photoJson);
                }
            });
            itemHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    context.onItemLongClick(v, title, photoJson);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder itemHolder = (HeaderViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView ivProduct;
        CheckBox checkBox;
        /**
         * The holder's most recent Volley image request; it stays null until the first bind with a
         * non-empty url.
         */
        ImageLoader.ImageContainer imageContainer;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.container = (RelativeLayout) itemView.findViewById(R.id.container);
            this.ivProduct = itemView.findViewById(R.id.productImageView);
            this.checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        }
    }
}
