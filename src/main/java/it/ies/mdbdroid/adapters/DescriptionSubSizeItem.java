/*
 * Contract for rows with a description, a sub-description, a location, attachment and note counts,
 * and box info texts.
 */
package it.ies.mdbdroid.adapters;

import android.location.Location;

public interface DescriptionSubSizeItem
{
	String getDescription();
	
	String getSubDescription();
	
	String getId();
	
	Location getGeoLocation();

	int getNDoc();
	
	int getNNote();

	String getBoxInfo();
	
	String getBoxInfo(Location lastKnowLocation);
}
