/*
 * Vehicle record, created empty or from a database cursor row; Descrizione and Targa are private
 * and read through getters that return an empty string for null.
 */
package it.ies.support.models;

import android.database.Cursor;

import java.io.Serializable;

public final class Mezzo implements Serializable {
    public Integer ID;
    private String Descrizione;
    private String Targa;

    public String tag1;
    public String tag1_hex;
    public String societa;
    public String id_societa;
    public String Categoria;
    public String CategoriaDesc;

    public Mezzo() {
    }

    public String getDescrizione() {
        return String.format("%s",Descrizione==null?"":Descrizione);
    }

    public String getTarga() {
        return String.format("%s",Targa==null?"":Targa);
    }

    /**
     * Reads columns by position 0 to 8, so the query must select ID, Descrizione, Targa, tag1,
     * tag1_hex, societa, id_societa, Categoria and CategoriaDesc in that order.
     */
    public Mezzo(Cursor c) {
        this.ID = c.getInt(0);
        this.Descrizione = c.getString(1);
        this.Targa = c.getString(2);
        this.tag1 = c.getString(3);
        this.tag1_hex = c.getString(4);
        this.societa = c.getString(5);
        this.id_societa = c.getString(6);
        this.Categoria = c.getString(7);
        this.CategoriaDesc = c.getString(8);
    }
}
