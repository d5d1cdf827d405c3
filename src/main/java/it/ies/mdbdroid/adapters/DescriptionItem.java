/*
 * Contract for rows that carry a description, an identifier and a name.
 */
package it.ies.mdbdroid.adapters;

public interface DescriptionItem
{
	String getDescription();

	String getId();

	String getName();
}
