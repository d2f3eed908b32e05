/*
 * Stores recorded open access points in one SQLite table and converts between its rows and WiFiAP
 * objects. Each public method opens the database, runs one insert, update, delete or query, and
 * closes it again, so no connection is held between calls. Update and delete find rows by BSSID,
 * and the integer id key is never read back. A version change drops the table and creates it
 * again, which discards every stored row.
 */
package com.solvovan.wifi.wifichecker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade run on existing installs, and that empties the table.
     */
    private static final int VERSION = 3;
    private static final String DATABASE_NAME = "wifichecker.db";
    private static final String TABLE_NAME = "openap";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME , null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // time holds milliseconds; an accuracy of 0 marks a record taken without a GPS fix; conn
        // and inet hold 0 while unchecked, or else the CONN_ and INET_ constants.
        String sql = "create table " + TABLE_NAME + " (id integer primary key, time real, bssid text," +
                "ssid text, level integer, latitude real,longitude real, accuracy real, visible integer, conn integer, inet integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * clear_type selects a filter from the CLEAR_ constants. Any other value deletes nothing, but
     * the database is still opened and closed.
     */
    public void clear(int clear_type) {
        SQLiteDatabase db = getWritableDatabase();
        switch(clear_type) {
            case MyConstants.CLEAR_ALL:
                db.delete(TABLE_NAME, null, null);
                break;
            case MyConstants.CLEAR_WITHOUT_LOCATION:
                // The GPS listener reports accuracy 0 when it has no fix, so this removes the
                // points that have no usable position.
                db.delete(TABLE_NAME, "accuracy = " + 0 , null);
                break;
            case MyConstants.CLEAR_WITHOUT_AP_CONNECTION:
                // In SQLite NOT binds more loosely than =, so this reads NOT (conn = 2). It
                // removes unchecked rows (0) as well as failed ones (1).
                db.delete(TABLE_NAME, "not conn = " + MyConstants.CONN_ENABLE, null);
                break;
            case MyConstants.CLEAR_WITHOUT_INET_CONNECTION:
                // Same form for inet: rows with 0 or INET_DISABLE are removed, and only rows that
                // reached the internet stay.
                db.delete(TABLE_NAME, "not inet = " + MyConstants.INET_ENABLE, null);
                break;
            default:
                break;
        }
        db.close();
    }

    /**
     * Inserts a new row even when the BSSID is already stored. ap.location must be set.
     */
    public void addAP(WiFiAP ap) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", ap.timestamp);
        values.put("bssid" , ap.bssid);
        values.put("ssid", ap.ssid);
        values.put("level", ap.level);
        values.put("latitude", ap.location.latitude);
        values.put("longitude", ap.location.longitude);
        values.put("accuracy", ap.accuracy);
        values.put("visible", ap.visible);
        values.put("conn", ap.conn);
        values.put("inet", ap.inet);
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public void delete(String BSSID) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, "bssid = ?", new String[]{BSSID});
        db.close();
    }

    /**
     * Rows come back oldest first and each one is put at index 0, so the list ends up newest
     * first. For example, times 10, 20, 30 give [30, 20, 10]. marker and isRechecked keep their
     * defaults.
     */
    public List<WiFiAP> getAll() {
        List<WiFiAP> apList = new ArrayList<WiFiAP>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " order by time", null);
        if (cursor.moveToFirst()) {
            do {
                WiFiAP ap = new WiFiAP();
                ap.timestamp = cursor.getLong(cursor.getColumnIndex("time"));
                ap.bssid = cursor.getString(cursor.getColumnIndex("bssid"));
                ap.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
                ap.level = cursor.getInt(cursor.getColumnIndex("level"));
                ap.location = new LatLng(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude")));
                ap.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                ap.visible = cursor.getInt(cursor.getColumnIndex("visible"));
                ap.conn = cursor.getInt(cursor.getColumnIndex("conn"));
                ap.inet = cursor.getInt(cursor.getColumnIndex("inet"));
                apList.add(0, ap);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return apList;
    }

    /**
     * Rewrites every column of each row that has ap.bssid. If no such row exists, nothing is
     * stored, because no insert follows.
     */
    public void updateAP(WiFiAP ap) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", ap.timestamp);
        values.put("bssid" , ap.bssid);
        values.put("ssid", ap.ssid);
        values.put("level", ap.level);
        values.put("latitude", ap.location.latitude);
        values.put("longitude", ap.location.longitude);
        values.put("accuracy", ap.accuracy);
        values.put("visible", ap.visible);
        values.put("conn", ap.conn);
        values.put("inet", ap.inet);
        db.update(TABLE_NAME, values, "bssid = ?", new String[]{ap.bssid});
        db.close();
    }
}
