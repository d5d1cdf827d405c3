/*
 * Shows a list of strings, one row each, with the string as the row's main text. Rows are inflated
 * from single_tap_item once. Their views are cached in a ViewHolder set as the row's tag, and
 * recycled rows reuse those views. The count comes from the same list the base ArrayAdapter was
 * given.
 */
package it.ies.droid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ies.droid.R;

import java.util.ArrayList;
import java.util.List;

public class TapAdapter extends ArrayAdapter<String> {

    // declaring our ArrayList of items
    private final List<String> Lista;
    private final Context context;


    private static class ViewHolder {
        TextView mainText;
        TextView secondText;
        TextView thirdText;
        ImageView iconView;
    }

    public TapAdapter(Context context, int textViewResourceId, ArrayList<String> Lista) {
        super(context, textViewResourceId, Lista);
        this.context = context;
        this.Lista = Lista;

    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        return Lista != null ? Lista.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder holder = null;

        // Only a new row is inflated and has its views looked up. A recycled row gets its holder
        // back from the tag.
        if (rowView == null) {
            // Inflate the view
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.single_tap_item, parent, false);

            holder.mainText = rowView.findViewById(R.id.textMainText);
            holder.secondText = rowView.findViewById(R.id.textSecondText);
            holder.thirdText = rowView.findViewById(R.id.textThirdText);
            // The second text is shown but never filled here, so it shows whatever the layout
            // gives it.
            holder.secondText.setVisibility(View.VISIBLE);

            holder.iconView = rowView.findViewById(R.id.imageIconType);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        String mDevice = Lista.get(position);
        // Only the main text is set per position; the third text and the icon stay as inflated.
        holder.mainText.setText(mDevice);

        return rowView;
    }

}
