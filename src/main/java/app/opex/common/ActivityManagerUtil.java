/*
 * Fetches the activity manager's historical process start reasons, asking for at most one entry.
 */
package app.opex.common;

import android.app.ActivityManager;

import java.util.List;

public abstract class ActivityManagerUtil {
   public static List queryStartReasons(ActivityManager mAm) {
      return mAm.getHistoricalProcessStartReasons(1);
   }
}
