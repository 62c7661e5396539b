/*
 * In mode 0, scans text lines for overlay entries under /mnt/opex/ and collects each business code
 * and version once into the list in second, with the set in first tracking keys already seen;
 * other modes do nothing.
 */
package app.opex;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.function.Consumer;

import app.opex.data.OpexInfo;
import app.opex.common.Logger;

public final class TaskConsumer2 implements Consumer {
    public final int mode;
    public final Object first;
    public final Object second;

    public TaskConsumer2(int mode, Object obj, Object obj2) {
        this.mode = mode;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public void accept(Object str) {
        switch (this.mode) {
            case 0:
                HashSet hashSet = (HashSet) this.first;
                ArrayList result = (ArrayList) this.second;
                // Example: a line with "overlay on" and "/mnt/opex/foo@3/x" yields business foo,
                // version 3 and key foo_3.
                if (((String) str).contains("overlay on")) {
                    try {
                        int indexOf = ((String) str).indexOf("/mnt/opex/");
                        int indexOf2 = ((String) str).indexOf("@", indexOf);
                        int indexOf3 = ((String) str).indexOf("/", indexOf2);
                        // All three markers must be found, the @ after the prefix and a slash
                        // after the @; otherwise the line is skipped.
                        if (indexOf != -1 && indexOf2 != -1 && indexOf3 != -1) {
                            String substring = ((String) str).substring(indexOf + "/mnt/opex/".length(), indexOf2);
                            int parseInt = Integer.parseInt(((String) str).substring(indexOf2 + 1, indexOf3));
                            String opexScan = substring + "_" + parseInt;
                            // Duplicates are judged by the set, so a second foo_3 adds nothing to
                            // the list.
                            if (!hashSet.contains(opexScan)) {
                                Logger.logDebug("O", "OpexMountResult", "parse: biz=" + substring + ", ver=" + parseInt);
                                hashSet.add(opexScan);
                                OpexInfo opexInfo = new OpexInfo();
                                opexInfo.businessCode = substring;
                                opexInfo.versionCode = parseInt;
                                result.add(opexInfo);
                                return;
                            }
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        Logger.logDebug("O", "OpexMountResult", "result error:" + e.getMessage());
                        return;
                    }
                }
                return;
        }
    }
}
