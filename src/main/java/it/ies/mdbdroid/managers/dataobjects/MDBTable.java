/*
 * Wraps the list of column definitions of one table, keeping the list as it was passed.
 */
package it.ies.mdbdroid.managers.dataobjects;

import java.util.List;

public class MDBTable {
    private List<MDBTableColumn> columns;

    public MDBTable(List<MDBTableColumn> columns){
        this.columns =columns;}

    public List<MDBTableColumn> getColumns() {
        return columns;
    }
}
