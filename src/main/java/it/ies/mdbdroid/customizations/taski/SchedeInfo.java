/*
 * Describes a work sheet record and turns a JSON array of sheets into one multi-row INSERT for the
 * SchedeInfo table that getSqlCreation defines. The getters and setters only hold values; the
 * static JSON-to-SQL path does not use them. The nested arrays of vehicles and operators and the
 * list of materials are flattened into text columns, so a single row stores all of them together
 * with notes, state and sheet type.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedeInfo {
    private String id_operatore;
    private String data;
    private String id_mezzo;
    private String id_missione;
    private String id_missioni_tipi_turni;
    private String id;

    public String getId_operatore() {
        return id_operatore;
    }

    public void setId_operatore(String id_operatore) {
        this.id_operatore = id_operatore;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getId_mezzo() {
        return id_mezzo;
    }

    public void setId_mezzo(String id_mezzo) {
        this.id_mezzo = id_mezzo;
    }

    public String getId_missione() {
        return id_missione;
    }

    public void setId_missione(String id_missione) {
        this.id_missione = id_missione;
    }

    public String getId_missioni_tipi_turni() {
        return id_missioni_tipi_turni;
    }

    public void setId_missioni_tipi_turni(String id_missioni_tipi_turni) {
        this.id_missioni_tipi_turni = id_missioni_tipi_turni;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "ClassPojo [id_operatore = " + id_operatore + ", data = " + data + ", id_mezzo = " + id_mezzo + ", id_missione = " + id_missione + ", id_missioni_tipi_turni = " + id_missioni_tipi_turni + ", id = " + id + "]";
    }


    /**
     * Returns "" for an empty array; otherwise one statement whose tuples follow the eleven listed
     * columns, in array order.
     */
    public static String getSqlInsert(JSONArray jsonArray) {

        if (jsonArray.length() == 0)
            return "";

        // Ids already emitted; a later sheet with the same id is skipped. The id is recorded
        // before the other fields are read, so a duplicate is skipped even if the first copy
        // failed to parse.
        List<Integer> ids = new ArrayList<>();
        StringBuilder sql = new StringBuilder("INSERT INTO SchedeInfo(id,id_missione,data,id_missioni_tipi_turni,id_mezzo,id_operatore,materiali,note, id_stato_scheda_eseguito, id_tipo_scheda, id_missione_scheda_eseguito) VALUES ");

        for (int i = 0; i < jsonArray.length(); i++) {


            try {
                JSONObject item_json = jsonArray.getJSONObject(i);

                Integer id_associazione = item_json.getInt("id");

                if (!ids.contains(id_associazione)) {
                    ids.add(id_associazione);
                } else
                    continue;

                // Defaults used when a key is absent: empty vehicle and operator arrays, no
                // materials, an empty note, state 0 and sheet type 1.
                JSONArray mezzi = new JSONArray();
                JSONArray operatori = new JSONArray();
                List<String> materiali = new ArrayList<>();

                String mezzi_str = "";
                String operatori_str = "";

                String note = "";
                int id_stato_scheda_eseguito = 0;
                int id_tipo_scheda = 1;

                if (item_json.has("mezzi"))
                    mezzi = item_json.getJSONArray("mezzi");

                if (item_json.has("operatori"))
                    operatori = item_json.getJSONArray("operatori");

                // Materials become a list of strings that is later joined with commas into one
                // column.
                if (item_json.has("materiali"))
                    materiali = jsonUtils.getStringArrayFromJSONArray(item_json.getJSONArray("materiali"));

                if (item_json.has("note"))
                    note = item_json.getString("note");

                if (item_json.has("id_stato_scheda_eseguito"))
                    id_stato_scheda_eseguito = item_json.getInt("id_stato_scheda_eseguito");

                if (item_json.has("id_tipo_scheda"))
                    id_tipo_scheda = item_json.getInt("id_tipo_scheda");

                // Flattened by jsonUtils into single strings, made from empty arrays when the keys
                // are absent. Materials ["a","b'c"] end up as 'a,b''c'. data,
                // id_missioni_tipi_turni and id_missione_scheda_eseguito are placed unquoted, so
                // getValueOrNull must supply ready SQL text.
                mezzi_str = jsonUtils.getStringValuesFromJSONArray(mezzi);
                operatori_str = jsonUtils.getStringValuesFromJSONArray(operatori);


                // free text goes inside quoted SQL literals, so single quotes are doubled
                sql.append(String.format("(%s,%s,%s,%s,'%s','%s','%s', '%s', %s, %s, %s),", item_json.getInt("id"),
                        item_json.getInt("id_missione"),
                        Utils.getValueOrNull(item_json, "data"),
                        Utils.getValueOrNull(item_json, "id_missioni_tipi_turni"),
                        mezzi_str.replace("'", "''"),
                        operatori_str.replace("'", "''"),
                        String.join(",", materiali).replace("'", "''"),
                        note.replace("'", "''"),
                        id_stato_scheda_eseguito,
                        id_tipo_scheda,
                        Utils.getValueOrNull(item_json, "id_missione_scheda_eseguito")));

            } catch (JSONException e) {
                // A JSON error drops only this sheet; the statement is built from the rest.
                e.printStackTrace();
            }
        }

        // Removes the comma that follows the last tuple.
        String text = sql.toString();
        return text.substring(0, text.length() - 1);
    }

    /**
     * Only id, id_missione and data are required; vehicles, operators and materials are stored as
     * the flattened text.
     */
    public static String getSqlCreation() {
        return "CREATE TABLE IF NOT EXISTS SchedeInfo(\n" +
                "   id                            INTEGER  NOT NULL PRIMARY KEY \n" +
                "  ,id_missione                   INTEGER  NOT NULL\n" +
                "  ,data                          VARCHAR(255) NOT NULL\n" +
                "  ,id_missioni_tipi_turni        INTEGER \n" +
                "  ,id_mezzo                      VARCHAR(255) \n" +
                "  ,id_operatore                  VARCHAR(255) \n" +
                "  ,materiali                     VARCHAR(255) \n" +
                "  ,note                          VARCHAR(255) \n" +
                "  ,id_stato_scheda_eseguito      INTEGER \n" +
                "  ,id_tipo_scheda                INTEGER \n" +
                "  ,id_missione_scheda_eseguito   INTEGER \n" +

                ");";
    }
}
