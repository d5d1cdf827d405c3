/*
 * Binds ThreeRowElement items into a single_item row with up to three lines of text and an
 * optional font-glyph logo. getView reuses a ViewHolder from the row tag and always shows the
 * title. The subtitle, sub-subtitle and logo are shown only when each is non-null and hidden
 * otherwise, so recycled rows do not show stale values. The image view is hidden on every bind.
 * getItemList reads the same list handed to ArrayAdapter.
 */
package it.ies.support.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ies.support.R;
import it.ies.support.models.ThreeRowElement;

import java.util.List;

import timber.log.Timber;

public class SimpleAdapter extends ArrayAdapter < ThreeRowElement >
{
    private static final String TAG = "THREE_ROW_ADAPTER";
    Context context;
    /**
     * Same list object passed to ArrayAdapter; getView and getItemList read it by position.
     */
    List<? extends ThreeRowElement> Lista;

    @SuppressWarnings("unchecked")
    public SimpleAdapter(Context context, int resource, List<? extends ThreeRowElement> lista)
    {
        super(context, resource, (List<ThreeRowElement>) lista);
        this.context=context;
        this.Lista =lista;
        Timber.tag(TAG).d("THREE ROW ADAPTER CREATED: %s", lista);
    }

    public ThreeRowElement getItemList(int position)
    {
        return Lista.get(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SimpleAdapter.ViewHolder holder;

        if (convertView == null)
        {
            holder = new SimpleAdapter.ViewHolder();
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
            if(mInflater!=null)
            {
                convertView = mInflater.inflate(R.layout.single_item, parent, false);
                holder.mainText = convertView.findViewById(R.id.textMainText);
                holder.SecondText = convertView.findViewById(R.id.textSecondText);
                holder.ThirdText = convertView.findViewById(R.id.textThirdText);
                holder.LogoText=convertView.findViewById(R.id.tv_imageIconType);
                holder.iconView=convertView.findViewById(R.id.imageIconType);
                // Cleared to transparent once, when the row is created; it is hidden again on
                // every bind below.
                holder.iconView.setImageResource(android.R.color.transparent);
                convertView.setTag(holder);
            }

        }
        else
        {
            holder = (SimpleAdapter.ViewHolder) convertView.getTag();
        }
        holder.iconView.setVisibility(View.GONE);
        holder.mainText.setText(Lista.get(position).getTitle());

        // A null subtitle hides the line, while an empty string still shows it as an empty visible
        // line.
        if(Lista.get(position).getSubTitle()!=null)
        {
            holder.SecondText.setText(Lista.get(position).getSubTitle());
            holder.SecondText.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.SecondText.setVisibility(View.GONE);
        }
        if(Lista.get(position).getSubSubTitle()!=null)
        {
            holder.ThirdText.setText(Lista.get(position).getSubSubTitle());
            holder.ThirdText.setVisibility(View.VISIBLE);
        }
        else
        {
          holder.ThirdText.setVisibility(View.GONE);
        }
        // The logo is drawn in the typeface from getLogoFont, so the glyph and its font come from
        // the same element.
        if(Lista.get(position).getLogo()!=null)
        {
            holder.LogoText.setTypeface(Lista.get(position).getLogoFont(context));
            holder.LogoText.setText(Lista.get(position).getLogo());
            holder.LogoText.setVisibility(View.VISIBLE);
            // Only non-zero colour values are applied; opaque ARGB colours are negative ints and
            // are applied too, while zero keeps the recycled or default colour.
            if(Lista.get(position).getLogoColor()!=0)
                holder.LogoText.setTextColor(Lista.get(position).getLogoColor());

        }
        else
        {
            // Hiding the logo here stops a recycled row from showing the previous item's logo.
            holder.LogoText.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder
    {
       TextView mainText;
       TextView SecondText;
       TextView ThirdText;
       ImageView iconView;
       TextView LogoText;
    }
}
