/*
 * Contract for icon rows: icon text and colour, description, count, sub-description and nested
 * filter entries.
 */
package it.ies.mdbdroid.adapters;

import java.util.List;

public interface IconDescriptionSizeItem
{
    String getIcon();

    String getIconColor();

    String getDescription();

    String getId();

    String getCount();

    List<DescriptionItem> getFilterList();

    String getSubDescription();
}
