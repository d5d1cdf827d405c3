/*
 * Stand-in for the MDB API server (the licence's URL_MDBAPI / URL_WS, called by it.ies.mdbdroid.api.MDBAPI,
 * NetworkManager and MDB's OkHttp uploads), which cannot be had. A small HTTP server on loopback serving, from
 * a store of its own, what the app asks for:
 *   <folder>/definitions.json  {"users":[{"username","password","Name","EMail",...}],
 *                                "classes":[{"Code","Description","NomeTabella","DescriptionTemplate","TooltipFields",
 *                                            "StyleDef","LookupTables":[...],"Columns":[column objects],
 *                                            "Filters":[{"ID","Name","IsParametric","Description","Query"}],
 *                                            "Rows":[row objects: the first start's data]}],
 *                                "tables":[{"TableName","Columns":[{"Name","DataType"}],"Rows":[...]}],
 *                                "documentTypes":[{"ID","Name","Extentions","MaxPreviewSize"}],
 *                                "documentCategories":[{"ID","Name"}]}
 *   <folder>/store.db          the server's SQLite database (made from the definitions at the first start):
 *                                one table per class / table (unique_id + its columns), __changes (the change log
 *                                that patches are made from) and __documents; uploaded files go to <folder>/documents.
 * Every call needs "Authorization: Basic base64(user:password)" (else 401); writes (rows, lists, uploads) also need
 * the "MDBToken" that MDBSecurity/Login gave. The DB the app downloads is named mdb_v<version>.db, the version
 * growing with each change; LocalDBPatch answers 204 for the current version, else a zip holding patch.sql, the
 * statements that bring that version's rows up to date.
 * Its SQLite runs on the Android SQLite API, so it runs where the app's tests run (Robolectric).
 */
package it.ies.stubs.mdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MdbApiServer {
    private final File folder;
    private final String expectedAuth;
    private final HttpServer server;
    private final JsonObject defs;
    private final SQLiteDatabase db;
    private final Map<String, JsonObject> tokens = new HashMap<>();

    public MdbApiServer(File folder, int port, String user, String password) throws IOException {
        this.folder = folder;
        this.expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.defs = JsonParser.parseString(new String(Files.readAllBytes(new File(folder, "definitions.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        File storeFile = new File(folder, "store.db");
        boolean fresh = !storeFile.exists();
        db = SQLiteDatabase.openOrCreateDatabase(storeFile, null);
        if (fresh) createStore();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public MdbApiServer start() { server.start(); return this; }

    public void stop() { server.stop(0); db.close(); }

    public int getPort() { return server.getAddress().getPort(); }

    /** The store's database, for a run or test that looks at what reached the server. */
    public SQLiteDatabase getStore() { return db; }

    // ------------------------------------------------------------------ store

    private List<JsonObject> all(String key) {
        List<JsonObject> list = new ArrayList<>();
        if (defs.has(key)) for (JsonElement e : defs.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject classByCode(String code) {
        for (JsonObject c : all("classes")) if (c.get("Code").getAsString().equals(code)) return c;
        return null;
    }

    /** A class by code or table name, or a plain table, with "NomeTabella" and "Columns". */
    private JsonObject tableDef(String name) {
        for (JsonObject c : all("classes")) {
            if (c.get("Code").getAsString().equals(name) || c.get("NomeTabella").getAsString().equals(name)) return c;
        }
        for (JsonObject t : all("tables")) {
            if (t.get("TableName").getAsString().equals(name)) {
                JsonObject copy = t.deepCopy();
                copy.addProperty("NomeTabella", name);
                return copy;
            }
        }
        return null;
    }

    private static String q(String id) { return "\"" + id.replace("\"", "\"\"") + "\""; }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private void createStore() {
        db.execSQL("CREATE TABLE __changes (version INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, unique_id INTEGER)");
        db.execSQL("CREATE TABLE __documents (Id INTEGER PRIMARY KEY AUTOINCREMENT, ClassCode TEXT, RecordKey TEXT, TypeID INTEGER, FileName TEXT, Notes TEXT, Categories TEXT, path TEXT)");
        List<JsonObject> defsList = all("classes");
        defsList.addAll(all("tables"));
        for (JsonObject d : defsList) {
            String table = d.has("NomeTabella") ? d.get("NomeTabella").getAsString() : d.get("TableName").getAsString();
            StringBuilder cols = new StringBuilder();
            for (JsonElement e : d.getAsJsonArray("Columns")) {
                JsonObject col = e.getAsJsonObject();
                int type = col.get("DataType").getAsInt();
                if (type == 99) continue;
                cols.append(", ").append(q(col.get("Name").getAsString())).append(type == 1 || type == 9 ? " INTEGER" : type == 2 ? " REAL" : " TEXT");
            }
            db.execSQL("CREATE TABLE " + q(table) + " (unique_id INTEGER PRIMARY KEY AUTOINCREMENT" + cols + ")");
            if (d.has("Rows")) for (JsonElement r : d.getAsJsonArray("Rows")) db.insertOrThrow(q(table), null, values(d, r.getAsJsonObject()));
        }
    }

    private ContentValues values(JsonObject def, JsonObject row) {
        ContentValues cv = new ContentValues();
        for (JsonElement e : def.getAsJsonArray("Columns")) {
            JsonObject col = e.getAsJsonObject();
            String name = col.get("Name").getAsString();
            if (!row.has(name) || col.get("DataType").getAsInt() == 99) continue;
            JsonElement v = row.get(name);
            if (v.isJsonNull()) cv.putNull(name);
            else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) cv.put(name, v.getAsBoolean() ? 1 : 0);
            else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) cv.put(name, v.getAsString());
            else cv.put(name, v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return cv;
    }

    private JsonObject keyColumn(JsonObject def) {
        JsonObject first = null;
        for (JsonElement e : def.getAsJsonArray("Columns")) {
            JsonObject col = e.getAsJsonObject();
            if (first == null) first = col;
            if (col.has("IsKey") && col.get("IsKey").getAsBoolean()) return col;
        }
        return first;
    }

    private int version() {
        try (Cursor c = db.rawQuery("SELECT MAX(version) FROM __changes", null)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : 0;
        }
    }

    private void logChange(String table, long uniqueId) {
        ContentValues cv = new ContentValues();
        cv.put("table_name", table);
        cv.put("unique_id", uniqueId);
        db.insertOrThrow("__changes", null, cv);
    }

    private JsonObject rowJson(Cursor c) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: o.addProperty(c.getColumnName(i), c.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: o.addProperty(c.getColumnName(i), c.getDouble(i)); break;
                case Cursor.FIELD_TYPE_STRING: o.addProperty(c.getColumnName(i), c.getString(i)); break;
                default: break;
            }
        }
        return o;
    }

    private JsonObject result(int code, Object id, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        if (id != null) o.addProperty("ID", String.valueOf(id));
        if (message != null) o.addProperty("Message", message);
        return o;
    }

    /** Inserts a row; a key column marked &lt;INC&gt; takes the next number here. */
    private JsonObject insertRow(JsonObject def, JsonObject row) {
        String table = def.get("NomeTabella").getAsString();
        JsonObject key = keyColumn(def);
        String keyName = key.get("Name").getAsString();
        if ("<INC>".equals(str(key, "DefaultValue"))) {
            try (Cursor c = db.rawQuery("SELECT COALESCE(MAX(" + q(keyName) + "), 0) + 1 FROM " + q(table), null)) {
                c.moveToFirst();
                row.addProperty(keyName, c.getLong(0));
            }
        }
        long uid = db.insertOrThrow(q(table), null, values(def, row));
        logChange(table, uid);
        return result(0, row.has(keyName) ? row.get(keyName).getAsString() : uid, null);
    }

    private long uniqueIdByKey(JsonObject def, String keyValue) {
        String table = def.get("NomeTabella").getAsString();
        try (Cursor c = db.rawQuery("SELECT unique_id FROM " + q(table) + " WHERE " + q(keyColumn(def).get("Name").getAsString()) + " = ?", new String[]{keyValue})) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private JsonObject updateRow(JsonObject def, JsonObject row) {
        String keyName = keyColumn(def).get("Name").getAsString();
        long uid = row.has(keyName) ? uniqueIdByKey(def, row.get(keyName).getAsString()) : -1;
        if (uid < 0) return result(-1, null, "Oggetto non trovato");
        ContentValues cv = values(def, row);
        cv.remove(keyName);
        if (cv.size() > 0) db.update(q(def.get("NomeTabella").getAsString()), cv, "unique_id = ?", new String[]{String.valueOf(uid)});
        logChange(def.get("NomeTabella").getAsString(), uid);
        return result(0, row.get(keyName).getAsString(), null);
    }

    private JsonObject deleteRow(JsonObject def, String keyValue) {
        long uid = uniqueIdByKey(def, keyValue);
        if (uid < 0) return result(-1, null, "Oggetto non trovato");
        db.delete(q(def.get("NomeTabella").getAsString()), "unique_id = ?", new String[]{String.valueOf(uid)});
        logChange(def.get("NomeTabella").getAsString(), uid);
        return result(0, keyValue, null);
    }

    /** The database file of the asked tables (Filter applies), as the current version. */
    private byte[] localDbZip(JsonArray starting) throws IOException {
        File tmp = File.createTempFile("mdb_local", ".db", folder);
        tmp.delete();
        SQLiteDatabase out = SQLiteDatabase.openOrCreateDatabase(tmp, null);
        out.execSQL("ATTACH DATABASE ? AS srv", new Object[]{new File(folder, "store.db").getAbsolutePath()});
        List<String> done = new ArrayList<>();
        List<JsonObject> asked = new ArrayList<>();
        for (JsonElement e : starting) asked.add(e.getAsJsonObject());
        for (int i = 0; i < asked.size(); i++) {
            JsonObject sc = asked.get(i);
            JsonObject def = tableDef(str(sc, "TableName"));
            if (def == null) continue;
            String table = def.get("NomeTabella").getAsString();
            if (done.contains(table)) continue;
            done.add(table);
            // a class's lookup tables come along
            if (def.has("LookupTables")) {
                for (JsonElement l : def.getAsJsonArray("LookupTables")) {
                    JsonObject lookup = new JsonObject();
                    lookup.addProperty("TableName", l.isJsonObject() ? str(l.getAsJsonObject(), "TableName") : l.getAsString());
                    asked.add(lookup);
                }
            }
            try (Cursor c = out.rawQuery("SELECT sql FROM srv.sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
                if (!c.moveToFirst()) continue;
                out.execSQL(c.getString(0));
            }
            String filter = str(sc, "Filter");
            out.execSQL("INSERT INTO main." + q(table) + " SELECT * FROM srv." + q(table) + (filter.trim().isEmpty() ? "" : " WHERE " + filter));
        }
        out.execSQL("DETACH DATABASE srv");
        out.close();
        byte[] zip = zip("mdb_v" + version() + ".db", Files.readAllBytes(tmp.toPath()));
        tmp.delete();
        return zip;
    }

    /** The statements that bring a copy of the given version up to date (rows as they are now). */
    private String patchSince(int fromVersion) {
        StringBuilder sb = new StringBuilder();
        List<String> tablesDone = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT DISTINCT table_name, unique_id FROM __changes WHERE version > ? ORDER BY version", new String[]{String.valueOf(fromVersion)})) {
            while (c.moveToNext()) {
                String table = c.getString(0);
                String uid = c.getString(1);
                if (!tablesDone.contains(table)) {
                    tablesDone.add(table);
                    try (Cursor s = db.rawQuery("SELECT sql FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
                        if (s.moveToFirst()) sb.append(s.getString(0).replaceFirst("(?i)^CREATE TABLE", "CREATE TABLE IF NOT EXISTS")).append(";\n");
                    }
                }
                sb.append("DELETE FROM ").append(q(table)).append(" WHERE unique_id = ").append(uid).append(";\n");
                try (Cursor r = db.rawQuery("SELECT * FROM " + q(table) + " WHERE unique_id = ?", new String[]{uid})) {
                    if (!r.moveToFirst()) continue;
                    List<String> names = new ArrayList<>();
                    List<String> vals = new ArrayList<>();
                    for (int i = 0; i < r.getColumnCount(); i++) {
                        names.add(q(r.getColumnName(i)));
                        vals.add(r.isNull(i) ? "NULL" : r.getType(i) == Cursor.FIELD_TYPE_STRING ? DatabaseUtils.sqlEscapeString(r.getString(i)) : r.getString(i));
                    }
                    sb.append("INSERT INTO ").append(q(table)).append(" (").append(String.join(", ", names)).append(") VALUES (").append(String.join(", ", vals)).append(");\n");
                }
            }
        }
        return sb.toString();
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(content);
            zos.closeEntry();
        }
        return bos.toByteArray();
    }

    private JsonArray documents(String classCode) {
        JsonArray list = new JsonArray();
        try (Cursor c = db.rawQuery("SELECT Id, RecordKey, TypeID, FileName, Notes, Categories FROM __documents WHERE ClassCode = ? ORDER BY Id", new String[]{classCode})) {
            while (c.moveToNext()) {
                JsonObject d = new JsonObject();
                d.addProperty("Id", c.getInt(0));
                d.addProperty("RecordKey", c.getString(1));
                d.addProperty("TypeID", c.getInt(2));
                d.addProperty("FileName", c.getString(3));
                d.addProperty("Notes", c.getString(4));
                JsonArray cats = new JsonArray();
                for (String s : c.getString(5).split(",")) if (!s.trim().isEmpty()) cats.add(Integer.parseInt(s.trim()));
                d.add("Categories", cats);
                list.add(d);
            }
        }
        return list;
    }

    /** Rows of a table: {"skip","take","filter" (a WHERE clause with ?),"filterParams"} -> {"Data":[...]}. */
    private JsonObject data(JsonObject def, JsonObject request) {
        String filter = str(request, "filter");
        List<String> params = new ArrayList<>();
        if (request.has("filterParams")) for (JsonElement e : request.getAsJsonArray("filterParams")) params.add(e.getAsString());
        params.add(String.valueOf(request.has("take") ? request.get("take").getAsInt() : -1));
        params.add(String.valueOf(request.has("skip") ? request.get("skip").getAsInt() : 0));
        JsonObject out = new JsonObject();
        try (Cursor c = db.rawQuery("SELECT * FROM " + q(def.get("NomeTabella").getAsString()) + (filter.trim().isEmpty() ? "" : " WHERE " + filter)
                + " LIMIT ? OFFSET ?", params.toArray(new String[0]))) {
            JsonArray rows = new JsonArray();
            while (c.moveToNext()) rows.add(rowJson(c));
            out.add("Data", rows);
        } catch (RuntimeException e) {
            out.addProperty("Message", "Filtro non valido: " + e.getMessage());
        }
        return out;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/+");
            for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
            // the base URL may carry a path of its own (http://host:port/api/): the MDB paths start after it
            int s = 0;
            while (s < p.length && !p[s].startsWith("MDB")) s++;
            String[] path = java.util.Arrays.copyOfRange(p, s, p.length);
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            if (!expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.length == 0 && new CustomerEndpoints(folder, db).handle(ex, p, body, tokens::containsKey)) return;
            if (path.length == 0) { send(ex, 404, "text/plain", new byte[0]); return; }
            String last = path[path.length - 1];
            boolean write = !method.equals("GET") && !path[0].equals("MDBSecurity") && !last.equals("Data") && !last.startsWith("LocalDB");
            if (write && !tokens.containsKey(ex.getRequestHeaders().getFirst("MDBToken"))) {
                sendJson(ex, 403, result(-1, null, "MDBToken non valido"));
                return;
            }
            route(ex, method, path, body);
        } catch (RuntimeException e) {
            sendJson(ex, 500, result(-1, null, String.valueOf(e.getMessage())));
        }
    }

    private void route(HttpExchange ex, String method, String[] path, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (path[0]) {
            case "MDBSecurity": {
                JsonObject login = JsonParser.parseString(text).getAsJsonObject();
                for (JsonObject u : all("users")) {
                    if (str(u, "username").equals(str(login, "username")) && str(u, "password").equals(str(login, "password"))) {
                        JsonObject user = u.deepCopy();
                        user.remove("password");
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, user);
                        JsonObject out = new JsonObject();
                        out.add("user", user);
                        out.addProperty("token", token);
                        sendJson(ex, 200, out);
                        return;
                    }
                }
                sendJson(ex, 401, result(-1, null, "Credenziali non valide"));
                return;
            }
            case "MDBTables": {
                if (path.length == 2 && path[1].equals("LocalDB")) {
                    send(ex, 200, "application/zip", localDbZip(JsonParser.parseString(text).getAsJsonArray()));
                    return;
                }
                if (path.length == 2 && path[1].equals("LocalDBPatch")) {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("mdb_v(\\d+)\\.db").matcher(text);
                    if (!m.find() || Integer.parseInt(m.group(1)) >= version()) { send(ex, 204, null, null); return; }
                    send(ex, 200, "application/zip", zip("patch.sql", patchSince(Integer.parseInt(m.group(1))).getBytes(StandardCharsets.UTF_8)));
                    return;
                }
                JsonObject def = path.length >= 2 ? tableDef(path[1]) : null;
                if (def == null) { sendJson(ex, 404, result(-1, null, "Tabella non trovata")); return; }
                if (path.length == 3 && path[2].equals("Columns")) { sendJson(ex, 200, def.get("Columns")); return; }
                if (path.length == 3 && path[2].equals("DocumentCategories")) { sendJson(ex, 200, defs.get("documentCategories")); return; }
                if (path.length == 3 && path[2].equals("Data")) { sendJson(ex, 200, data(def, text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject())); return; }
                if (path.length == 2 && method.equals("POST")) { sendJson(ex, 200, insertRow(def, JsonParser.parseString(text).getAsJsonObject())); return; }
                break;
            }
            case "MDBClasses": {
                JsonObject def = path.length >= 2 ? classByCode(path[1]) : null;
                if (def == null) { sendJson(ex, 404, result(-1, null, "Classe non trovata")); return; }
                if (path.length == 2 && method.equals("GET")) {
                    JsonObject out = def.deepCopy();
                    out.remove("Columns");
                    out.remove("Filters");
                    out.remove("Rows");
                    if (!out.has("LookupTables")) out.add("LookupTables", new JsonArray());
                    try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + q(def.get("NomeTabella").getAsString()), null)) {
                        c.moveToFirst();
                        out.addProperty("RowsCount", c.getInt(0));
                    }
                    sendJson(ex, 200, out);
                    return;
                }
                if (path.length == 2 && method.equals("POST")) { sendJson(ex, 200, insertRow(def, JsonParser.parseString(text).getAsJsonObject())); return; }
                if (path.length == 2 && method.equals("PUT")) { sendJson(ex, 200, updateRow(def, JsonParser.parseString(text).getAsJsonObject())); return; }
                if (path.length == 2 && method.equals("DELETE")) { sendJson(ex, 200, deleteRow(def, JsonParser.parseString(text).getAsString())); return; }
                String what = path.length == 3 ? path[2] : "";
                switch (what) {
                    case "Columns": sendJson(ex, 200, def.get("Columns")); return;
                    case "Filters": sendJson(ex, 200, def.has("Filters") ? def.get("Filters") : new JsonArray()); return;
                    case "Documents": {
                        JsonObject out = new JsonObject();
                        out.add("Documents", documents(path[1]));
                        sendJson(ex, 200, out);
                        return;
                    }
                    case "Data": sendJson(ex, 200, data(def, JsonParser.parseString(text).getAsJsonObject())); return;
                    case "list": {
                        JsonArray out = new JsonArray();
                        if (method.equals("DELETE")) {
                            for (JsonElement k : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("oggetti")) out.add(deleteRow(def, k.getAsString()));
                        } else {
                            for (JsonElement r : JsonParser.parseString(text).getAsJsonArray()) {
                                out.add(method.equals("PUT") ? updateRow(def, r.getAsJsonObject()) : insertRow(def, r.getAsJsonObject()));
                            }
                        }
                        sendJson(ex, 200, out);
                        return;
                    }
                    default: {
                        long uid = uniqueIdByKey(def, what);
                        if (uid < 0) { sendJson(ex, 404, result(-1, null, "Oggetto non trovato")); return; }
                        try (Cursor c = db.rawQuery("SELECT * FROM " + q(def.get("NomeTabella").getAsString()) + " WHERE unique_id = ?", new String[]{String.valueOf(uid)})) {
                            c.moveToFirst();
                            sendJson(ex, 200, rowJson(c));
                        }
                        return;
                    }
                }
            }
            case "MDBLookup": {
                // MDBLookup/{table}/AllData/{column}: the column's DefaultValueQuery run here, as "code|description|..."
                JsonObject def = path.length == 4 ? tableDef(path[1]) : null;
                JsonObject col = null;
                if (def != null) for (JsonElement e : def.getAsJsonArray("Columns")) if (str(e.getAsJsonObject(), "Name").equals(path[3])) col = e.getAsJsonObject();
                if (col == null || str(col, "DefaultValueQuery").isEmpty()) { sendJson(ex, 404, result(-1, null, "Lookup non trovato")); return; }
                List<String> parts = new ArrayList<>();
                try (Cursor c = db.rawQuery(str(col, "DefaultValueQuery"), null)) {
                    while (c.moveToNext()) { parts.add(c.getString(0)); parts.add(c.getString(c.getColumnCount() > 1 ? 1 : 0)); }
                }
                JsonObject out = new JsonObject();
                out.addProperty("Data", String.join("|", parts));
                sendJson(ex, 200, out);
                return;
            }
            case "MDBDocuments": {
                if (path.length == 2 && path[1].equals("Types")) { sendJson(ex, 200, defs.get("documentTypes")); return; }
                if (path.length == 2 && path[1].equals("Categories")) { sendJson(ex, 200, defs.get("documentCategories")); return; }
                if (path.length == 2 && path[1].equals("UploadAndCreate")) { upload(ex, body); return; }
                if (path.length == 2 && method.equals("GET")) {
                    try (Cursor c = db.rawQuery("SELECT path FROM __documents WHERE Id = ?", new String[]{path[1]})) {
                        if (c.moveToFirst()) { send(ex, 200, "application/octet-stream", Files.readAllBytes(new File(c.getString(0)).toPath())); return; }
                    }
                    sendJson(ex, 404, result(-1, null, "Documento non trovato"));
                    return;
                }
                break;
            }
            default:
                break;
        }
        sendJson(ex, 404, result(-1, null, "Percorso non servito"));
    }

    /** Multipart "json" (the document record) + "file": stores both and answers the new id. */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType != null && contentType.contains("boundary=") ? contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim() : null;
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        if (boundary == null) boundary = raw.substring(2, raw.indexOf("\r\n"));
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            java.util.regex.Matcher fn = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fn.find()) fileNames.put(name.group(1), fn.group(1));
            String content = part.substring(headEnd + 4, part.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (!parts.containsKey("json") || !parts.containsKey("file")) { sendJson(ex, 400, result(-1, null, "Parti mancanti")); return; }
        JsonObject doc = JsonParser.parseString(new String(parts.get("json"), StandardCharsets.UTF_8)).getAsJsonObject();
        File dir = new File(folder, "documents");
        dir.mkdirs();
        String fileName = str(doc, "FileName").isEmpty() ? new File(fileNames.get("file")).getName() : str(doc, "FileName");
        File target = new File(dir, UUID.randomUUID() + "_" + new File(fileName).getName());
        Files.write(target.toPath(), parts.get("file"));
        List<String> cats = new ArrayList<>();
        if (doc.has("Categories")) for (JsonElement e : doc.getAsJsonArray("Categories")) cats.add(e.getAsString());
        ContentValues cv = new ContentValues();
        cv.put("ClassCode", str(doc, "ClassCode"));
        cv.put("RecordKey", str(doc, "RecordKey"));
        cv.put("TypeID", doc.has("TypeID") ? doc.get("TypeID").getAsInt() : 0);
        cv.put("FileName", fileName);
        cv.put("Notes", str(doc, "Notes"));
        cv.put("Categories", String.join(",", cats));
        cv.put("path", target.getAbsolutePath());
        long id = db.insertOrThrow("__documents", null, cv);
        send(ex, 200, "text/plain", String.valueOf(id).getBytes(StandardCharsets.UTF_8));
    }

    private void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json", new GsonBuilder().serializeNulls().create().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (out == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        }
        ex.close();
    }
}
