/*
 * Holds one record as string bean properties and builds the SQL for its local table.
 * getSqlCreation returns the CREATE TABLE text, and getSqlInsert turns a JSON array into a single
 * multi-row INSERT for that table. Both statements list the same ten columns in the same order,
 * including sql_ricalcolo_percorso, which has no field in the bean. The bean and the static
 * builders share no state, and the insert needs the table to exist first.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiObiettiviInfo {
	
	public String getTabella_riferimento() {
		return tabella_riferimento;
	}

	public void setTabella_riferimento(String tabella_riferimento) {
		this.tabella_riferimento = tabella_riferimento;
	}

	public String getTabella_lookup() {
		return tabella_lookup;
	}

	public void setTabella_lookup(String tabella_lookup) {
		this.tabella_lookup = tabella_lookup;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public String getCampi_lookup() {
		return campi_lookup;
	}

	public void setCampi_lookup(String campi_lookup) {
		this.campi_lookup = campi_lookup;
	}

	public String getCampo_chiave_lookup() {
		return campo_chiave_lookup;
	}

	public void setCampo_chiave_lookup(String campo_chiave_lookup) {
		this.campo_chiave_lookup = campo_chiave_lookup;
	}

	public String getCampo_chiave_riferimento() {
		return campo_chiave_riferimento;
	}

	public void setCampo_chiave_riferimento(String campo_chiave_riferimento) {
		this.campo_chiave_riferimento = campo_chiave_riferimento;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImmagine() {
		return immagine;
	}

	public void setImmagine(String immagine) {
		this.immagine = immagine;
	}

	public String getColore() {
		return colore;
	}

	public void setColore(String colore) {
		this.colore = colore;
	}

	private String tabella_riferimento;

	private String tabella_lookup;

	private String descrizione;

	private String campi_lookup;

	private String campo_chiave_lookup;

	private String campo_chiave_riferimento;

	private String id;

	private String immagine;

	private String colore;

	@Override
	public String toString() {
		return "ClassPojo [tabella_riferimento = " + tabella_riferimento
				+ ", tabella_lookup = " + tabella_lookup + ", descrizione = "
				+ descrizione + ", campi_lookup = " + campi_lookup
				+ ", campo_chiave_lookup = " + campo_chiave_lookup
				+ ", campo_chiave_riferimento = " + campo_chiave_riferimento
				+ ", id = " + id + ", immagine = " + immagine + ", colore = "
				+ colore + "]";
	}
	
	/**
	 * Returns an empty string for an empty array. Otherwise it returns one INSERT with a tuple per
	 * distinct id, in array order. Each tuple is built with %s: the id goes in as a bare integer,
	 * and every other column goes in as whatever Utils.getValueOrNull returns, with no quoting
	 * added here.
	 */
	public static String getSqlInsert(JSONArray Tipi_Segnalazioni){
		if (Tipi_Segnalazioni.length()==0)
			return "";
		// Holds the ids already emitted, so the first entry with a given id wins. For example, ids
		// 3, 5, 3 give two tuples. This keeps the multi-row statement clear of the id PRIMARY KEY.
		ArrayList<Integer> ids= new ArrayList<Integer>();
		
		StringBuilder returner= new StringBuilder("INSERT INTO TipiObiettiviInfo(id,descrizione,tabella_riferimento,campo_chiave_riferimento,immagine,colore,sql_ricalcolo_percorso,tabella_lookup,campo_chiave_lookup,campi_lookup) VALUES ");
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

				// The values follow the column list's order, so adding a column means changing the
				// list, this format string and its arguments together.
				returner.append(
						String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s),", service.getInt("id"),
						Utils.getValueOrNull(service,"descrizione"),
						Utils.getValueOrNull(service,"tabella_riferimento"),
						Utils.getValueOrNull(service,"campo_chiave_riferimento"),
						Utils.getValueOrNull(service,"immagine"),
						Utils.getValueOrNull(service,"colore"),
						Utils.getValueOrNull(service,"sql_ricalcolo_percorso"),
						Utils.getValueOrNull(service,"tabella_lookup"),
						Utils.getValueOrNull(service,"campo_chiave_lookup"),
						Utils.getValueOrNull(service,"campi_lookup")
						));
			} catch (JSONException e) {
				// An entry that throws, such as one lacking an integer id, is logged and left out,
				// and the loop goes on to the next entry.
				e.printStackTrace();
			}
		}

		// drop the trailing comma
		String closeIt=returner.toString();
		// Every tuple ends in a comma, so "...(1,...),(2,...)," becomes "...(1,...),(2,...)".
		closeIt=closeIt.substring(0,closeIt.length()-1);
		return closeIt;
	}
	
	/**
	 * The column order matches the insert's column list. Only id and descrizione are NOT NULL, so
	 * every other column accepts NULL.
	 */
	public static String getSqlCreation(){
		StringBuilder returner= new StringBuilder();
		returner.append("  CREATE TABLE IF NOT EXISTS TipiObiettiviInfo(");
		returner.append("\n  id                       INTEGER  NOT NULL PRIMARY KEY");
		returner.append("\n  ,descrizione              VARCHAR(255) NOT NULL");
		returner.append("\n  ,tabella_riferimento      VARCHAR(255)");
		returner.append("\n  ,campo_chiave_riferimento VARCHAR(255)");
		returner.append("\n  ,immagine                 VARCHAR(255)");
		returner.append("\n  ,colore                   VARCHAR(255)");
		returner.append("\n  ,sql_ricalcolo_percorso   VARCHAR(255)");
		returner.append("\n  ,tabella_lookup           VARCHAR(255)");
		returner.append("\n  ,campo_chiave_lookup      VARCHAR(255)");
		returner.append("\n  ,campi_lookup             VARCHAR(255)");
		returner.append("\n);");
		return returner.toString();
	}

}
