/*
 * Opens rremote.db at the version the caller passes. SQLiteOpenHelper calls onCreate for a new
 * file and onUpgrade when the stored version is lower, and both delegate to DeviceTable.
 */
package com.solvavan.rremote.model.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and upgrades the app's database through its table classes.
 */
public class OpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "rremote.db";

    public OpenHelper(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DeviceTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DeviceTable.onUpgrade(db, oldVersion, newVersion);
    }
}
