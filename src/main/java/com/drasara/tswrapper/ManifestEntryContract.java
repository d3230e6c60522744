/*
 * Names the nullable column that inserts into manifest_entry use; the private constructor keeps
 * the contract class from being instantiated.
 */
package com.drasara.tswrapper;

import android.provider.BaseColumns;

public final class ManifestEntryContract {
    private ManifestEntryContract() { }

    /** The manifest_entry table: one row for each file that a bundle manifest lists. */
    public static abstract class ManifestEntry implements BaseColumns {
        // The column that insert sets to NULL should the values be empty.
        public static final String COLUMN_NAME_NULLABLE = "last_updated_ISO";
    }
}
