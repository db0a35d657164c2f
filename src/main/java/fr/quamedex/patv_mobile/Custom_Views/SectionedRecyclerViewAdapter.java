package fr.quamedex.patv_mobile.Custom_Views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Shows its sections one after the other, in the order they were added, skipping hidden ones.
 * Each section owns a range of VIEW_TYPE_QTY view types: 0 header, 1 footer (never used here),
 * then 2 + the section's own item type.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 2;

    private static final int VIEW_TYPE_QTY = 10;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    // first view type of each section, by tag
    private final LinkedHashMap<String, Integer> sectionViewTypes = new LinkedHashMap<>();

    private int viewTypeCount = 0;

    public SectionedRecyclerViewAdapter() {
    }

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        sectionViewTypes.put(tag, viewTypeCount);
        viewTypeCount += VIEW_TYPE_QTY;
    }

    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public void removeAllSections() {
        sections.clear();
        sectionViewTypes.clear();
        viewTypeCount = 0;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) {
                count += section.getContentItemsTotal();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible()) {
                continue;
            }
            int count = section.getContentItemsTotal();
            if (position >= start && position < start + count) {
                return sectionViewTypes.get(entry.getKey()) + VIEW_TYPE_ITEM
                        + section.getItemViewTypeForPosition(position - start);
            }
            start += count;
        }
        return -1;
    }

    /**
     * 0 header, 1 footer, 2 and up an item; -1 for a position with no row (e.g. NO_POSITION).
     */
    public int getSectionItemViewType(int position) {
        int viewType = getItemViewType(position);
        if (viewType < 0) {
            return -1;
        }
        return viewType % VIEW_TYPE_QTY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int firstViewType = viewType - viewType % VIEW_TYPE_QTY;
        for (Map.Entry<String, Integer> entry : sectionViewTypes.entrySet()) {
            if (entry.getValue() == firstViewType) {
                Section section = sections.get(entry.getKey());
                View view = LayoutInflater.from(parent.getContext()).inflate(section.getItemResourceId(), parent, false);
                return section.getItemViewHolder(view, viewType % VIEW_TYPE_QTY - VIEW_TYPE_ITEM);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) {
                continue;
            }
            int count = section.getContentItemsTotal();
            if (position >= start && position < start + count) {
                section.onBindItemViewHolder(holder, position - start);
                return;
            }
            start += count;
        }
    }
}
