/*
 * Shows Bluetooth printers as rows with an alias, the MAC address and signal strength, and online
 * status. getView recolours the icon through a screen-style lighting filter: one shade for an
 * offline printer and another for an online one. It then picks a high, medium or low signal icon
 * and background from the printer's getSnr value. Row views are cached in a ViewHolder stored as
 * the row's tag, so recycled rows skip the lookups.
 */
package it.ies.droid.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.droid.R;
import it.ies.droid.components.IesPrinter;
import it.ies.droid.hardware.Printer;

import java.util.List;

public class StatusPrinterAdapter extends ArrayAdapter<IesPrinter> {

    private final Context context;
    private final List<IesPrinter> Lista;

    private static class ViewHolder {
        TextView mainText;
        TextView secondText;
        TextView thirdText;
        ImageView iconView;
        LinearLayout ll_potenza;
        ImageView iv_potenza;
    }

    public StatusPrinterAdapter(Context context, int textViewResourceId, List<IesPrinter> Lista) {
        super(context, textViewResourceId, Lista);
        this.context = context;
        this.Lista = Lista;
    }

    /**
     * Same as getItem but reads this adapter's own list reference directly.
     */
    public IesPrinter getItemList(int position) {
        return this.Lista.get(position);
    }

    @Override
    public int getCount() {
        // return the number of records
        return Lista != null ? Lista.size() : 0;
    }

    /**
     * Multiplies each channel by 255 minus the colour's channel, then adds the colour's channel,
     * which is a screen blend: a source channel of 0 becomes the colour's value and 255 stays 255.
     */
    static ColorFilter screen(int color) {
        return new LightingColorFilter(0xffffffff - color, color);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Assign the view we are converting to a local variable
        View rowView = convertView;

        // The ViewHolder will buffer the assess to the individual fields of the row
        // layout
        ViewHolder holder = null;

        // Ifthe row is empty, we inflate a new layout, otherwise we just reuse
        // the existing one
        if (rowView == null) {
            // Inflate the view
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against parent without attaching, so the row gets the parent's layout
            // params.
            rowView = inflater.inflate(R.layout.single_bt_item, parent, false);

            /*
             * Set up the viewHolder for containing info of what is shown in each
             * row
             */
            holder.mainText = rowView.findViewById(R.id.textMainText);
            holder.secondText = rowView.findViewById(R.id.textSecondText);
            holder.thirdText = rowView.findViewById(R.id.textThirdText);
            // Made visible once at inflation; recycled rows keep this state.
            holder.secondText.setVisibility(View.VISIBLE);

            holder.iconView = rowView.findViewById(R.id.imageIconType);

            holder.iv_potenza = rowView.findViewById(R.id.iv_potenza);
            holder.ll_potenza = rowView.findViewById(R.id.ll_potenza);

            rowView.setTag(holder);
        } else {
            // The viewHolder allows us to avoid re-looking up the views for
            // each row
            holder = (ViewHolder) rowView.getTag();
        }

        holder.mainText.setText(Printer.getAlis(Lista.get(position).getDevice(), context));
        // Html.fromHtml turns the strong tags into bold labels, giving a line like "MAC <address>
        // | POTENZA -65 db".
        holder.secondText.setText(Html.fromHtml(String.format("<strong>MAC</strong> %s | <strong>POTENZA</strong> %s db ", Lista.get(position).getDevice().getAddress(), Lista.get(position).getSnr())));

        holder.iconView.setImageResource(R.drawable.ic_bluetooth);
        // The online state picks both the icon's filter and the status text, so a recycled row
        // always gets both reset.
        if (!Lista.get(position).getOnline()) {
            holder.iconView.setColorFilter(screen(0xffb2a3a3));
            holder.thirdText.setText(Html.fromHtml("<strong>STATO</strong> Non online"));
        } else {
            holder.iconView.setColorFilter(screen(0xffffa500));
            holder.thirdText.setText(Html.fromHtml("<strong>STATO</strong> Online"));
        }

        // The ranges are inclusive and leave no gap: -70 to 0 is high, -91 up to -71 is medium,
        // and anything below -90 or above 0 is low. For example, -75 gives medium and 5 gives low.
        if (isBetween(Lista.get(position).getSnr(), -70, 0)) {
            holder.iv_potenza.setImageResource(R.drawable.ic_icon_wifi_level_high);
            holder.ll_potenza.setBackgroundResource(R.drawable.layout_bg_top_power);
        } else if (isBetween(Lista.get(position).getSnr(), -90, -71)) {
            holder.iv_potenza.setImageResource(R.drawable.ic_icon_wifi_level_medium);
            holder.ll_potenza.setBackgroundResource(R.drawable.layout_bg_medium_power);
        } else {
            holder.iv_potenza.setImageResource(R.drawable.ic_icon_wifi_level_low);
            holder.ll_potenza.setBackgroundResource(R.drawable.layout_bg_low_power);
        }
        int fromColor = Color.parseColor("#" + "000000");
        int toColor = Color.parseColor("#" + "FFFFFF");
        // Multiplying by black zeroes every colour channel and adding white then sets each one to
        // full, so the signal icon is drawn all white whatever the level.
        LightingColorFilter lightingColorFilter = new LightingColorFilter(fromColor, toColor);
        holder.iv_potenza.setColorFilter(lightingColorFilter);

        return rowView;
    }

    private static boolean isBetween(int x, int lower, int upper) {
        return lower <= x && x <= upper;

    }
}
