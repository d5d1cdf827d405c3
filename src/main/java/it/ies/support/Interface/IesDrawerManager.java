/*
 * Single callback that receives an int position to update the title and menu.
 */
package it.ies.support.Interface;

public interface IesDrawerManager {
    void updateTitleAndMenu(int position);
}
