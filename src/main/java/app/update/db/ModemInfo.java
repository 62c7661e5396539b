/*
 * Exposes the content URI of the modem_info table plus BaseColumns names.
 */
package app.update.db;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class ModemInfo implements BaseColumns {

    public static final Uri contentUri =
            Uri.parse("content://com.oplus.sau.db/modem_info");

}
