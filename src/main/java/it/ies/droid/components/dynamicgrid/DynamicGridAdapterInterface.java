package it.ies.droid.components.dynamicgrid;

/**
 * Exposes methods that the DynamicGridView needs to do re-ordering
 */
public interface DynamicGridAdapterInterface {
    /**
     * Number of grid columns the view lays items out in, used when working out where a dragged
     * item lands.
     */
    int getColumnCount();
    boolean canReorder(int position);
    void reorderItems(int originalPosition, int newPosition);
}
