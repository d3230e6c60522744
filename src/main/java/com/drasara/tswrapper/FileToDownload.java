package com.drasara.tswrapper;

import android.content.ContentValues;

import org.json.JSONObject;

/** A manifest file entry queued by checkFileDownloadNeeded, with the database row it matched. */
public class FileToDownload {
    public JSONObject entry;
    public ContentValues values;
    public boolean fileExistsInDb;

    public FileToDownload(JSONObject entry, ContentValues values, boolean fileExistsInDb) {
        this.entry = entry;
        this.values = values;
        this.fileExistsInDb = fileExistsInDb;
    }
}
