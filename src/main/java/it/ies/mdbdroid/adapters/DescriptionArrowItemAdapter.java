/*
 * Shows a flat, filterable list of DescriptionItem rows in a RecyclerView and highlights the row
 * whose description matches a chosen string. The list handed to the constructor is the one
 * displayed, and filter edits it in place. A snapshot taken at construction is the source every
 * filter pass rebuilds from. Row taps and each completed filter pass are reported through one
 * OnClickElementListener.
 */
package it.ies.mdbdroid.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;

import java.util.ArrayList;
import java.util.List;

public class DescriptionArrowItemAdapter
		extends RecyclerView.Adapter<DescriptionArrowItemAdapter.SingleItemHolder>
{
	private List<DescriptionItem> itemList;
	/**
	 * Snapshot of the items at construction; every filter pass rebuilds the displayed list from
	 * this list alone.
	 */
	private List<DescriptionItem> itemsCopy;
	private OnClickElementListener mOnClickListener;

	private String selected;
	private int selectedColor;


	public void addElementClickListener(OnClickElementListener onClickListener)
	{
		mOnClickListener = onClickListener;
	}


	public DescriptionArrowItemAdapter(List<DescriptionItem> itemList)
	{
		this.itemList = itemList;
		itemsCopy = new ArrayList<DescriptionItem>();
		itemsCopy.addAll(itemList);
	}

	/**
	 * Takes effect only when rows are next bound, because it does not call notifyDataSetChanged
	 * itself.
	 */
	public void setSelected(String s)
	{
		selected = s;
	}

	public void setSelectedColor(int selColor)
	{
		this.selectedColor = selColor;
	}

	@Override
	public SingleItemHolder onCreateViewHolder(ViewGroup viewGroup, int position)
	{
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.description_arrow_item,
																			viewGroup,
																			false);
		return new SingleItemHolder(itemView);
	}


	@Override
	public void onBindViewHolder(SingleItemHolder viewHolder, int position)
	{
		final DescriptionItem item = itemList.get(position);
		viewHolder.textDescription.setText(item.getDescription());
		// Requires an exact, case-sensitive match of the whole description. The else branch resets
		// typeface and colour because a recycled holder may still carry the bold style.
		if (selected!=null && selected.equals(item.getDescription()))
		{
			viewHolder.textDescription.setTypeface(null, Typeface.BOLD);
			viewHolder.textDescription.setTextColor(selectedColor);
		}
		else
		{
			viewHolder.textDescription.setTypeface(null, Typeface.NORMAL);
			viewHolder.textDescription.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.Black));
		}
		viewHolder.itemView.setOnClickListener(view->mOnClickListener.onClick(item));
	}

	@Override
	public int getItemCount()
	{
		return itemList.size();
	}

	public List<DescriptionItem> getCurrentItems()
	{
		return itemList;
	}


	public interface OnClickElementListener
	{
		public void onClick(DescriptionItem item);

		public void dataSetChanged(String filter);
	}

	public class SingleItemHolder extends RecyclerView.ViewHolder
	{
		public TextView textDescription;

		public SingleItemHolder(View itemView)
		{
			super(itemView);
			textDescription = itemView.findViewById(R.id.textClassDescription);
		}

	}

	/**
	 * Lower-cases both sides, so the text "Ab" keeps an item described as "Cab". An empty text
	 * restores the whole snapshot and reports null to the listener.
	 */
	public void filter(String text)
	{
		itemList.clear();
		if (text.isEmpty())
		{
			itemList.addAll(itemsCopy);
			text=null;
		}
		else
		{
			String lowerText = text.toLowerCase();
			for (DescriptionItem item : itemsCopy)
			{
				if (item.getDescription().toLowerCase().contains(lowerText))
				{
					itemList.add(item);
				}
			}
		}
		notifyDataSetChanged();
		if (mOnClickListener!=null)
		{
			mOnClickListener.dataSetChanged(text);
		}

	}
}
