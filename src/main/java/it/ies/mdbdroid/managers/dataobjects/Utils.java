/*
 * Converts arrays of HTTP call results into data objects. Each element is either a String, which
 * is skipped, or an OkHttp ResponseBody holding a JSON array. Table responses each become one
 * MDBTable, while document types and categories come from the first body that parses. Read or
 * parse failures are logged and that element is skipped, so an empty list is returned when nothing
 * parses.
 */
package it.ies.mdbdroid.managers.dataobjects;

import android.util.Log;

import it.ies.mdbdroid.api.utils.jsonUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private final static String TAG = "MANAGERS_UTILS";

    public static List<MDBTable> getTableListFromResponseList(Object[] responses) {
        List<MDBTable> tableList = new ArrayList<>();

        for (Object obj : responses) {
            // Any non-String element is cast to ResponseBody. Another type raises
            // ClassCastException, which the catch below logs.
            if (!(obj instanceof String)) {
                try {
                    // contentLength is -1 when the body's length is unknown, so such bodies are
                    // skipped. A zero-length body passes this check but then fails to parse as
                    // JSON, and that error is logged.
                    if (((ResponseBody) obj).contentLength() >= 0) {
                        // string() reads the whole body into memory, and a body can be read only
                        // once.
                        tableList.add(getDBTableFromJSONObject(new JSONArray(((ResponseBody) obj).string())));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ERRORE JSON " + e.getMessage());
                }
            }
        }

        return tableList;
    }

    /**
     * An entry missing DataType or Name, or one that is not an object, is skipped with a printed
     * trace, so the table can hold fewer columns than the array has entries.
     */
    private static MDBTable getDBTableFromJSONObject(JSONArray array) {
        List<MDBTableColumn> dbTable = new ArrayList<>();
        JSONObject jsonObject;

        for (int i = 0; i < array.length(); i++) {
            try {
                jsonObject = array.getJSONObject(i);
                dbTable.add(new MDBTableColumn(jsonObject.getInt("DataType"), jsonObject.getString("Name")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new MDBTable(dbTable);
    }

    public static List<DBDocumentTypes> getDBDocumentTypesFromResponseList(Object[] responses){
        List<DBDocumentTypes> tableList = new ArrayList<>();

        for (Object obj : responses) {
            if (!(obj instanceof String)) {
                try {
                    if (((ResponseBody) obj).contentLength() >= 0) {
                        // Returns as soon as the first body parses, so later responses are never
                        // read.
                        tableList = jsonUtils.getDBDocumentTypesFromJSONArray(new JSONArray(((ResponseBody) obj).string()));
                        return tableList;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ERRORE JSON " + e.getMessage());
                }
            }
        }
        return tableList;
    }

    public static List<DBDocumentCategories> getDBDocumentCategoriesFromResponseList(Object[] responses){
        List<DBDocumentCategories> tableList = new ArrayList<>();

        for (Object obj : responses) {
            if (!(obj instanceof String)) {
                try {
                    if (((ResponseBody) obj).contentLength() >= 0) {
                        // Same first-success rule as for document types: the first parsed body
                        // wins, and the method returns an empty list if none parses.
                        tableList = jsonUtils.getDBDocumentCategoriesFromJSONArray(new JSONArray(((ResponseBody) obj).string()));
                        return tableList;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ERRORE JSON " + e.getMessage());
                }
            }
        }
        return tableList;
    }


}
