package it.ies.mdbdroid.api.utils;

import android.text.TextUtils;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.customizations.Segnalazione;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentCategories;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentTypes;
import it.ies.mdbdroid.managers.dataobjects.DBTables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Turns the MDB server's JSON into the data objects; an element that does not parse is logged
 * and skipped.
 */
public class jsonUtils {
    private static final String TAG = "JSON_UTILS";

    public static List<DBClassFilters> getDBClassFiltersFromJSONArray(JSONArray array) {
        List<DBClassFilters> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for an item that is not an object, and that item is
            // skipped.
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(new DBClassFilters(item));
        }
        return list;
    }

    public static List<DBDocumentTypes> getDBDocumentTypesFromJSONArray(JSONArray array) {
        List<DBDocumentTypes> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(new DBDocumentTypes(item));
        }
        return list;
    }

    public static List<DBDocumentCategories> getDBDocumentCategoriesFromJSONArray(JSONArray array) {
        List<DBDocumentCategories> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(new DBDocumentCategories(item));
        }
        return list;
    }

    public static List<DBClassDocuments> getDBClassDocumentsFromJSONArray(JSONArray array) {
        List<DBClassDocuments> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(new DBClassDocuments(item));
        }
        return list;
    }

    public static List<Segnalazione> getSegnalazioniFromJSONArray(JSONArray array) {
        List<Segnalazione> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(new Segnalazione(item));
        }
        return list;
    }

    public static List<DBClassColumns> getDBClassColumnsFromJSONArray(JSONArray array) {
        List<DBClassColumns> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Unlike the other lists, column objects have their nulls replaced before construction
            // (see withoutNulls).
            if (item != null) list.add(new DBClassColumns(withoutNulls(item)));
        }
        return list;
    }

    /**
     * @param objectText the text of one column object
     * @return the column, or null when the text is not a JSON object
     */
    public static DBClassColumns getDBClassColumnFromJSONArray(String objectText) {
        try {
            return new DBClassColumns(withoutNulls(new JSONObject(objectText)));
        } catch (JSONException e) {
            Timber.tag(TAG).e("COLUMN_JSON %s", e.getMessage());
            return null;
        }
    }

    /**
     * DBClassColumns sets its fields by reflection, which throws on JSONObject.NULL: a null
     * becomes "", 0 or false by the type of the field of that name.
     */
    private static JSONObject withoutNulls(JSONObject item) {
        // Null keys are collected first and replaced afterwards, so the object is not changed
        // while its key iterator is in use.
        Iterator<String> keys = item.keys();
        List<String> nullKeys = new ArrayList<>();
        while (keys.hasNext()) {
            String key = keys.next();
            if (item.isNull(key)) nullKeys.add(key);
        }
        for (String key : nullKeys) {
            // A key with no matching field, or a field that is neither int nor boolean, gets "".
            Object value = "";
            try {
                // getDeclaredField sees only fields declared on DBClassColumns itself, not
                // inherited ones.
                Class<?> type = DBClassColumns.class.getDeclaredField(key).getType();
                if (type == int.class) value = 0;
                else if (type == boolean.class) value = false;
            } catch (NoSuchFieldException ignored) {
            }
            try {
                item.put(key, value);
            } catch (JSONException ignored) {
            }
        }
        return item;
    }

    public static DBClass getDBCLassFromJSONObject(JSONObject json, boolean isStarting, String geoRef) throws JSONException {
        // Code and NomeTabella are required: getString throws JSONException to the caller when
        // either is missing. The optional fields fall back to "".
        DBClass dbClass = new DBClass(json.getString("Code"), json.optString("Description"),
                json.optString("DescriptionTemplate"), json.getString("NomeTabella"),
                json.optString("TooltipFields"), json, isStarting, geoRef);
        // RowsCount falls back to 0 when missing or not a number.
        dbClass.setRowsCount(json.optInt("RowsCount", 0));
        // The object columns start as an empty list rather than null.
        dbClass.setObjectCols(new ArrayList<>());
        return dbClass;
    }

    /**
     * Lookup tables of a class: each item is a table name or an object with "TableName".
     */
    public static List<DBTables> getDBTablesArrayFromJSONArray(JSONArray array) {
        List<DBTables> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                // An object without TableName gets the name "".
                list.add(new DBTables(item.optString("TableName"), item));
            } else if (!array.isNull(i)) {
                list.add(new DBTables(array.optString(i)));
            }
        }
        return list;
    }

    /**
     * @param csv "code|description|code|description…"; an odd trailing part is dropped
     */
    public static List<MDBHelper.LookUpTable> getMDBLookupTableFromCSV(String csv) {
        List<MDBHelper.LookUpTable> list = new ArrayList<>();
        if (csv == null || csv.isEmpty()) return list;
        // The limit -1 keeps trailing empty parts, so "A|" gives one pair (A, "") rather than an
        // empty list.
        String[] parts = csv.split("\\|", -1);
        // The loop stops before an unpaired last part: 5 parts give 2 pairs.
        for (int i = 0; i + 1 < parts.length; i += 2) {
            list.add(new MDBHelper.LookUpTable(parts[i], parts[i + 1]));
        }
        return list;
    }

    public static List<String> getStringArrayFromJSONArray(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optString turns numbers into text, so every index yields one entry.
            list.add(array.optString(i));
        }
        return list;
    }

    public static String getStringValuesFromJSONArray(JSONArray array) {
        if (array == null) return "";
        // Items are joined with ":", e.g. ["a","b"] gives "a:b"; an empty array gives "".
        return TextUtils.join(":", getStringArrayFromJSONArray(array));
    }
}
