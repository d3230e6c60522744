/*
 * Opens ManifestEntry.db through SQLiteOpenHelper, which runs onCreate once, on first open, to
 * build the manifest_entry table.
 */
package com.drasara.tswrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ManifestEntryDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ManifestEntry.db";

    public ManifestEntryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // bundle_keys holds a file's key list as the manifest gives it, such as initial,t1 for a
        // file shared by two bundles; size is TEXT though manifests send a number.
        db.execSQL("CREATE TABLE manifest_entry (_id INTEGER PRIMARY KEY, name TEXT, bundle_keys TEXT,"
                + " size TEXT, md5 TEXT, last_updated INTEGER, last_updated_ISO TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
