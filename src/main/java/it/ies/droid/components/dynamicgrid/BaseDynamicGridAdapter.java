package it.ies.droid.components.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter base for DynamicGridView. It keeps its own copy of the items, so a caller that reorders
 * its own list does not disturb this one; reorderItems moves an item in the copy, and every item
 * keeps a stable id while it is dragged around.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    private final List<Object> mItems = new ArrayList<>();
    private final HashMap<Object, Integer> mIdMap = new HashMap<>();
    private int nextStableId = 0;
    private final int mColumnCount;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.mColumnCount = columnCount;
        for (Object item : items) {
            mItems.add(item);
            mIdMap.put(item, nextStableId++);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mItems.size()) return -1;
        Integer id = mIdMap.get(mItems.get(position));
        return id == null ? -1 : id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    @Override
    public boolean canReorder(int position) {
        return position >= 0 && position < mItems.size();
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        if (originalPosition == newPosition || !canReorder(originalPosition) || !canReorder(newPosition)) return;
        Object item = mItems.remove(originalPosition);
        mItems.add(newPosition, item);
        notifyDataSetChanged();
    }
}
