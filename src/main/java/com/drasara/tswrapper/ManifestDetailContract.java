/*
 * Names the nullable column that inserts into manifest_detail use; the private constructor keeps
 * the contract class from being instantiated.
 */
package com.drasara.tswrapper;

import android.provider.BaseColumns;

public final class ManifestDetailContract {
    private ManifestDetailContract() { }

    /** The manifest_detail table: the single row of the last timestamp manifest checked. */
    public static abstract class ManifestDetail implements BaseColumns {
        // The column that insert sets to NULL should the values be empty.
        public static final String COLUMN_NAME_NULLABLE = "last_updated_ISO";
    }
}
