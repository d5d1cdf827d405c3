/*
 * Binds ThreeRowElement items into the noimage_three_row_element layout as a title and two
 * subtitle lines. getView keeps a ViewHolder in the tag of each new row, takes it back for
 * recycled rows, and then sets all three texts. listElements is the list handed to ArrayAdapter,
 * so reverseList reorders it for both, and getItemList reads it by position.
 */
package it.ies.support.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ies.support.R;
import it.ies.support.models.ThreeRowElement;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ThreeRowListElement extends ArrayAdapter < ThreeRowElement  >
{
    private static final String TAG = "THREE_ROW_ADAPTER";
    Context context;
    List<? extends ThreeRowElement> listElements;

    @SuppressWarnings("unchecked")
    public ThreeRowListElement(Context context, int resource, List<? extends ThreeRowElement> listElements)
    {
        super(context, resource, (List<ThreeRowElement>) listElements);
        this.context=context;
        this.listElements=listElements;
        Timber.tag(TAG).d("THREE ROW ADAPTER CREATED: %s", listElements);
    }

    /**
     * Ignores term and only triggers a redraw.
     */
    public void serchTerm(String term)
    {
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewHolder checkbox_holder=new ThreeRowListElement.ViewHolder();
            holder=checkbox_holder;
            convertView = mInflater.inflate(R.layout.noimage_three_row_element, parent, false);
            holder.titleText = convertView.findViewById(R.id.textTitle);
            holder.subText = convertView.findViewById(R.id.textSubTitle);
            holder.subsubText = convertView.findViewById(R.id.textSubSubTitle);
            convertView.setTag(checkbox_holder);
        }
        else
            holder=(ThreeRowListElement.ViewHolder)convertView.getTag();

        // All three lines are set on every bind, so a recycled row never keeps an earlier item's
        // text.
        holder.titleText.setText(listElements.get(position).getTitle());
        holder.subText.setText(listElements.get(position).getSubTitle());
        holder.subsubText.setText(listElements.get(position).getSubSubTitle());
        return convertView;
    }

    private static class ViewHolder
    {
        TextView titleText;
        TextView subText;
        TextView subsubText;
        ImageView leftImage;
    }

    /**
     * Reverses in place without notifying, so call notifyDataSetChanged afterwards to redraw.
     */
    public void reverseList()
    {
        Collections.reverse(listElements);
    }

    public ThreeRowElement getItemList(int position)
    {
        return listElements.get(position);
    }
}
