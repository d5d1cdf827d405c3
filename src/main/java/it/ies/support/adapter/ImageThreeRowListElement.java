/*
 * Binds ImageThreeRowElement items into a three-line row with an icon-font glyph inside a drawn
 * circle and an optional relation badge. getView reuses a ViewHolder stored in the row's tag and
 * fills in the three texts. It then picks the icon font and glyph through IesFontInfo from the
 * element's image value. The badge is shown only when the rounded text is not empty. listElements
 * is the same list handed to ArrayAdapter, so reverseList reorders what both see.
 */
package it.ies.support.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.support.R;
import it.ies.support.models.ImageThreeRowElement;
import it.ies.support.utils.IesFontInfo;
import it.ies.support.utils.Utils;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ImageThreeRowListElement extends ArrayAdapter<ImageThreeRowElement>
{
    private static final String TAG = "THREE_ROW_ADAPTER";
    Context context;
    /**
     * Same list object as ArrayAdapter's; getView and getItemList read it by position.
     */
    List<? extends ImageThreeRowElement> listElements;

    @SuppressWarnings("unchecked")
    public ImageThreeRowListElement(Context context, int resource, List<? extends ImageThreeRowElement> Listelements)
    {
        super(context, resource, (List<ImageThreeRowElement>) Listelements);
        this.context=context;
        this.listElements=Listelements;
        Timber.tag(TAG).d("THREE ROW ADAPTER CREATED: %s", Listelements);
    }

    /**
     * Ignores term and only redraws the rows.
     */
    public void serchTerm(String term)
    {
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // The holder is created and stored in the tag only for a new row; recycled rows take it
        // back from getTag.
        if (convertView == null)
        {
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewHolder checkbox_holder=new ImageThreeRowListElement.ViewHolder();
            holder=checkbox_holder;
            convertView = mInflater.inflate(R.layout.three_row_element, parent, false);
            holder.titleText = convertView.findViewById(R.id.textTitle);
            holder.subText = convertView.findViewById(R.id.textSubTitle);
            holder.subsubText = convertView.findViewById(R.id.textSubSubTitle);
            holder.leftImage=convertView.findViewById(R.id.imageLeft);
            holder.ll_related=convertView.findViewById(R.id.ll_related);
            holder.tv_related=convertView.findViewById(R.id.tv_related);
            holder.logo_related=convertView.findViewById(R.id.logo_related);
            convertView.setTag(checkbox_holder);
        }
        else
            holder=(ImageThreeRowListElement.ViewHolder)convertView.getTag();

        holder.titleText.setText(listElements.get(position).getTitle());
        holder.subText.setText(listElements.get(position).getSubTitle());
        holder.subsubText.setText(listElements.get(position).getSubSubTitle());
        // Resolves the font and the glyph code for the element's image value; both are applied to
        // leftImage below.
        IesFontInfo elemento_logo=new IesFontInfo(context,listElements.get(position).getImage());
        // An empty rounded text hides the whole badge container.
        if(!listElements.get(position).getRoundedText().equals(""))
        {
            holder.ll_related.setVisibility(View.VISIBLE);
            holder.tv_related.setText(listElements.get(position).getRoundedText());
            // Order matters here because "figli" is also a substring of "figlio di", so the
            // "figlio di" test must run first. "Figlio di X" gets logo_figlio, while "3 figli" or
            // "relazionabile" get logo_padre. Any other text leaves the badge icon unset here.
            if(listElements.get(position).getRoundedText().toLowerCase().contains("figlio di"))
            {
                holder.logo_related.setText(context.getString(R.string.logo_figlio));
            }
            else if(listElements.get(position).getRoundedText().toLowerCase().contains("figli") || listElements.get(position).getRoundedText().toLowerCase().contains("relazionabile"))
            {
                holder.logo_related.setText(context.getString(R.string.logo_padre));
            }
        }
        else
            holder.ll_related.setVisibility(View.GONE);
        holder.leftImage.setTypeface(elemento_logo.getFont());
        holder.leftImage.setText(elemento_logo.getCode());
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // an unknown colour string.
        Utils.drawOuterCircle(context,holder.leftImage,Color.parseColor(listElements.get(position).getColor()),100,false);
        return convertView;
    }

    /**
     * Parses a hexadecimal code point into its string: "41" gives 65, which is "A". Code points
     * above FFFF become a surrogate pair of two chars. Non-hex input throws NumberFormatException.
     */
    public String getIcon(String unicode)
    {
        int code = Integer.parseInt(unicode,16);
        return new String(Character.toChars(code));
    }

    private static class ViewHolder
    {
        TextView titleText;
        TextView subText;
        TextView subsubText;
        TextView leftImage;
        TextView tv_related;
        TextView logo_related;
        LinearLayout ll_related;
    }

    /**
     * Reverses the shared list in place without calling notifyDataSetChanged, so the rows redraw
     * only at the next notification.
     */
    public void reverseList()
    {
        Collections.reverse(listElements);
    }

    public ImageThreeRowElement getItemList(int position)
    {
        return listElements.get(position);
    }
}
