package it.ies.droid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.ies.droid.R;

import java.util.List;

/**
 * Lists JSON objects, showing each one's "description" field as the main text.
 */
public class KeyAdapter extends ArrayAdapter<JsonElement> {
    private final Context context;
    private final List<JsonElement> Lista;

    private static class ViewHolder {
        TextView mainText;
        TextView secondText;
        TextView thirdText;
        ImageView iconView;
    }

    public KeyAdapter(Context context, int textViewResourceId, List<JsonElement> Lista) {
        super(context, textViewResourceId, Lista);
        this.context = context;
        this.Lista = Lista;
    }

    @Override
    public int getCount() {
        // return the number of records
        return Lista != null ? Lista.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Assign the view we are converting to a local variable
        View rowView = convertView;

        // The ViewHolder will buffer the assess to the individual fields of the row
        // layout
        ViewHolder holder = null;

        // If the row is empty, we inflate a new layout, otherwise we just reuse
        // the existing one
        if (rowView == null) {
            // Inflate the view
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.single_key_item, parent, false);

        /*
         * Set up the viewHolder for containing info of what is shown in each
         * row
         */
            holder.mainText = rowView.findViewById(R.id.textMainText);
            holder.secondText = rowView.findViewById(R.id.textSecondText);
            holder.thirdText = rowView.findViewById(R.id.textThirdText);
            // Second line is forced visible but never filled here, so it shows the layout's
            // default text.
            holder.secondText.setVisibility(View.VISIBLE);

            holder.iconView = rowView.findViewById(R.id.imageIconType);
            rowView.setTag(holder);
        } else {
            // The viewHolder allows us to avoid re-looking up the views for
            // each row
            holder = (ViewHolder) rowView.getTag();
        }

        // Each element must be a JsonObject with a string "description", or the cast or
        // getAsString throws.
        JsonElement object = Lista.get(position);

        holder.mainText.setText(((JsonObject) object).get("description").getAsString());

        return rowView;
    }
}
