/*
 * Renders each DescriptionItem as a one-line filter row showing its name, or a fixed label when
 * the name is empty.
 */
package it.ies.mdbdroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.ies.mdbdroid.R;

import java.util.List;

public class FilterItemAdapter extends ArrayAdapter<DescriptionItem>
{
	public FilterItemAdapter(Context context, int resource, List<DescriptionItem> objects)
	{
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row per call without reusing convertView. getName must not return null,
		// because its length is read.
		View rowView = inflater.inflate(R.layout.filter_row, null);
		TextView filterDescription = (TextView)rowView.findViewById(R.id.filterDescription);

		DescriptionItem item = getItem(position);
		filterDescription.setText(item.getName().length()>0 ? item.getName() : "Filtro Senza Descrizione");
		return rowView;
	}
}
