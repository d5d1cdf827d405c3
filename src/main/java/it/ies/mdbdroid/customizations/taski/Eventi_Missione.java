/*
 * Supplies the DDL for the EVENTI_MISSIONE table. IF NOT EXISTS lets it run repeatedly without
 * touching an existing table or its rows.
 */
package it.ies.mdbdroid.customizations.taski;

public class Eventi_Missione {

    public static String getSqlCreation() {
        // data_evento is stored as text and coordinates as the lat and long columns. id_mezzo,
        // id_missioni_schede, tipo_evento, uploaded and the coordinates may be null.
        String sql =
        "   CREATE TABLE IF NOT EXISTS EVENTI_MISSIONE(\n" +
        "  id                               INTEGER  NOT NULL PRIMARY KEY\n" +
        "  ,id_missione                     INTEGER  NOT NULL\n" +
        "  ,id_operatore                    INTEGER  NOT NULL\n" +
        "  ,id_mezzo                        INTEGER\n" +
        "  ,id_missioni_schede              INTEGER \n" +
        "  ,data_evento                     VARCHAR(255)  NOT NULL\n" +
        "  ,id_dispositivo                  VARCHAR(255)  NOT NULL\n" +
        "  ,tipo_evento                     INTEGER\n" +
        "  ,uploaded                        INTEGER\n" +
        "  ,lat                             DOUBLE\n" +
        "  ,long                            DOUBLE\n" +
        "  ,id_missioni_scheda_eseguito     INTEGER \n" +
        ");";
        return sql;
    }



}
