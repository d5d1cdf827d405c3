package it.ies.support.drawer;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.ies.support.R;

/**
 * Rows of the navigation drawer: icon and name. The selected row shows icon/mainColor, the others
 * void_icon/voidColor; the exit row is set apart in red.
 */
public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {

    private final Activity context;
    private final int layoutResourceId;
    private final ObjectDrawerItem[] data;
    private final int exitItem;

    public DrawerItemCustomAdapter(Activity context, int layoutResourceId, ObjectDrawerItem[] data, int exitItem) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.exitItem = exitItem;
    }

    public void selectItem(int position) {
        // Only one row is selected; a position outside the list clears them all.
        for (int i = 0; i < data.length; i++)
            data[i].selected = i == position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);

        ImageView imageViewIcon = row.findViewById(R.id.drawerItemIcon);
        TextView textViewName = row.findViewById(R.id.drawerItemName);
        ObjectDrawerItem item = data[position];

        textViewName.setText(item.name);

        // Rows with void_icon 0 use icon in both states.
        int icon = item.selected || item.void_icon == 0 ? item.icon : item.void_icon;
        if (icon != 0)
            imageViewIcon.setImageResource(icon);

        // Colours are resource ids resolved below; 0 means none.
        int color = item.selected ? item.mainColor : item.voidColor;
        // The exit row is red whether it is selected or not.
        if (position == exitItem)
            color = R.color.IesRed;
        // With no colour the text is white and the filter is cleared, so the icon keeps its own
        // colours.
        int textColor = ContextCompat.getColor(context, color != 0 ? color : R.color.White);
        textViewName.setTextColor(textColor);
        if (color != 0)
            imageViewIcon.setColorFilter(textColor);
        else
            imageViewIcon.clearColorFilter();
        // The typeface is set in both states, as a reused row keeps the last one.
        textViewName.setTypeface(null, item.selected ? Typeface.BOLD : Typeface.NORMAL);

        return row;
    }
}
