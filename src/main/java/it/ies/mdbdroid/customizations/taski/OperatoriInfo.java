package it.ies.mdbdroid.customizations.taski;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An operator of the Taski database: table OperatoriInfo (id, nome, cognome, attivo, id_user),
 * filled from the server's "operatori" array. attivo is kept as the text 'true'/'false' that
 * the queries compare.
 */
public class OperatoriInfo {
    private String id;
    private String nome;
    private String cognome;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    /**
     * One multi-row INSERT (duplicate ids and rows without an id skipped), or "" with no rows.
     */
    public static String getSqlInsert(JSONArray jsonArray) {
        List<Integer> seen = new ArrayList<>();
        StringBuilder sql = new StringBuilder("INSERT INTO OperatoriInfo(id,nome,cognome,attivo,id_user) VALUES ");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                // A non-object item, or a missing or non-numeric id, throws here; the catch skips
                // just that row.
                int id = item.getInt("id");
                // Only the first row per id is kept, since a repeated id would break the primary
                // key and fail the whole INSERT.
                if (seen.contains(id)) continue;
                seen.add(id);
                // With id 3, attivo true and id_user null this appends (3,…,…,'true',NULL),. A
                // non-numeric id_user becomes 0 through optLong.
                sql.append(String.format("(%s,%s,%s,%s,%s),", id, text(item, "nome"), text(item, "cognome"),
                        text(item, "attivo"), item.isNull("id_user") ? "NULL" : String.valueOf(item.optLong("id_user"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With no kept row the bare "VALUES " would be invalid SQL, so callers get "" and must not
        // run it.
        if (seen.isEmpty()) return "";
        return sql.substring(0, sql.length() - 1);
    }

    private static String text(JSONObject item, String key) {
        return item.isNull(key) ? "NULL" : DatabaseUtils.sqlEscapeString(item.optString(key));
    }

    public static String getSqlCreation() {
        return "CREATE TABLE IF NOT EXISTS OperatoriInfo(id INTEGER NOT NULL PRIMARY KEY, nome VARCHAR(255), cognome VARCHAR(255), attivo TEXT, id_user INTEGER);";
    }
}
