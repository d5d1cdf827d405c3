/*
 * Shows IconDescriptionSizeItem rows, each with a tinted icon, a description, a count or
 * sub-description, and a nested list of filter entries that can be tapped on their own. The
 * constructor list is the displayed one, and filter refills it in place from a snapshot taken at
 * construction. A single OnClickElementListener receives row taps, filter-entry taps paired with
 * their row item, and a notice after every filter pass. It must therefore be registered before any
 * of these occur.
 */
package it.ies.mdbdroid.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.views.IconTextView;

import java.util.ArrayList;
import java.util.List;

public class IconDescriptionBoxArrowItemAdapter extends
        RecyclerView.Adapter<IconDescriptionBoxArrowItemAdapter.SingleItemHolder> {
    private final Context ctx;
    private List<IconDescriptionSizeItem> itemList;
    /**
     * Snapshot of the initial items; filter always rebuilds the displayed list from this list.
     */
    private List<IconDescriptionSizeItem> itemsCopy;
    private OnClickElementListener mOnClickListener;
    /**
     * Chooses between showing the count and showing the sub-description. setIsInsertOnly does not
     * refresh rows that are already bound.
     */
    private boolean isInsertOnly;

    public IconDescriptionBoxArrowItemAdapter(Context ctx, List<IconDescriptionSizeItem> itemList) {
        this.itemList = itemList;
        this.ctx = ctx;
        itemsCopy = new ArrayList<>();
        itemsCopy.addAll(itemList);

    }

    public void addElementClickListener(OnClickElementListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setIsInsertOnly(boolean insertOnly) {
        isInsertOnly = insertOnly;
    }

    public boolean getIsInsertOnly() {
        return isInsertOnly;
    }

    @Override
    public SingleItemHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.icon_description_box_arrow_item, viewGroup, false);
        return new SingleItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SingleItemHolder viewHolder, int position) {

        final IconDescriptionSizeItem item = itemList.get(position);
        final List<DescriptionItem> items = item.getFilterList();

        // An empty filter list hides the nested list. Otherwise a fresh FilterItemAdapter is
        // attached on each bind, replacing whatever a recycled holder held.
        if (items.size() > 0) {
            FilterItemAdapter fia = new FilterItemAdapter(ctx, R.layout.filter_row, items);
            viewHolder.filterList.setAdapter(fia);
            viewHolder.filterList.setVisibility(View.VISIBLE);
        } else
            viewHolder.filterList.setVisibility(View.GONE);

        viewHolder.imageIcon.setText(item.getIcon());
        // getIconColor must return a colour string that Color.parseColor accepts, such as #RRGGBB.
        viewHolder.imageIcon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(item.getIconColor())));
        viewHolder.textDescription.setText(item.getDescription());
        viewHolder.textCount.setText(item.getCount());
        // Both visibilities are set in each branch because a recycled holder may come from the
        // other mode.
        if (isInsertOnly) {
            viewHolder.textCount.setVisibility(View.GONE);
            viewHolder.textClassSubDescription.setVisibility(View.VISIBLE);
            viewHolder.textClassSubDescription.setText(item.getSubDescription());

        } else {
            viewHolder.textCount.setVisibility(View.VISIBLE);
            viewHolder.textClassSubDescription.setVisibility(View.GONE);
        }

        viewHolder.itemView.setOnClickListener(view -> mOnClickListener.onClick(item));

        viewHolder.filterList.setOnItemClickListener((parent, view, position1, id) -> {
            // The lambda captures this row's item and filter list, so the tapped position indexes
            // the list bound here.
            DescriptionItem filterItem = items.get(position1);
            mOnClickListener.onClickFiltered(item, filterItem);
        });


    }

    @Override
    public int getItemCount() {

        return itemList.size();
    }

    /**
     * Matches the description or sub-description case-insensitively; for example, "ma" keeps an
     * item whose sub-description is "Roma". An empty text restores the whole snapshot.
     */
    public void filter(String text) {
        itemList.clear();
        if (text.isEmpty()) {
            itemList.addAll(itemsCopy);

        } else {
            text = text.toLowerCase();
            for (IconDescriptionSizeItem item : itemsCopy) {
                if (item.getDescription().toLowerCase().contains(text)
                        || item.getSubDescription().toLowerCase().contains(text))
                    itemList.add(item);
            }
        }
        notifyDataSetChanged();
        mOnClickListener.dataSetChanged();
    }

    public interface OnClickElementListener {
        public void onClick(IconDescriptionSizeItem item);

        public void onClickFiltered(IconDescriptionSizeItem item, DescriptionItem filter);

        public void dataSetChanged();
    }

    public class SingleItemHolder extends RecyclerView.ViewHolder {
        public IconTextView imageIcon;
        public TextView textDescription;
        public TextView textCount;
        public ListView filterList;

        public TextView textClassSubDescription;

        public SingleItemHolder(View itemView) {
            super(itemView);
            imageIcon = itemView.findViewById(R.id.imageIcon);
            textDescription = itemView.findViewById(R.id.textClassDescription);
            textCount = itemView.findViewById(R.id.textClassCount);
            filterList = itemView.findViewById(R.id.filterList);

            textClassSubDescription = itemView.findViewById(R.id.textClassSubDescription);
        }

    }

}
