/*
 * Item contract used by CheckBoxAdapter: two texts, a selection flag that can be toggled, and an
 * id.
 */
package it.ies.support.Interface;

public interface IIdDescrizioneCheckbox
{
    String getLongDescription();
    boolean getSelected();
    String getDescription();
    void setSetSelected(boolean selected);
    String getUniqueId();
}
