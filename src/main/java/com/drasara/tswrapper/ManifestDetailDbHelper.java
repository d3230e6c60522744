/*
 * Opens ManifestDetail.db through SQLiteOpenHelper, which runs onCreate once, on first open, to
 * build the manifest_detail table.
 */
package com.drasara.tswrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ManifestDetailDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ManifestDetail.db";

    public ManifestDetailDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // last_updated holds the manifest timestamp as an integer beside its ISO text form, and
        // _id is the BaseColumns key; the test manifests send both forms.
        db.execSQL("CREATE TABLE manifest_detail (_id INTEGER PRIMARY KEY, base_url TEXT,"
                + " manifest_version TEXT, last_updated INTEGER, last_updated_ISO TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
