package it.ies.mdbdroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.ies.mdbdroid.adapters.DescriptionItem;
import it.ies.mdbdroid.customizations.Classes.AttivitaDetail;
import it.ies.mdbdroid.customizations.Classes.Eventi_Missioni_Detail;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * The SQLite layer of MDB. The data DB holds one table per class (NomeTabella, a unique_id
 * primary key and one column per class column); beside them this helper keeps its own tables:
 * the queue of changed rows, the queued attachments, the sync history and the log of the JSON
 * sent, plus sync_status (the customer modes' queue). Element ids are the rows' unique_id.
 */
public class MDBHelper {
    private static final String TAG = "MDB_HELPER";
    static final String SYNC_TABLE = "mdb_sync_queue";
    static final String ATTACH_TABLE = "mdb_attachments";
    static final String HISTORY_TABLE = "mdb_sync_history";
    static final String HISTORY_JSON_TABLE = "mdb_sync_json";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern TEMPLATE_FIELD = Pattern.compile("[{\\[]([A-Za-z0-9_$]+)[}\\]]");

    private final SQLiteDatabase currentDB;
    private final SQLiteDatabase originalDB;
    private final Context ctx;
    private HashMap<String, List<LookUpTable>> lookUpTables = new HashMap<>();
    private String srid = "4326";

    public MDBHelper(SQLiteDatabase currentDB, SQLiteDatabase originalDB, Context ctx) {
        this.currentDB = currentDB;
        this.originalDB = originalDB;
        this.ctx = ctx;
    }

    /** A code/description pair of a lookup column. */
    public static class LookUpTable implements DescriptionItem {
        private final String codice;
        private final String descrizione;

        public LookUpTable(String codice, String descrizione) {
            this.codice = codice;
            this.descrizione = descrizione;
        }

        public String getCodice() {
            return codice;
        }

        public String getDescrizione() {
            return descrizione;
        }

        @Override
        public String getDescription() {
            return descrizione;
        }

        @Override
        public String getId() {
            return codice;
        }

        @Override
        public String getName() {
            return descrizione;
        }
    }

    /** The type names DBClassElement compares values against. */
    public static class DataTypes {
        public static String getTypeFromInt(int dataType) {
            switch (dataType) {
                case 1:
                    return "INT";
                case 2:
                    return "FLOAT";
                case 9:
                    return "BOOLEAN";
                default:
                    return "STRING";
            }
        }
    }

    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    // ---------------------------------------------------------------- support tables

    private boolean exec(String sql) {
        try {
            currentDB.execSQL(sql);
            return true;
        } catch (SQLException e) {
            Timber.tag(TAG).e("SQL %s: %s", sql, e.getMessage());
            return false;
        }
    }

    public boolean createStatusTables() {
        return exec("CREATE TABLE IF NOT EXISTS sync_status (element_id INTEGER, description TEXT, custom_body TEXT)")
                && exec("CREATE TABLE IF NOT EXISTS " + SYNC_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, class_name TEXT, ref_id TEXT, object_id TEXT, is_new INTEGER, is_deleted INTEGER, inserted TEXT)");
    }

    public boolean createAttachmentTables() {
        return exec("CREATE TABLE IF NOT EXISTS " + ATTACH_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, class_name TEXT, object_id TEXT, file_path TEXT, file_name TEXT, type_id INTEGER, categories TEXT, note TEXT, inserted TEXT)");
    }

    public boolean createHistoryTables() {
        return exec("CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, sync_date TEXT, result TEXT)");
    }

    public boolean createHistoryJsonTables() {
        return exec("CREATE TABLE IF NOT EXISTS " + HISTORY_JSON_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT, endpoint TEXT, body TEXT, inserted TEXT)");
    }

    public void setSRID(String srid) {
        this.srid = (srid == null || srid.trim().isEmpty()) ? "4326" : srid.trim();
        MDBGeoHelper.setDbSrid(this.srid);
    }

    public void setLookUpTables(HashMap<String, List<LookUpTable>> lookUpTables) {
        this.lookUpTables = lookUpTables == null ? new HashMap<>() : lookUpTables;
    }

    // ---------------------------------------------------------------- reading elements

    /**
     * @return the class's rows (filtered by the filter's query), or null when the filter's SQL
     * fails
     */
    public List<DBClassElement> getSingleClassList(DBClass dbClass, SingleClassUpdateElement singleClassUpdate, DBClassFilters filter) {
        String sql = "SELECT * FROM " + quote(dbClass.getNomeTabella());
        if (filter != null && filter.getQuery() != null && !filter.getQuery().trim().isEmpty()) {
            sql += " WHERE " + filter.getQuery();
        }
        List<DBClassElement> list = new ArrayList<>();
        Cursor c;
        try {
            c = currentDB.rawQuery(sql, null);
        } catch (SQLException e) {
            Timber.tag(TAG).e("FILTER_FAILED %s: %s", sql, e.getMessage());
            return null;
        }
        try {
            int i = 0;
            while (c.moveToNext()) {
                list.add(elementFromCursor(dbClass, c));
                if (singleClassUpdate != null) singleClassUpdate.updateElement(++i);
            }
        } finally {
            c.close();
        }
        if (singleClassUpdate != null) singleClassUpdate.updateList(list);
        return list;
    }

    private DBClassElement elementFromCursor(DBClass dbClass, Cursor c) {
        HashMap<String, Object> values = new HashMap<>();
        Location location = null;
        for (DBClassColumns col : dbClass.getObjectCols()) {
            int idx = c.getColumnIndex(col.getName());
            Object value = null;
            if (idx >= 0 && !c.isNull(idx)) {
                value = col.getDataType() == 9 ? (Object) (c.getInt(idx) != 0) : c.getString(idx);
            } else if ("<NDOC>".equals(col.getDefaultValue()) || "<NNOTE>".equals(col.getDefaultValue())) {
                value = "0"; // a count not kept yet
            }
            values.put(col.getName(), value);
            if (col.getDataType() == 8 && value != null) {
                location = MDBGeoHelper.getGooglCoordinates((String) value, srid);
            }
        }
        String uniqueId = c.getString(c.getColumnIndexOrThrow("unique_id"));
        DBClassElement element = new DBClassElement(uniqueId, dbClass.getDescriptionTemplate(), dbClass.getTooltipFields(), values, dbClass.isGeoRefClass());
        element.setColumnsProcessedValue(new HashMap<>(values));
        element.setLookupTables(lookUpTables);
        element.setNDocField(dbClass.getNDocField());
        element.setNNoteField(dbClass.getNNoteField());
        if (location != null) element.setGeoLocation(location);
        element.setEvaluatedDescription(describe(dbClass, values, uniqueId));
        element.setEvaluatedSubDescription(subDescribe(dbClass, values));
        element.setEvaluatedBoxInfo("");
        return element;
    }

    /** The DescriptionTemplate with its {column} (or [column]) fields filled; else the key. */
    private String describe(DBClass dbClass, HashMap<String, Object> values, String uniqueId) {
        String template = dbClass.getDescriptionTemplate();
        if (template != null && !template.isEmpty()) {
            Matcher m = TEMPLATE_FIELD.matcher(template);
            StringBuffer out = new StringBuffer();
            boolean found = false;
            while (m.find()) {
                found = true;
                Object v = values.get(m.group(1));
                m.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : displayValue(dbClass.GetCols(m.group(1)), v)));
            }
            m.appendTail(out);
            if (found) return out.toString();
            Object v = values.get(template);
            if (v != null) return String.valueOf(v);
            return template;
        }
        Object key = values.get(dbClass.getIdColsName().getName());
        return key == null ? uniqueId : String.valueOf(key);
    }

    /** The values of the TooltipFields columns (comma separated names), joined by " - ". */
    private String subDescribe(DBClass dbClass, HashMap<String, Object> values) {
        String fields = dbClass.getTooltipFields();
        if (fields == null || fields.trim().isEmpty()) return "";
        List<String> parts = new ArrayList<>();
        for (String name : fields.split("[,;]")) {
            Object v = values.get(name.trim());
            if (v != null && !String.valueOf(v).isEmpty()) parts.add(displayValue(dbClass.GetCols(name.trim()), v));
        }
        return TextUtils.join(" - ", parts);
    }

    private String displayValue(DBClassColumns col, Object value) {
        if (col != null && hasLookup(col)) {
            for (LookUpTable l : lookupFor(col)) {
                if (l.getCodice().equals(String.valueOf(value))) return l.getDescrizione();
            }
        }
        return String.valueOf(value);
    }

    private static boolean hasLookup(DBClassColumns col) {
        return col.getDefaultValueQuery() != null && !col.getDefaultValueQuery().trim().isEmpty();
    }

    /**
     * The lookup of a column: the table given through setLookUpTables under its
     * DefaultValueQuery, else the query itself run on the local DB (code, description).
     */
    private List<LookUpTable> lookupFor(DBClassColumns col) {
        String query = col.getDefaultValueQuery();
        List<LookUpTable> given = lookUpTables.get(query);
        if (given != null && !given.isEmpty()) return given;
        List<LookUpTable> list = new ArrayList<>();
        try (Cursor c = currentDB.rawQuery(query, null)) {
            while (c.moveToNext()) {
                String code = c.getString(0);
                list.add(new LookUpTable(code, c.getColumnCount() > 1 ? c.getString(1) : code));
            }
        } catch (SQLException e) {
            Timber.tag(TAG).e("LOOKUP_QUERY %s: %s", query, e.getMessage());
        }
        lookUpTables.put(query, list);
        return list;
    }

    /**
     * Fills the element's processed values: a lookup column shows the description of its code.
     */
    public DBClassElement processCorrectValueInfo(DBClassElement element, DBClass dbClass) {
        HashMap<String, Object> processed = new HashMap<>();
        HashMap<String, List<LookUpTable>> tables = new HashMap<>(lookUpTables);
        for (DBClassColumns col : dbClass.getObjectCols()) {
            Object value = element.getColumnsValue().get(col.getName());
            if (hasLookup(col)) {
                List<LookUpTable> lookup = lookupFor(col);
                tables.put(col.getDefaultValueQuery(), lookup);
                processed.put(col.getName(), value == null ? null : displayValue(col, value));
            } else {
                processed.put(col.getName(), value);
            }
        }
        element.setLookupTables(tables);
        element.setColumnsProcessedValue(processed);
        return element;
    }

    /**
     * The initial value of a column for a new element: the first value of its InitValueQuery,
     * else its DefaultValue unless that is a marker ("&lt;…&gt;"), else "".
     */
    public String getInitValue(DBClassColumns col) {
        String query = col.getInitValueQuery();
        if (query != null && !query.trim().isEmpty()) {
            try (Cursor c = currentDB.rawQuery(query, null)) {
                if (c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            } catch (SQLException e) {
                Timber.tag(TAG).e("INIT_QUERY %s: %s", query, e.getMessage());
            }
            return "";
        }
        String def = col.getDefaultValue();
        if (def.startsWith("<") && def.endsWith(">")) return "";
        return def;
    }

    /** The init values of the element's class as shown (lookup descriptions for codes). */
    public HashMap<String, Object> getElaboratedInitValue(DBClassElement element, DBClass dbClass) {
        HashMap<String, Object> init = new HashMap<>();
        for (DBClassColumns col : dbClass.getObjectCols()) {
            String value = col.getInitValue() != null ? col.getInitValue() : getInitValue(col);
            if (value == null || value.isEmpty()) continue;
            init.put(col.getName(), displayValue(col, value));
        }
        element.setColumnsInitValue(init);
        return init;
    }

    // ---------------------------------------------------------------- writing elements

    /**
     * The row's values by column type, with the markers applied: &lt;INC&gt; takes the next
     * number on insert, &lt;WKT&gt; (and any geometry column) the element's location as WKT in
     * the SRID, &lt;NDOC&gt; the number of attachments.
     */
    private ContentValues rowValues(DBClassElement element, DBClass dbClass, boolean isNew) {
        ContentValues cv = new ContentValues();
        HashMap<String, Object> values = element.getColumnsValue();
        for (DBClassColumns col : dbClass.getObjectCols()) {
            if (col.getDataType() == 99) continue; // attachments: no column
            String name = col.getName();
            String marker = col.getDefaultValue();
            Object value = values.get(name);
            if (marker.equals("<INC>")) {
                if (!isNew) continue;
                value = nextNumber(dbClass.getNomeTabella(), name);
                values.put(name, String.valueOf(value));
            } else if (col.getDataType() == 8 || marker.equals("<WKT>")) {
                if (element.getGeoLocation() == null) {
                    if (value == null) cv.putNull(name);
                    else cv.put(name, String.valueOf(value));
                    continue;
                }
                value = MDBGeoHelper.getDBCoordinates(element.getGeoLocation(), srid);
                values.put(name, value);
            } else if (marker.equals("<NDOC>") && element.getAttachments() != null) {
                value = String.valueOf(element.getAttachments().size());
            }
            putTyped(cv, name, col.getDataType(), value);
        }
        return cv;
    }

    private static void putTyped(ContentValues cv, String name, int dataType, Object value) {
        if (value == null || (dataType != 9 && String.valueOf(value).isEmpty())) {
            cv.putNull(name);
            return;
        }
        try {
            switch (dataType) {
                case 1:
                    cv.put(name, Long.parseLong(String.valueOf(value).trim()));
                    break;
                case 2:
                    cv.put(name, Double.parseDouble(String.valueOf(value).trim()));
                    break;
                case 9:
                    cv.put(name, (value instanceof Boolean ? (Boolean) value : "TRUE".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value))) ? 1 : 0);
                    break;
                default:
                    cv.put(name, String.valueOf(value));
            }
        } catch (NumberFormatException e) {
            cv.put(name, String.valueOf(value));
        }
    }

    private long nextNumber(String table, String column) {
        try (Cursor c = currentDB.rawQuery("SELECT MAX(" + quote(column) + ") FROM " + quote(table), null)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) + 1 : 1;
        }
    }

    private String keyValue(DBClass dbClass, String uniqueId) {
        String keyCol = dbClass.getIdColsName().getName();
        try (Cursor c = currentDB.rawQuery("SELECT " + quote(keyCol) + " FROM " + quote(dbClass.getNomeTabella()) + " WHERE unique_id = ?", new String[]{uniqueId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public boolean insertClassElement(DBClassElement element, DBClass dbClass) {
        currentDB.beginTransaction();
        try {
            long rowId = currentDB.insertOrThrow(quote(dbClass.getNomeTabella()), null, rowValues(element, dbClass, true));
            String id = String.valueOf(rowId);
            queue(dbClass.getCode(), id, keyValue(dbClass, id), true, false);
            saveAttachments(element, dbClass, id);
            currentDB.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Timber.tag(TAG).e("INSERT_FAILED %s", e.getMessage());
            return false;
        } finally {
            currentDB.endTransaction();
        }
    }

    public boolean saveClassElement(DBClassElement element, DBClass dbClass) {
        currentDB.beginTransaction();
        try {
            String id = element.getId();
            int rows = currentDB.update(quote(dbClass.getNomeTabella()), rowValues(element, dbClass, false), "unique_id = ?", new String[]{id});
            if (rows == 0) return false;
            queue(dbClass.getCode(), id, keyValue(dbClass, id), false, false);
            saveAttachments(element, dbClass, id);
            currentDB.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Timber.tag(TAG).e("SAVE_FAILED %s", e.getMessage());
            return false;
        } finally {
            currentDB.endTransaction();
        }
    }

    public boolean deleteClassElement(DBClassElement element, DBClass dbClass) {
        currentDB.beginTransaction();
        try {
            String id = element.getId();
            String key = keyValue(dbClass, id);
            if (currentDB.delete(quote(dbClass.getNomeTabella()), "unique_id = ?", new String[]{id}) == 0) return false;
            queue(dbClass.getCode(), id, key, false, true);
            currentDB.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Timber.tag(TAG).e("DELETE_FAILED %s", e.getMessage());
            return false;
        } finally {
            currentDB.endTransaction();
        }
    }

    /**
     * One queue row per element: a change to a row still queued as new keeps it new; deleting a
     * row the server never had drops it from the queue with its attachments.
     */
    private void queue(String className, String refId, String objectId, boolean isNew, boolean deleted) {
        String[] args = {className, refId};
        boolean wasNew = false;
        boolean queued = false;
        try (Cursor c = currentDB.rawQuery("SELECT is_new FROM " + SYNC_TABLE + " WHERE class_name = ? AND ref_id = ?", args)) {
            if (c.moveToFirst()) {
                queued = true;
                wasNew = c.getInt(0) == 1;
            }
        }
        if (deleted && wasNew) {
            currentDB.delete(SYNC_TABLE, "class_name = ? AND ref_id = ?", args);
            for (AttachObject a : getAttacmentsObject()) {
                if (a.getClassName().equals(className) && a.getObjectId().equals(refId)) removeSyncInfo(a);
            }
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("class_name", className);
        cv.put("ref_id", refId);
        cv.put("object_id", objectId);
        cv.put("is_new", (isNew || wasNew) ? 1 : 0);
        cv.put("is_deleted", deleted ? 1 : 0);
        cv.put("inserted", now());
        if (queued) currentDB.update(SYNC_TABLE, cv, "class_name = ? AND ref_id = ?", args);
        else currentDB.insertOrThrow(SYNC_TABLE, null, cv);
    }

    /** Writes the element's new attachments to files and queues them; a file queued once is kept. */
    private void saveAttachments(DBClassElement element, DBClass dbClass, String objectId) throws IOException {
        List<Attachment> attachments = element.getAttachments();
        if (attachments == null) return;
        File dir = new File(ctx.getFilesDir(), "mdb_attachments");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("no folder " + dir);
        for (Attachment attachment : attachments) {
            if (attachment.getDataInfo() == null) continue;
            String name = new File(attachment.getFileName()).getName();
            try (Cursor c = currentDB.rawQuery("SELECT id FROM " + ATTACH_TABLE + " WHERE class_name = ? AND object_id = ? AND file_name = ?", new String[]{dbClass.getCode(), objectId, name})) {
                if (c.moveToFirst()) continue;
            }
            File own = new File(dir, dbClass.getCode() + "_" + objectId + "_" + System.nanoTime());
            if (!own.mkdirs()) throw new IOException("no folder " + own);
            File file = new File(own, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(attachment.getDataInfo());
            }
            ContentValues cv = new ContentValues();
            cv.put("class_name", dbClass.getCode());
            cv.put("object_id", objectId);
            cv.put("file_path", file.getAbsolutePath());
            cv.put("file_name", name);
            cv.put("type_id", attachment.getAttachTypeId() == null ? 0 : attachment.getAttachTypeId());
            cv.put("categories", attachment.getCategories() == null ? "" : TextUtils.join(",", attachment.getCategories()));
            cv.put("note", attachment.getNote() == null ? (attachment.getAttachType() == null ? "" : attachment.getAttachType()) : attachment.getNote());
            cv.put("inserted", now());
            currentDB.insertOrThrow(ATTACH_TABLE, null, cv);
        }
    }

    // ---------------------------------------------------------------- sync queue

    private int count(String table) {
        if (!verificaTabelle(Collections.singletonList(table))) return 0;
        try (Cursor c = currentDB.rawQuery("SELECT COUNT(*) FROM " + quote(table), null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Queued element changes plus the customer modes' queued rows (sync_status). */
    public int getObjectToSync() {
        return count(SYNC_TABLE) + count("sync_status");
    }

    public int getAttachToSync() {
        return count(ATTACH_TABLE);
    }

    /** Queued changes of the Segnalazioni classes. */
    public int getSegnToSync() {
        try (Cursor c = currentDB.rawQuery("SELECT COUNT(*) FROM " + SYNC_TABLE + " WHERE class_name LIKE ?", new String[]{"%segnalazion%"})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (SQLException e) {
            return 0;
        }
    }

    public List<SyncObject> getSyncObjects() {
        List<SyncObject> list = new ArrayList<>();
        try (Cursor c = currentDB.rawQuery("SELECT class_name, ref_id, object_id, is_new, is_deleted, inserted FROM " + SYNC_TABLE + " ORDER BY id", null)) {
            while (c.moveToNext()) {
                list.add(new SyncObject(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) == 1, c.getInt(4) == 1, c.getString(5)));
            }
        }
        return list;
    }

    public List<AttachObject> getAttacmentsObject() {
        List<AttachObject> list = new ArrayList<>();
        try (Cursor c = currentDB.rawQuery("SELECT id, class_name, object_id, file_path, type_id, categories, note FROM " + ATTACH_TABLE + " ORDER BY id", null)) {
            while (c.moveToNext()) {
                List<Integer> categories = new ArrayList<>();
                String cats = c.getString(5);
                if (cats != null && !cats.isEmpty()) {
                    for (String s : cats.split(",")) categories.add(Integer.parseInt(s.trim()));
                }
                list.add(new AttachObject(c.getLong(0), c.getString(1), c.getString(2), new File(c.getString(3)), c.getInt(4), categories, c.getString(6)));
            }
        }
        return list;
    }

    /**
     * The row of a queued change as the server takes it: exportable, key and geometry columns,
     * typed by DataType; a deleted row gives its key only.
     */
    public JsonObject getSyncObjectJson(DBClass dbClass, SyncObject syncObject) {
        JsonObject object = new JsonObject();
        String keyCol = dbClass.getIdColsName().getName();
        if (syncObject.isDeleted()) {
            if (syncObject.getObjectId() != null) object.addProperty(keyCol, syncObject.getObjectId());
            return object;
        }
        try (Cursor c = currentDB.rawQuery("SELECT * FROM " + quote(dbClass.getNomeTabella()) + " WHERE unique_id = ?", new String[]{syncObject.getIdRefValue()})) {
            if (!c.moveToFirst()) return object;
            for (DBClassColumns col : dbClass.getObjectCols()) {
                if (!(col.isExportable() || col.isKey() || col.getDataType() == 8)) continue;
                int idx = c.getColumnIndex(col.getName());
                if (idx < 0 || c.isNull(idx)) continue;
                switch (col.getDataType()) {
                    case 1:
                        object.addProperty(col.getName(), c.getLong(idx));
                        break;
                    case 2:
                        object.addProperty(col.getName(), c.getDouble(idx));
                        break;
                    case 9:
                        object.addProperty(col.getName(), c.getInt(idx) != 0);
                        break;
                    default:
                        object.addProperty(col.getName(), c.getString(idx));
                }
            }
        }
        return object;
    }

    /** The document record sent with an attachment's file. */
    public JsonObject getAttachObjectJson(DBClass dbClass, AttachObject attach) {
        JsonObject object = new JsonObject();
        object.addProperty("ClassCode", attach.getClassName());
        if (dbClass != null) object.addProperty("TableName", dbClass.getNomeTabella());
        object.addProperty("RecordKey", attach.getObjectId());
        object.addProperty("TypeID", attach.getTypeId());
        object.addProperty("FileName", attach.getFileData().getName());
        JsonArray categories = new JsonArray();
        for (Integer cat : attach.getCategories()) categories.add(cat);
        object.add("Categories", categories);
        object.addProperty("Notes", attach.getNote());
        return object;
    }

    public void removeSyncInfo(AttachObject attach) {
        currentDB.delete(ATTACH_TABLE, "id = ?", new String[]{String.valueOf(attach.getId())});
        File file = attach.getFileData();
        if (file != null && file.exists() && !(file.delete() && file.getParentFile().delete())) {
            Timber.tag(TAG).d("FILE_NOT_DELETED %s", file);
        }
    }

    public void updateAttachSyncTable(String className, String oldId, String newId) {
        ContentValues cv = new ContentValues();
        cv.put("object_id", newId);
        currentDB.update(ATTACH_TABLE, cv, "class_name = ? AND object_id = ?", new String[]{className, oldId});
    }

    public void putJsonSyncInfo(String action, String endpoint, String json) {
        ContentValues cv = new ContentValues();
        cv.put("action", action);
        cv.put("endpoint", endpoint);
        cv.put("body", json);
        cv.put("inserted", now());
        currentDB.insert(HISTORY_JSON_TABLE, null, cv);
    }

    /** Records a sync's result (its date is now). */
    public void setLatestSync(String result) {
        ContentValues cv = new ContentValues();
        cv.put("sync_date", now());
        cv.put("result", result);
        currentDB.insert(HISTORY_TABLE, null, cv);
    }

    public Date getLatestSync() {
        try (Cursor c = currentDB.rawQuery("SELECT sync_date FROM " + HISTORY_TABLE + " ORDER BY id DESC LIMIT 1", null)) {
            return c.moveToFirst() ? new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(c.getString(0)) : null;
        } catch (ParseException | SQLException e) {
            return null;
        }
    }

    public String getLatestSyncResult() {
        try (Cursor c = currentDB.rawQuery("SELECT result FROM " + HISTORY_TABLE + " ORDER BY id DESC LIMIT 1", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (SQLException e) {
            return null;
        }
    }

    /** HTML summary of what waits to be sent: changes per class and action, and attachments. */
    public String getSyncDetail() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = currentDB.rawQuery("SELECT class_name, SUM(is_new = 1 AND is_deleted = 0), SUM(is_new = 0 AND is_deleted = 0), SUM(is_deleted) FROM " + SYNC_TABLE + " GROUP BY class_name ORDER BY class_name", null)) {
            while (c.moveToNext()) {
                sb.append(String.format(Locale.ITALY, "<p><b>%s</b>: %d nuovi, %d modificati, %d eliminati</p>", c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3)));
            }
        }
        sb.append(String.format(Locale.ITALY, "<p>Allegati da inviare: %d</p>", getAttachToSync()));
        int custom = count("sync_status");
        if (custom > 0) sb.append(String.format(Locale.ITALY, "<p>Attività da inviare: %d</p>", custom));
        String result = getLatestSyncResult();
        if (result != null) sb.append(String.format("<p>Ultima sincronizzazione: %s</p>", TextUtils.htmlEncode(result)));
        return sb.toString();
    }

    /** The customer modes' events waiting to be sent; empty without the EVENTI_MISSIONE table. */
    public List<Eventi_Missioni_Detail> getEventi() {
        List<Eventi_Missioni_Detail> list = new ArrayList<>();
        if (!verificaTabelle(Collections.singletonList("EVENTI_MISSIONE"))) return list;
        try (Cursor c = currentDB.rawQuery("SELECT id, id_missione, id_operatore, id_mezzo, id_missioni_schede, data_evento, id_dispositivo, tipo_evento, lat, long, id_missioni_scheda_eseguito FROM EVENTI_MISSIONE", null)) {
            while (c.moveToNext()) {
                Eventi_Missioni_Detail e = new Eventi_Missioni_Detail();
                e.id_orig = c.getInt(0);
                e.id_missione = c.getInt(1);
                if (!c.isNull(2)) e.id_operatori.add(c.getInt(2));
                if (!c.isNull(3)) e.id_mezzi.add(c.getInt(3));
                e.id_missioni_schede = c.isNull(4) ? null : c.getInt(4);
                e.data_evento = c.getString(5);
                e.codice_dispositivo = c.getString(6);
                e.id_tipo_evento = c.isNull(7) ? null : c.getInt(7);
                e.lat = c.getDouble(8);
                e.lng = c.getDouble(9);
                e.id_missioni_scheda_eseguito = c.isNull(10) ? null : c.getInt(10);
                list.add(e);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- clean-up

    /** Drops the sent rows of sync_status. */
    public void eraseSupportTablesList(List<AttivitaDetail> sent) {
        for (AttivitaDetail a : sent) {
            currentDB.delete("sync_status", "element_id = ?", new String[]{String.valueOf(a.getID())});
        }
    }

    /**
     * Empties the queue after a sync; the attachments only with reset. sync_status (the customer
     * modes' queue) is emptied by eraseSupportTablesList, row by row as they are sent.
     */
    public void eraseSupportTables(boolean reset) {
        currentDB.delete(SYNC_TABLE, null, null);
        currentDB.delete(HISTORY_JSON_TABLE, null, null);
        if (reset) {
            for (AttachObject a : getAttacmentsObject()) removeSyncInfo(a);
        }
    }

    public void eraseClassesTables(List<DBClass> classes) {
        for (DBClass dbClass : classes) {
            exec("DROP TABLE IF EXISTS " + quote(dbClass.getNomeTabella()));
        }
    }

    /** The classes with their row counts. */
    public List<DBClass> getStartingDBClasses(List<DBClass> classes) {
        for (DBClass dbClass : classes) {
            int rows = getTableRowCount(dbClass.getNomeTabella());
            dbClass.setRowsCount(Math.max(rows, 0));
        }
        return classes;
    }

    // ---------------------------------------------------------------- patch and queries

    /**
     * Applies a patch file (SQL statements, each ending with ";" at the end of a line) to
     * original.db in one transaction.
     */
    public boolean applyPatch(String filePath) {
        String script;
        try {
            script = new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Timber.tag(TAG).e("PATCH_NOT_READ %s", e.getMessage());
            return false;
        }
        originalDB.beginTransaction();
        try {
            for (String statement : script.split(";\\s*(\\r?\\n|$)")) {
                if (!statement.trim().isEmpty()) originalDB.execSQL(statement);
            }
            originalDB.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            Timber.tag(TAG).e("PATCH_FAILED %s", e.getMessage());
            return false;
        } finally {
            originalDB.endTransaction();
        }
    }

    public int getTableRowCount(String table) {
        try (Cursor c = currentDB.rawQuery("SELECT COUNT(*) FROM " + quote(table), null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } catch (SQLException e) {
            return -1;
        }
    }

    public boolean verificaTabelle(List<String> tables) {
        for (String table : tables) {
            try (Cursor c = currentDB.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
                if (!c.moveToFirst()) return false;
            }
        }
        return true;
    }

    public boolean verificaCampi(String table, String column) {
        try (Cursor c = currentDB.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name = ?", new String[]{table, column})) {
            return c.moveToFirst();
        } catch (SQLException e) {
            return false;
        }
    }

    public Cursor getQueryCursor(String query) {
        return currentDB.rawQuery(query, null);
    }
}
