package it.ies.droid.adapters;

import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.ies.droid.R;

import java.util.List;

/**
 * Lists SMS forwarding targets, each either an email address or a phone number.
 */
public class SmsAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final List<String> Lista;

    private static class ViewHolder {
        TextView mainText;
        TextView secondText;
        TextView thirdText;
        ImageView iconView;
    }

    public SmsAdapter(Context context, int textViewResourceId, List<String> Lista) {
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
            rowView = inflater.inflate(R.layout.single_sms_item, parent, false);

        /*
         * Set up the viewHolder for containing info of what is shown in each
         * row
         */
            holder.mainText = rowView.findViewById(R.id.textMainText);
            holder.secondText = rowView.findViewById(R.id.textSecondText);
            holder.thirdText = rowView.findViewById(R.id.textThirdText);
            holder.secondText.setVisibility(View.VISIBLE);

            holder.iconView = rowView.findViewById(R.id.imageIconType);
            rowView.setTag(holder);
        } else {
            // The viewHolder allows us to avoid re-looking up the views for
            // each row
            holder = (ViewHolder) rowView.getTag();
        }

        String sms = Lista.get(position);

        holder.mainText.setText(sms);
        // Every row shows the same fixed second line.
        holder.secondText.setText("Nessun filtro impostato");

        // Anything not matching the email pattern gets the phone icon, including malformed
        // addresses.
        if (isEmailValid(sms)) {
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_alternate_email_24));
        } else {
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_phone_forwarded_24));
        }

        return rowView;
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
