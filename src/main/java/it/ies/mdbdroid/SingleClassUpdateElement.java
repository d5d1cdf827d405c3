package it.ies.mdbdroid;

import it.ies.mdbdroid.managers.dataobjects.DBClassElement;

import java.util.List;

/**
 * Progress callback of MDBHelper.getSingleClassList: updateElement(i) after each row is read,
 * updateList with the finished list.
 */
public interface SingleClassUpdateElement {
    void updateList(List<DBClassElement> dbClassElementList);

    /**
     * Only the index of the row just read is passed; no total comes with it.
     */
    void updateElement(int currentIndex);
}
