package fr.quamedex.patv_mobile.Custom_Views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One block of rows of a SectionedRecyclerViewAdapter, all inflated from the same item layout.
 * A hidden section shows no rows.
 */
public abstract class Section {

    private final int itemResourceId;

    private boolean visible = true;

    public Section(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public int getItemResourceId() {
        return itemResourceId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Number of rows while visible. Never called while the section is hidden.
     */
    public abstract int getContentItemsTotal();

    public abstract int getItemViewTypeForPosition(int itemPosition);

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view, int viewType);

    /**
     * position is counted from 0 within this section.
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {};
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }
}
