/*
 * Exposes the content URI of the datares_info table and the inherited BaseColumns names.
 */
package app.update.db;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class DataresInfo implements BaseColumns {

    public static final Uri contentUri =
            Uri.parse("content://com.oplus.sau.db/datares_info");

}
