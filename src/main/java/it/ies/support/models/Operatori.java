/*
 * Operator row loaded from a database cursor, with the active flag stored as an integer.
 */
package it.ies.support.models;

import android.database.Cursor;

import java.io.Serializable;

public final class Operatori implements Serializable {
    public Integer ID;
    public Integer UserId;
    public String Nome;
    public String Cognome;
    public String Societa;
    public boolean Attivo;
    public String SocietaName;

    public Operatori() {
    }

    /**
     * Reads columns 0 to 5 in fixed order; Attivo is true only when column 5 equals 1 (0 or 2 give
     * false), and SocietaName is not read and stays null.
     */
    public Operatori(Cursor c) {
        this.ID = c.getInt(0);
        this.UserId = c.getInt(1);
        this.Nome = c.getString(2);
        this.Cognome = c.getString(3);
        this.Societa = c.getString(4);
        this.Attivo = c.getInt(5) ==1;
    }
}
