/*
 * Holds one record as string bean properties and builds the SQL for its local table.
 * getSqlCreation returns the CREATE TABLE text, and getSqlInsert turns a JSON array into one
 * multi-row INSERT. Both list six columns in the same order, with id as an integer primary key and
 * id_tipo_esito as an integer. The bean and the static builders share no state.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiSegnalazioniInfo {

	private String descrizione;

	private String visibile_dispositivo;

	private String note_obbligatorie;

	private String id;

	private String id_tipo_esito;

	private String attivo;

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public String getVisibile_dispositivo() {
		return visibile_dispositivo;
	}

	public void setVisibile_dispositivo(String visibile_dispositivo) {
		this.visibile_dispositivo = visibile_dispositivo;
	}

	public String getNote_obbligatorie() {
		return note_obbligatorie;
	}

	public void setNote_obbligatorie(String note_obbligatorie) {
		this.note_obbligatorie = note_obbligatorie;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId_tipo_esito() {
		return id_tipo_esito;
	}

	public void setId_tipo_esito(String id_tipo_esito) {
		this.id_tipo_esito = id_tipo_esito;
	}

	public String getAttivo() {
		return attivo;
	}

	public void setAttivo(String attivo) {
		this.attivo = attivo;
	}

	@Override
	public String toString() {
		return "ClassPojo [descrizione = " + descrizione
				+ ", visibile_dispositivo = " + visibile_dispositivo
				+ ", note_obbligatorie = " + note_obbligatorie + ", id = " + id
				+ ", id_tipo_esito = " + id_tipo_esito + ", attivo = " + attivo
				+ "]";
	}
	
	/**
	 * Empty input gives an empty string. Otherwise the result has one tuple per distinct id, in
	 * array order. id and id_tipo_esito go in as bare integers, and the remaining four columns go
	 * in as returned by Utils.getValueOrNull.
	 */
	public static String getSqlInsert(JSONArray Tipi_Segnalazioni){
		if (Tipi_Segnalazioni.length()==0)
			return "";
		// The id is recorded before id_tipo_esito is read. If that read throws, the entry is
		// dropped, and any later entry with the same id is also skipped as a duplicate.
		ArrayList<Integer> ids= new ArrayList<Integer>();
		
		StringBuilder returner= new StringBuilder("INSERT INTO TipiSegnalazioniInfo(id,id_tipo_esito,descrizione,attivo,visibile_dispositivo,note_obbligatorie) VALUES  ");
		for (int i = 0; i < Tipi_Segnalazioni.length(); i++) {
			JSONObject service;
			try {
				service = Tipi_Segnalazioni.getJSONObject(i);

				// skip duplicate ids
				Integer id=service.getInt("id");
				if (ids.contains(id))
					continue;
				else
					ids.add(id);

				returner.append(
						String.format("(%s,%s,%s,%s,%s,%s),", service.getInt("id"),
						service.getInt("id_tipo_esito"),
						Utils.getValueOrNull(service, "descrizione"),
						Utils.getValueOrNull(service, "attivo"),
						Utils.getValueOrNull(service, "visibile_dispositivo"),
						Utils.getValueOrNull(service, "note_obbligatorie")));
			} catch (JSONException e) {
				// Entries that fail to parse are logged and left out, and the loop continues.
				e.printStackTrace();
			}
		}

		// drop the trailing comma
		String closeIt=returner.toString();
		// Removes the comma after the last tuple, e.g. "(1,2,...),(4,2,...)," ends as
		// "(1,2,...),(4,2,...)".
		closeIt=closeIt.substring(0,closeIt.length()-1);
		return closeIt;
	}
	
	public static String getSqlCreation(){
		StringBuilder returner= new StringBuilder();
		returner.append("  CREATE TABLE IF NOT EXISTS TipiSegnalazioniInfo(");
		// Every column is NOT NULL, so a NULL in any column of any tuple rejects the whole
		// multi-row insert.
		returner.append("\n  id                   INTEGER  NOT NULL PRIMARY KEY");
		returner.append("\n  ,id_tipo_esito        INTEGER  NOT NULL");
		returner.append("\n  ,descrizione          VARCHAR(255) NOT NULL");
		returner.append("\n  ,attivo               VARCHAR(255) NOT NULL");
		returner.append("\n  ,visibile_dispositivo VARCHAR(255)  NOT NULL");
		returner.append("\n  ,note_obbligatorie    VARCHAR(255)  NOT NULL");
		returner.append("\n);");
		return returner.toString();
	}
}
