/*
 * Groups integer request codes 0 through 4 as constants inside an enum that declares no values.
 */
package it.ies.support.utils;

public enum ASKER {

    ;
    public static final int NONE =0;
    public static final int RECUPERO_DATI =1;
    public static final int LICENZA_INFO =2;
    public static final int UNINSTALL =3;
    public static final int ACTION =4;
}
