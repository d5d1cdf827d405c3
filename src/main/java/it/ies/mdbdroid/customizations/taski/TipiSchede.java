/*
 * Represents one selectable item read from the local TipiSchede table, and supplies the SQL to
 * create that table and fill it from a JSON array. Rows come back through the Cursor constructor,
 * which expects the columns in table order: id, descrizione, colore, priorita. Selection state
 * sits in a public flag that the IIdDescrizioneCheckbox methods read and write. id serves as the
 * unique key, and descrizione serves as both descriptions.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

import it.ies.support.Interface.IIdDescrizioneCheckbox;
import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiSchede implements IIdDescrizioneCheckbox {

	public boolean selected = false;
    private String id;
    private String descrizione;
    private String colore;
    private int priorita=1;

    /**
     * Columns are read by position, so the query must select id, descrizione, colore, priorita in
     * that order. Every item built here starts selected.
     */
    public TipiSchede(Cursor cursor) {

        this.id = cursor.getString(0);
        this.descrizione = cursor.getString(1);
        this.colore = cursor.getString(2);
        this.priorita = cursor.getInt(3);
        this.selected=true;
    }

    public String getColore() {
        return colore;
    }

    public void setColore(String colore) {
        this.colore = colore;
    }

    @Override
	public String toString() {
		return "TipiSchede{" +
                "  id='" + id + '\'' +
                ", descrizione='" + descrizione + '\'' +
                ", colore='" + colore + '\'' +
                ", priorita='" + priorita + '\'' +
                '}';
	}
	
	/**
	 * No ids are deduplicated here, which matches this table having no primary key.
	 */
	public static String getSqlInsert(JSONArray Tipi_Segnalazioni){
		if (Tipi_Segnalazioni.length()==0)
			return "";

		StringBuilder returner= new StringBuilder("INSERT INTO TipiSchede(id,descrizione,colore, priorita) VALUES ");
		for (int i = 0; i < Tipi_Segnalazioni.length(); i++) {
			JSONObject service;
			try {

				service = Tipi_Segnalazioni.getJSONObject(i);
				// default colour when none is given
				String color = service.has("colore") ? Utils.getValueOrNull(service, "colore") : "'#FF9B20'";

				// The first entry without descrizione ends the loop, so it and every later entry
				// are left out. For example, entries A, B (no descrizione), C yield only A.
				if (!service.has("descrizione"))
					break;

				returner.append(
                        String.format("(%s,%s,%s,%s),", Utils.getValueOrNull(service,"id"),
                                Utils.getValueOrNull(service, "descrizione"),
                                color,
                                Utils.getValueOrNull(service, "priorita"))
				);

			} catch (JSONException e) {
				// A parse failure is logged, and only that entry is skipped.
				e.printStackTrace();
			}
		}

		// drop the trailing comma
		String closeIt=returner.toString();
		closeIt=closeIt.substring(0,closeIt.length()-1);
		return closeIt;
	}
	

	public static String getSqlCreation(){

		StringBuilder returner= new StringBuilder();
		returner.append("  CREATE TABLE IF NOT EXISTS TipiSchede(");
		returner.append("\n   id VARCHAR(255) NOT NULL");
		returner.append("\n  ,descrizione VARCHAR(255) NOT NULL");
		returner.append("\n  ,colore      VARCHAR(255) NOT NULL");
		returner.append("\n  ,priorita      INTEGER NOT NULL");
		returner.append("\n);");
		return returner.toString();
	}

    @Override
    public boolean getSelected() {
        return this.selected;
    }

    @Override
    public String getUniqueId() {
        return this.id;
    }

    @Override
    public String getDescription() {
        return this.descrizione;
    }

    @Override
    public String getLongDescription() {
        return this.descrizione;
    }

    @Override
    public void setSetSelected(boolean selected) {
        this.selected=selected;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
