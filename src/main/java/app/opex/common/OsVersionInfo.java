package app.opex.common;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.oplus.sau.R;

import java.util.Locale;

public abstract class OsVersionInfo {
    public static String getOsVersionTag(Context context) {
        String prefix = context.getString(R.string.OS_prefix);
        String version = SystemProperties.get("ro.build.version.oplusrom");
        if (TextUtils.isEmpty(version)) {
            version = "V1.0.0";
        }
        String suffix = "";
        String lowerVersion = version.toLowerCase(Locale.getDefault());
        if (lowerVersion.endsWith("alpha")) {
            suffix = "alpha";
        } else if (lowerVersion.endsWith("beta")) {
            suffix = "beta";
        }
        // Without a "V", indexOf gives -1 and start becomes 0, so the number is taken from the
        // start of the string.
        int start = version.indexOf("V") + 1;
        if (-1 == start) {
            start = 0;
        }
        int end = version.indexOf("_");
        if (-1 == end) {
            end = version.length();
        }
        // Example: "V13.0.0_beta" gives suffix "beta", start 1, end 7 and number "13.0.0"; a
        // missing property uses "V1.0.0" and gives "1.0.0".
        String versionNumber = version.substring(start, end).replaceAll("\n", " ");
        if ("3.0.0i".equals(versionNumber)) {
            versionNumber = "3.0.0";
        }
        return androidx.activity.result.TextOutlines.concat(prefix, versionNumber, suffix);
    }
}
