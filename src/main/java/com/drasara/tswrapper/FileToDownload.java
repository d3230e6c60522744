/*
 * Pairs a manifest file entry with the ContentValues for its database row and whether that row
 * already existed; finished is volatile, so a write by one download thread is seen by others.
 */
package com.drasara.tswrapper;

import android.content.ContentValues;

import org.json.JSONObject;

/** A manifest file entry queued by checkFileDownloadNeeded, with the database row it matched. */
public class FileToDownload {
    public JSONObject entry;
    public ContentValues values;
    public boolean fileExistsInDb;
    // Set once the file is done or failed; resuming after a pause fetches the others again.
    public volatile boolean finished;

    public FileToDownload(JSONObject entry, ContentValues values, boolean fileExistsInDb) {
        this.entry = entry;
        this.values = values;
        this.fileExistsInDb = fileExistsInDb;
    }
}
