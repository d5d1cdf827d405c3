/*
 * Holds one outcome reason, filled either from a cursor row read by column position (0 id, 1
 * outcome type, 2 description, 3 flag) or directly from given values.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

public class MotivazioniInfo {

    public Integer id;
    public Integer id_tipo_esito;
    public String descrizione;
    public Boolean note_obbligatorie;


    public MotivazioniInfo(Cursor cursor) {
        this.id = cursor.getInt(0);
        this.id_tipo_esito = cursor.getInt(1);
        this.descrizione = cursor.getString(2);
        // The flag is true only when column 3 holds exactly the text "true"; values such as "TRUE"
        // or "1" give false.
        this.note_obbligatorie = cursor.getString(3).equals("true");
    }

    public MotivazioniInfo(int id, int id_tipo_esito, String descrizione, boolean note_obbligatorie) {
        this.id = id;
        this.id_tipo_esito = id_tipo_esito;
        this.descrizione = descrizione;
        this.note_obbligatorie = note_obbligatorie;
    }
}
