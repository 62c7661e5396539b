/*
 * Exposes the content URI of the hotfix_info table plus BaseColumns names.
 */
package app.update.db;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class HotfixInfo implements BaseColumns {

    public static final Uri contentUri =
            Uri.parse("content://com.oplus.sau.db/hotfix_info");

}
