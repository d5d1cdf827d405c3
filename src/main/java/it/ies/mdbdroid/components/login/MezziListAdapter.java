/*
 * Binds a list of Mezzo records to rows of the mezzo_element layout, showing the description, the
 * targa and the category. Rows are recycled through a ViewHolder kept in each row view's tag. The
 * list passed in is the same one the ArrayAdapter holds, so reverseList and getItemList act on the
 * displayed data.
 */
package it.ies.mdbdroid.components.login;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.mdbdroid.R;
import it.ies.support.models.Mezzo;

import java.util.Collections;
import java.util.List;

public class MezziListAdapter extends ArrayAdapter<Mezzo> {
    private static final String TAG = "OPERATORI_ADAPTER";

    Context context;
    List<Mezzo> Lista;

    public MezziListAdapter(Context context, int resource, List<Mezzo> Lista) {
        super(context, resource, Lista);
        this.context = context;
        this.Lista = Lista;
        Log.d(TAG, "OPERATORI ADAPTER CREATED: " + Lista);
    }

    /**
     * Inflates the row and looks up its child views only when there is no row to reuse; a reused
     * row gets its holder back from the tag.
     */
    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
        ViewHolder viewHolder;

        // If there's no view to re-use, inflate a brand new view for row.
        if (oldView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolder();

            oldView = inflater.inflate(R.layout.mezzo_element, parent, false);
            viewHolder.mainText = oldView.findViewById(R.id.textMainConsegna);
            viewHolder.secondText = oldView.findViewById(R.id.textSecondaryConsegna);
            viewHolder.categoria = oldView.findViewById(R.id.textSecondaryCategoria);
            viewHolder.iconView = oldView.findViewById(R.id.imageIconType);
            viewHolder.ll_elementi = oldView.findViewById(R.id.ll_elementi);
            oldView.setTag(viewHolder);
        } else {
            // View already exists
            viewHolder = (ViewHolder) oldView.getTag();
        }

        //MEZZO
        viewHolder.mainText.setText(String.format("%s", getEmptyIfNull(Lista.get(position).getDescrizione())));
        viewHolder.secondText.setText(getEmptyIfNull(Lista.get(position).getTarga()));
        viewHolder.iconView.setImageResource(R.drawable.icon_select_operatore);
        viewHolder.iconView.setVisibility(View.GONE);

        //CATEGORIA
        String categoria = getEmptyIfNull(Lista.get(position).CategoriaDesc);
        // Visibility is set in both branches because a recycled row may still be hidden from an
        // earlier item that had no category.
        if(categoria.equals("")) {
            viewHolder.categoria.setVisibility(View.GONE);
        }
        else {
            viewHolder.categoria.setVisibility(View.VISIBLE);
            viewHolder.categoria.setText(String.format("%s", categoria));
        }

        // Rebuilt for every row. Zero width with weight 3 makes the container share the row by
        // weight, and the start margin is 40 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMarginStart(40);
        // Apply the layout parameters to the elements container
        viewHolder.ll_elementi.setLayoutParams(params);
        viewHolder.ll_elementi.setOrientation(LinearLayout.VERTICAL);

        return oldView;
    }

    /**
     * Reverses the shared list in place without notifying the adapter, so rows already drawn
     * change only on the next redraw or notify.
     */
    public void reverseList () { Collections.reverse(Lista); }

    /**
     * Reads the shared list directly; a position outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public Mezzo getItemList (int position) {
        return Lista.get(position);
    }

    private String getEmptyIfNull(String text) {
        return text == null ? "" : text;
    }

    private static class ViewHolder {
        TextView mainText;
        TextView secondText;
        TextView categoria;
        ImageView iconView;
        LinearLayout ll_elementi;
    }
}
