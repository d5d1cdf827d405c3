/*
 * Lists DescriptionSubSizeItem rows with a description, a sub-description and three badges tinted
 * for geolocation, attachments and notes, and lets the user narrow, sort and tap them. The
 * constructor list is kept as the master set, while a reversed working copy is what the
 * RecyclerView shows, sorts and counts. filter rebuilds the working copy from the master set by
 * text, then checkAdvancedFilter prunes it by the three tri-state criteria stored by
 * setAdvancedFilter. setClassColor must run before any row is bound, because the badges parse
 * classColor.
 */
package it.ies.mdbdroid.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DescriptionSubDescriptionBoxArrowItemAdapter extends
		RecyclerView.Adapter<DescriptionSubDescriptionBoxArrowItemAdapter.SingleItemHolder> {
	private List<DescriptionSubSizeItem> itemList;
	private List<DescriptionSubSizeItem> itemsCopy;
	private OnClickElementListener mOnClickListener;
	private Location lastKnowLocation;
	private String classColor;
	private int disableColor;
	/**
	 * Direction flag for sortList: while true, the next call sorts ascending, and every call flips
	 * it.
	 */
	private boolean trueSense = true;
	
	/**
	 * Tri-state criteria read by checkSingleItemProperty. All start at 0, so no item is excluded
	 * until setAdvancedFilter runs.
	 */
	private int geoSelected;
	private int attachSelected;
	private int noteSelected;
	
	

	/**
	 * Stores the three criteria and reapplies the text filter at once. Callers must pass the
	 * current search text, since a null or empty text shows every item that passes the criteria.
	 */
	public void setAdvancedFilter(int geoSelected, int attachSelected, int noteSelected,String filter) {
		this.geoSelected=geoSelected;
		this.attachSelected=attachSelected;
		this.noteSelected=noteSelected;
		filter(filter);
	}

	public void addElementClickListener(OnClickElementListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	public DescriptionSubDescriptionBoxArrowItemAdapter(List<DescriptionSubSizeItem> itemList) {

		this.itemList = itemList;
		itemsCopy = new ArrayList<>();
		itemsCopy.addAll(itemList);
		trueSense = true;
		// Because of the reverse, the first screen shows the constructor list back to front. A
		// later filter pass refills from the master list in its original order.
		Collections.reverse(itemsCopy);

	}

	public void setLastKnowLocation(Location lastKnowLocation) {
		this.lastKnowLocation = lastKnowLocation;
	}

	public void setClassColor(String classColor, int disableColor) {
		this.classColor = classColor;
		this.disableColor = disableColor;
	}

	/**
	 * Sorts the working copy only. Trace: with trueSense true it sorts A..Z and sets false; the
	 * next call sorts A..Z, reverses to Z..A and sets true again.
	 */
	public void sortList() {
		Collections.sort(itemsCopy, new SortByDescription());
		if (!trueSense)
			Collections.reverse(itemsCopy);
		trueSense = !trueSense;
		notifyDataSetChanged();
	}

	/**
	 * A null position leaves both the order and the display unchanged.
	 */
	public void sortByDistance(Location pos) {
		if (pos != null) {
			Collections.sort(itemsCopy, new SortByDistance(pos));
			notifyDataSetChanged();
		}
	}

	@Override
	public SingleItemHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

		View itemView = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.description_sub_description_box_arrow_item, viewGroup, false);
		return new SingleItemHolder(itemView);
	}

	@Override
	public void onBindViewHolder(SingleItemHolder viewHolder, int position) {

		// Binds from the working copy, not the master list, so positions follow the current filter
		// and sort.
		final DescriptionSubSizeItem item = itemsCopy.get(position);
		// Line breaks become spaces so each text stays on a single line.
		String descr = item.getDescription().replace("\n", " ");
		descr = descr.replace("\r", " ");
		viewHolder.textDescription.setText(descr);
		descr = item.getSubDescription().replace("\n", " ");

		descr = descr.replace("\r", " ");
		viewHolder.subDescription.setText(descr);
		
		
		viewHolder.itemView.setOnClickListener(view -> mOnClickListener.onClick(item));

		// colora i bottoni in modo corrispondente
		if (item.getGeoLocation() != null
				&& (item.getGeoLocation().getLongitude() != 0.0 || item.getGeoLocation().getLatitude() != 0.0)) {

			// A location counts as present only if at least one coordinate is non-zero, so a
			// location at exactly 0,0 gets the disabled tint.
			viewHolder.textIsGeoLocated.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(classColor)));
		} else
			viewHolder.textIsGeoLocated.setBackgroundTintList(ColorStateList.valueOf(disableColor));

		if (item.getNDoc() > 0)
			viewHolder.textIsADocPoint.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(classColor)));
		else
			viewHolder.textIsADocPoint.setBackgroundTintList(ColorStateList.valueOf(disableColor));

		if (item.getNNote() > 0)
			viewHolder.textIsANotePoint.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(classColor)));
		else
			viewHolder.textIsANotePoint.setBackgroundTintList(ColorStateList.valueOf(disableColor));

	}

	@Override
	public int getItemCount() {

		return itemsCopy.size();
	}

	public List<DescriptionSubSizeItem> getCurrentItems() {
		return itemsCopy;
	}

	public interface OnClickElementListener {
		public void onClick(DescriptionSubSizeItem item);

		public void dataSetChanged(String filter);
	}

	public class SingleItemHolder extends RecyclerView.ViewHolder {
		public TextView textDescription;
		public TextView subDescription;
		public TextView textCount;
		public TextView textIsGeoLocated;
		public TextView textIsADocPoint;
		public TextView textIsANotePoint;

		public SingleItemHolder(View itemView) {
			super(itemView);
			textDescription = itemView.findViewById(R.id.textClassDescription);
			textCount = itemView.findViewById(R.id.textClassCount);
			textIsGeoLocated = itemView.findViewById(R.id.isAGeoPoint);
			textIsADocPoint = itemView.findViewById(R.id.isADocPoint);
			textIsANotePoint = itemView.findViewById(R.id.isANotePoint);
			subDescription=itemView.findViewById(R.id.textClassSubDescription);

		}

	}

	public void filter(String text)
	{
		// Starts from the master list each time, so successive filters do not compound. A null or
		// empty text keeps every item and reports null to the listener.
		itemsCopy.clear();
		if (text != null && !text.isEmpty()) {
			String lowerText = text.toLowerCase();
			for (DescriptionSubSizeItem item : itemList) {
				if (item.getDescription().toLowerCase().contains(lowerText) || item.getSubDescription().toLowerCase().contains(lowerText))
					itemsCopy.add(item);
			}
		} else {
			text = null;
			itemsCopy.addAll(itemList);
		}
		checkAdvancedFilter();
		
		notifyDataSetChanged();
		if (mOnClickListener != null) {
			mOnClickListener.dataSetChanged(text);
		}
	}

	private void checkAdvancedFilter()
	{
		List<DescriptionSubSizeItem> copy = new ArrayList<>();
		for(DescriptionSubSizeItem item:itemsCopy)
		{
			if(canGo(item))
			{
				copy.add(item);
			}
		}
		// Replaces the list object, so a list obtained earlier from getCurrentItems no longer
		// reflects what is shown.
		itemsCopy = copy;
	}

	private boolean canGo(DescriptionSubSizeItem item)
	{
		
		boolean b1 = checkSingleItemProperty(item.getNNote()>0,noteSelected);
		
		boolean b2 = checkSingleItemProperty(item.getNDoc()>0, attachSelected);
		// Unlike the badge colouring, this criterion tests only for a non-null location, so an
		// item at 0,0 counts as located.
		boolean b3= checkSingleItemProperty(item.getGeoLocation()!=null, geoSelected);	
		
		return b1 && b2 && b3;
	}

	// 0: any item, 1: only items with the property, 2: only items without it
	private boolean checkSingleItemProperty(boolean check,int filterSelected)
	{
		// Example: filterSelected 2 with check false passes. Any value other than 0, 1 or 2
		// rejects every item.
		return filterSelected == 0 || (filterSelected == 1 && check) || (filterSelected == 2 && !check);
	}

	public class SortByDescription implements java.util.Comparator<DescriptionSubSizeItem> {
		@Override
		public int compare(DescriptionSubSizeItem a, DescriptionSubSizeItem b) {
			return a.getDescription().compareTo(b.getDescription());
		}
	}

	public class SortByDistance implements java.util.Comparator<DescriptionSubSizeItem> {
		public Location pos;

		public SortByDistance(Location pos) {
			this.pos = pos;
		}

		@Override
		public int compare(DescriptionSubSizeItem a, DescriptionSubSizeItem b) {
			// Items without a geolocation sort after all others.
			float la = a.getGeoLocation() != null ? pos.distanceTo(a.getGeoLocation()) : Float.POSITIVE_INFINITY;
			float lb = b.getGeoLocation() != null ? pos.distanceTo(b.getGeoLocation()) : Float.POSITIVE_INFINITY;

			// Equal distances, including two unlocated items at infinity, compare as equal, so the
			// stable Collections.sort keeps their relative order.
			if (la == lb)
				return 0;
			return la > lb ? 1 : -1;
		}
	}

}
