/*
 * User account loaded from a cursor, which can carry its linked operatore, with a helper that
 * builds a short display name.
 */
package it.ies.support.models;

import android.database.Cursor;

import java.io.Serializable;

public final class User implements Serializable {
    public Integer ID;
    public String Name;
    public String Password;
    public Integer Enabled;
    public String FirstName;
    public String LastName;
    public String EMAIL;
    public int ID_LDAP_Source;

    public Operatori operatore;

    public User() {
    }

    /**
     * With both names non-empty it returns "LastName F."; for example FirstName "Xy" and LastName
     * "Ab" give "Ab X.". Otherwise it returns whichever name is non-empty, or "-" when both are
     * null or empty.
     */
    public String getDisplayName(){
        if(this.FirstName!=null && !this.FirstName.isEmpty() && (this.LastName!=null && !this.LastName.isEmpty())){
            return String.format("%s %s.", this.LastName, this.FirstName.charAt(0));
        }
        if(this.FirstName!=null && !this.FirstName.isEmpty()){
            return this.FirstName;
        }
        if(this.LastName!=null && !this.LastName.isEmpty()){
            return this.LastName;
        }
        return "-";
    }


    /**
     * Reads columns 0 to 7 by position; operatore is not filled here.
     */
    public User(Cursor c) {
        this.ID = c.getInt(0);
        this.Name = c.getString(1);
        this.Password = c.getString(2);
        this.Enabled = c.getInt(3);
        this.FirstName = c.getString(4);
        this.LastName = c.getString(5);
        this.EMAIL = c.getString(6);
        this.ID_LDAP_Source = c.getInt(7);
    }
}
