/*
 * SQLite store for GPS fixes. insertPosition classifies each fix as IN2, FER or MOV and appends it
 * to table GPS. getPositionsList reads back, in TIME order, the rows whose DATA_UPLOAD is still
 * null, and removeRow deletes one row by ID. Inserts never set DATA_UPLOAD, so every row counts as
 * pending until it is removed. Rows that are read back become GPSPosition objects, whose cursor
 * constructor relies on the column order of the SELECT here.
 */
package it.ies.support.services.bbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import it.ies.support.common.Common;

import java.util.ArrayList;
import java.util.List;

public class DBBBox extends SQLiteOpenHelper {

    private static final String TAG = "DBBOX";
    private final String dbPath;

    public DBBBox(Context context) {
        // When the app's external files directory is available, the database file is placed there.
        super(context, context.getExternalFilesDir(null)!=null?context.getExternalFilesDir(null).getAbsolutePath()+"/bbox_service.db":null, null, 1);

        if(context.getExternalFilesDir(null)==null)
            dbPath= "bbox_service.db";
        else
            dbPath = context.getExternalFilesDir(null).getAbsolutePath() + "/bbox_service.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE GPS (" +
                " ID INTEGER PRIMARY KEY," +
                " LAT float," +
                " LON float," +
                " BEARING float," +
                " SPEED float," +
                " TIME long," +
                " STATUS nvarchar(50)," +
                " DATA_UPLOAD nvarchar(50)" +
                ") ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Status rules in order: the first fix (null lastKnowLocation) gets IN2. Otherwise, speed at
     * or below 3.6 when isMovement is true, or at or below 1 when it is false, gives FER, and any
     * other speed gives MOV. Finally, isFerOffDoor or stationary forces FER. Example: speed 2.0
     * gives MOV when isMovement is false but FER when it is true.
     */
    public void insertPosition(Location location,Location lastKnowLocation,boolean isMovement,boolean isFerOffDoor,boolean stationary) {

        Log.d(TAG, "PUT LOCATION INTO DB");

        String status;

        if(lastKnowLocation==null) {
            // first position: also store an initial row one minute earlier
            String sql = String
                    .format("INSERT INTO GPS ( LAT, LON, BEARING, SPEED, TIME, STATUS ) VALUES (%s, %s, %s, %s, %s, %s)",
                            location.getLatitude(), location.getLongitude(), location.getBearing(), location.getSpeed(), location.getTime() - 60000,Common.GetNULL_str_SQL("IN2"));

            // The earlier timestamp makes this extra row sort ahead of the fix's own row when rows
            // are read in TIME order.
            writeRow(sql);

            status = "IN2";

        }else {

            if((isMovement && location.getSpeed()<=3.6) || (!isMovement && location.getSpeed()<=1)){
                status = "FER";
            }else{
                status = "MOV";
            }
        }

        if (isFerOffDoor || stationary)
            status = "FER";

        String sql = String
                .format("INSERT INTO GPS ( LAT, LON, BEARING, SPEED, TIME, STATUS ) VALUES (%s, %s, %s, %s, %s, %s)",
                        location.getLatitude(), location.getLongitude(), location.getBearing(), location.getSpeed(), location.getTime(),Common.GetNULL_str_SQL(status));

        writeRow(sql);
    }

    /**
     * Failures are only logged, so a failed insert is lost without the caller knowing.
     */
    private void writeRow(String sql) {

        try{
            getWritableDatabase().execSQL(sql);
        }catch (Exception e){
            Log.d(TAG,"PROBLEM WRITING QUERY "+sql+" "+e.getMessage());
        }
    }

    /**
     * A limit of 0 adds no LIMIT clause and returns every pending row; a positive limit returns
     * only that many of the oldest.
     */
    public List<GPSPosition> getPositionsList(int limit) {

        List<GPSPosition> gpsList = new ArrayList<>();

            String sql = "SELECT ID, LAT, LON, BEARING, SPEED, TIME, STATUS from GPS where DATA_UPLOAD is null order by TIME";

            if (limit!=0){
                sql += String.format(" LIMIT %s",limit);
            }

            Cursor query = getReadableDatabase().rawQuery(sql, null);

            if (query.moveToFirst()) {
                do {
                    GPSPosition gpsPosition = new GPSPosition(query);
                    gpsList.add(gpsPosition);
                } while (query.moveToNext());
            }
            query.close();

        return gpsList;
    }

    public void removeRow(int rowId) {

        // The count is 0 when no row has that ID.
        int deleted = getWritableDatabase().delete("GPS", "ID=?", new String[]{Integer.toString(rowId)});
        Log.d(TAG, "DELETED N ROW " + deleted);
    }
}
