/*
 * Pairs a table name with the full JSON object that describes it, when one is given. The JSON is
 * kept in the fullJSON field inherited from BaseDBObject.
 */
package it.ies.mdbdroid.managers.dataobjects;

import org.json.JSONObject;

public class DBTables extends BaseDBObject {
    private String tableName;


    public DBTables(String tableName){
        this.tableName = tableName;
    }

    public DBTables(String tableName, JSONObject fullObj){
        this.tableName = tableName;
        this.fullJSON=fullObj;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
