/*
 * Builds SQL for the MissioniSchedeRelazioni table, which links an executed sheet id to the sheet
 * ids it covers; the instance fields only hold one such pair.
 */
package it.ies.mdbdroid.customizations.taski;

import org.json.JSONArray;
import org.json.JSONException;

public class MissioniSchedeRelazioni {

    private Integer id;
    private Integer id_missione_scheda;

    public int getID(){
        return this.id;
    }
    public void setID(int id){
        this.id = id;
    }

    public void setIDMissioneScheda(int id){
        this.id_missione_scheda = id;
    }

    public Integer getIDMissioneScheda(){
        return this.id_missione_scheda;
    }

    /**
     * Writes one row per array element with the same executed sheet id, e.g. 15 with [3, 9] gives
     * VALUES (15,3),(15,9). An empty array returns an empty string, and a non-integer element is
     * logged and left out.
     */
    public static String getSqlInsert(Integer id_missione_scheda_eseguito, JSONArray schede_figlie)  {
        if (schede_figlie.length() == 0) {
            return "";
        }

        StringBuilder query = new StringBuilder("INSERT INTO MissioniSchedeRelazioni(id_missione_scheda_eseguito, id_missione_scheda) VALUES ");

        for(int i = 0; i < schede_figlie.length(); i++){
            try {
                query.append(String.format("(%s,%s),", id_missione_scheda_eseguito, schede_figlie.getInt(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String sql_s = query.toString();

        // le righe sono state generate con una , (virgola) finale quindi la rimuove prima di restituire la query risultante
        return sql_s.substring(0, sql_s.length() - 1);
    }

    public static String getSqlCreation() {
        // No primary key or unique constraint is declared, so the same pair can be inserted more
        // than once.
        return "  CREATE TABLE IF NOT EXISTS MissioniSchedeRelazioni(\n" +
                "  id_missione_scheda_eseguito                       INTEGER  NOT NULL\n" +
                "  ,id_missione_scheda      INTEGER  NOT NULL);";
    }

    @Override
    public String toString()
    {
        return "ClassPojo" ;
    }

}
