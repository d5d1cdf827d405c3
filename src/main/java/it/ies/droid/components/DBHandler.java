/*
 * Stores a short history of read contracts in a SQLite database. The database file is kept in the
 * app's external files directory. Insert_Contratti deletes any older row for the same contract,
 * trims the table, then inserts the new row with a timestamp. get_Contratti reads back the ten
 * newest rows as pipe-joined strings. Both private Execute_Non_Query variants turn any SQL
 * exception into a false result.
 */
package it.ies.droid.components;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.ies.support.common.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 4;
    private static final java.lang.String DATABASE_NAME = "dbIesMessenger";


    public DBHandler(Context cos)
    {
        // The full path under the external files directory is passed as the name, so the file is
        // not created in the default database folder.
        super(cos, cos.getExternalFilesDir(null).getAbsolutePath() + "/" + DATABASE_NAME, null, DATABASE_VERSION);

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // DATA_LETTURA holds the insert timestamp as text, and both the query and the trim step
        // order by it.
        String CREATE_CONTRATTI_STORICO =
                "CREATE TABLE CONTRATTI_STORICO ( ID INTEGER PRIMARY KEY," +
                        " ID_CONTRATTO nvarchar(10)," +
                        " DESC_INTESTATARIO nvarchar(100)," +
                        " VIA_CIVICO_COMUNE nvarchar(100)," +
                        " TIPO_UTENZA nvarchar(20)," +
                        " DATA_LETTURA nvarchar(20)) ";
        db.execSQL(CREATE_CONTRATTI_STORICO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Creates the table if it is missing, then returns up to ten rows newest first as
     * "id|holder|address|type". A null column appears as the text "null" through string
     * concatenation.
     */
    public ArrayList<String> get_Contratti()
    {
        SQLiteDatabase db=this.getWritableDatabase();

        if (Common.isTableExists(Collections.singletonList("CONTRATTI_STORICO"), db) == false)
        {
            db.execSQL("CREATE TABLE CONTRATTI_STORICO ( ID INTEGER PRIMARY KEY," +
                    " ID_CONTRATTO nvarchar(10)," +
                    " DESC_INTESTATARIO nvarchar(100)," +
                    " VIA_CIVICO_COMUNE nvarchar(100)," +
                    " TIPO_UTENZA nvarchar(20)," +
                    " DATA_LETTURA nvarchar(20)) ");
        }

        Cursor cr=db.rawQuery("select ID_CONTRATTO, DESC_INTESTATARIO,VIA_CIVICO_COMUNE,TIPO_UTENZA from CONTRATTI_STORICO ORDER BY DATA_LETTURA DESC LIMIT 10", null);
        ArrayList<String> Listacarica=new ArrayList<>();
        if (cr.moveToFirst()) {
            do {
                Listacarica.add(cr.getString(0) + "|" + cr.getString(1) + "|" + cr.getString(2) + "|" + cr.getString(3));

            } while (cr.moveToNext());
        }
        cr.close();

        return Listacarica;


    }

    /**
     * Delegates straight to Common.isTableExists on a writable handle; it creates nothing.
     */
    public boolean Verifica_Tabella(List<String> inputList) {
        SQLiteDatabase db=this.getWritableDatabase();
        return Common.isTableExists(inputList, db);
    }

    /**
     * An id that is null, empty or over ten characters writes nothing and still returns true.
     * Otherwise it returns false at the first failing step. There is no transaction, so deletes
     * that already ran stay done.
     */
    public boolean Insert_Contratti(String ID_CONTRATTO, String DESC_INTESTATARIO, String VIA_CIVICO_COMUNE, String TIPO_UTENZA)
    {
        boolean Sql_Ok = true;
        if (ID_CONTRATTO != null && ID_CONTRATTO.length() <= 10 && ID_CONTRATTO.length() != 0)
    {
        // Removing the contract's earlier row first means each contract appears only once in the
        // history.
        Sql_Ok = Sql_Ok && Execute_Non_Query("DELETE FROM CONTRATTI_STORICO WHERE ID_CONTRATTO=?", new Object[] { ID_CONTRATTO });
        if (!Sql_Ok)
            return Sql_Ok;

        // Keeps the nine newest rows so the insert below brings the table to at most ten, the same
        // limit get_Contratti reads.
        Sql_Ok = Sql_Ok && Execute_Non_Query("DELETE FROM CONTRATTI_STORICO WHERE ID NOT in ( select ID from CONTRATTI_STORICO ORDER BY DATA_LETTURA DESC LIMIT 9 )");

        if (!Sql_Ok)
            return Sql_Ok;
        Sql_Ok = Sql_Ok && Execute_Non_Query("INSERT INTO CONTRATTI_STORICO ( ID_CONTRATTO, DESC_INTESTATARIO, VIA_CIVICO_COMUNE, TIPO_UTENZA, DATA_LETTURA ) " +
                "VALUES (?, ?, ?, ?, ? )",
                new Object[] {
                        ID_CONTRATTO,
                        Common.Taglia_Testo(DESC_INTESTATARIO,100),
                        Common.Taglia_Testo(VIA_CIVICO_COMUNE,100),
                        TIPO_UTENZA,
                        Common.TimeStamp_Stringa() });

            if (!Sql_Ok)
                return Sql_Ok;

    }
        return Sql_Ok;
}

    /**
     * Runs one statement with bound arguments; any exception is swallowed and reported as false.
     */
    private boolean Execute_Non_Query(String sql_comandi_N, Object[] bindArgs) {
        boolean Sql_Ok = true;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(sql_comandi_N, bindArgs);
        }
        catch (Exception ex)
        {
            Sql_Ok = false;
        }
        return Sql_Ok;
    }

    private boolean Execute_Non_Query(String sql_comandi_N) {
        // An empty command returns false without touching the database.
        if (sql_comandi_N.equals(""))
            return false;

        // Appends a terminator, then drops a trailing comma before it. For example, "a, " becomes
        // "a, ; " and then "a; ".
        sql_comandi_N += "; ";
        sql_comandi_N = sql_comandi_N.replace(", ;", ";");
        boolean Sql_Ok = true;

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(sql_comandi_N);
        }
        catch (Exception ex)
        {
            ex.toString();
            Sql_Ok = false;
        }
        return Sql_Ok;
    }
}
