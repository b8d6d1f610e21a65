/*
 * Defines the SQLite schema for stored device records. Callers use the column name constants, and
 * the static onCreate and onUpgrade methods take the open database. onCreate builds its single
 * CREATE TABLE statement from the same constants, so renaming a constant changes both the queries
 * that use it and the created schema.
 */
package com.solvavan.rremote.model.schema;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * A detailed description of a Roku device.
 */
public class DeviceTable {

    /**
     * The CREATE TABLE statement uses this table name, and queries against device records must use
     * the same value.
     */
    static public final String TABLE_NAME = "device";

    /**
     * The columns for the device table.
     * ==========================================================
     */
    public static class DeviceColumns implements BaseColumns{
        //Details
        public static String NAME = "name", MANUFACTURER="manufacturer",
                MANUFACTURER_URL="manufacturerURL", MODEL_DESCRIPTION = "modelDescription",
                MODEL_NAME = "modelName", MODEL_NUMBER = "modelNumber", MODEL_URL = "modelURL", SERIAL_NUMBER = "serialNumber",
                UDN = "udn";

        //Endpoint
        public static String ENDPOINT_HOST = "endpoint_host", ENDPOINT_PORT = "endpoint_port",
                ENDPOINT_VALID_TIME = "endpoint_valid_time",
                ENDPOINT_ID = "endpoint_id";
    }

    /**
     * Creates the device table.
     * @param db - the SQLite database.
     */
    public static void onCreate(SQLiteDatabase db){
        // Each fragment pairs a column with its SQLite type and ends with a comma and a space,
        // except ENDPOINT_ID, which closes the list. A new column therefore goes before
        // ENDPOINT_ID, or the missing separator moves with it.
        String NAME = DeviceColumns.NAME + " TEXT, ",
            MANUFACTURER = DeviceColumns.MANUFACTURER + " TEXT, ",
            MANUFACTURER_URL = DeviceColumns.MANUFACTURER_URL + " TEXT, ",
            MODEL_DESCRIPTION = DeviceColumns.MODEL_DESCRIPTION + " TEXT, ",
            MODEL_NAME = DeviceColumns.MODEL_NAME + " TEXT, ",
            MODEL_NUMBER = DeviceColumns.MODEL_NUMBER + " TEXT, ",
            MODEL_URL = DeviceColumns.MODEL_URL + " TEXT, ",
            SERIAL_NUMBER = DeviceColumns.SERIAL_NUMBER + " TEXT, ",
            UDN = DeviceColumns.UDN + " TEXT, ",
            ENDPOINT_HOST = DeviceColumns.ENDPOINT_HOST + " TEXT, ",
            ENDPOINT_PORT = DeviceColumns.ENDPOINT_PORT + " INTEGER, ",
            ENDPOINT_VALID_TIME = DeviceColumns.ENDPOINT_VALID_TIME + " INTEGER, ",
            ENDPOINT_ID = DeviceColumns.ENDPOINT_ID + " TEXT";

        // _ID comes from BaseColumns and becomes an auto-incrementing integer key, which gives the
        // table the _id column that Android cursor adapters expect.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " " +
                "(" + DeviceColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NAME +
                MANUFACTURER +
                MANUFACTURER_URL +
                MODEL_DESCRIPTION +
                MODEL_NAME +
                MODEL_NUMBER +
                MODEL_URL +
                SERIAL_NUMBER +
                UDN +
                ENDPOINT_HOST +
                ENDPOINT_PORT +
                ENDPOINT_VALID_TIME +
                ENDPOINT_ID +
                ");");
    }

    /**
     * Handles schema upgrades; no migrations are currently defined.
     * @param db - the SQLite database.
     * @param oldVersion - the existing version before upgrade.
     * @param newVersion - the new version after upgrade.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // The switch has only an empty default, so every upgrade leaves the existing table and its
        // rows unchanged; any migration would need its own version case here.
        switch(newVersion){
            default:
        }
    }
}
