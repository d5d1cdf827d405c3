/*
 * Adapts a list of strings to a select-dialog row layout and can place a drawable to the left of
 * each row's text. getView lets ArrayAdapter build the row first. For items whose "<br/>" is not
 * at the start, it then renders the item as HTML through Common.fromHtml and shrinks the part
 * after the break to 60%. The images list is read by position, so it must be at least as long as
 * items whenever icons are shown.
 */
package it.ies.support.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.ies.support.common.Common;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
	private static final String TAG="ADAPTER WITH ICON";
	private final List<String> items;
    /**
     * Drawable resource ids matched to items by position. They are null when the text-only
     * constructor was used, which is why getView checks show_imgaes first.
     */
    private List<Integer> images;;
    /**
     * Set once in each constructor; only the text-only constructor sets it to false.
     */
    private final boolean show_imgaes;
	public ArrayAdapterWithIcon(Context context, List<String> items)
    {
        super(context, android.R.layout.select_dialog_item, items);
        this.show_imgaes=false;
        this.items=items;
    }
	public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images)
	{
		super(context, android.R.layout.select_dialog_item,items);
        this.images=images;
        this.items=items;
        show_imgaes=true;
	}
	public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images)
    {
        super(context, android.R.layout.select_dialog_item, items);
        // Arrays.asList wraps each array in a fixed-size list without copying it.
        this.images=Arrays.asList(images);
        this.items=Arrays.asList(items);
        show_imgaes=true;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        String testo=items.get(position);
        // The span indexes are measured on the rendered HTML; only text where
        // "<br/>" is not first gets the smaller tail.
        int pos=testo.indexOf("<br/>");

        // The HTML is rendered once here for both the span and the log line. When pos is -1 or 0,
        // the row keeps the plain item string that ArrayAdapter already set.
        Spanned spanned=Common.fromHtml(items.get(position));
        if(pos>0) {
            // text after the line break is shown smaller
            Spannable spannable = new SpannableString(spanned);
            // The span starts where the rendered text before "<br/>" ends and runs to the end of
            // the rendered text; for "Ab<br/>cdefgh" it covers 2 to 9.
            int start = Math.min(Common.fromHtml(testo.substring(0, pos)).length(), spannable.length());
            spannable.setSpan(new RelativeSizeSpan(0.6f), start, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // An 18sp base size makes the 0.6 span render at about 10.8sp.
            textView.setTextSize(18);
            textView.setText(spannable);
        }
        Timber.tag("ADAPTER WITH ICON").d("TEXT: %s",spanned);
        if(show_imgaes) {
            // The resource id goes in the left slot; the zeros leave the top, right and bottom
            // slots empty.
            textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position),0,0,0);
            // Converts 12dp to pixels for the current screen density; at density 2.0 this gives
            // 24px.
            textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12,getContext().getResources().getDisplayMetrics()));
        }
        return view;
    }
}
