/*
 * Consumer that appends to a shared list, mode choosing how each element is converted: path
 * strings and successful mount results become OpexInfo entries, result lines become MountResult
 * objects, and paths or channels are stored as they are.
 */
package app.opex;

import android.text.TextUtils;

import app.opex.data.OpexInfo;
import app.opex.common.Logger;

import java.io.File;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Consumer;


public final class ResultCollector implements Consumer {
    public final ArrayList target;
    public final int mode;

    public ResultCollector(ArrayList arrayList, int i) {
        this.mode = i;
        this.target = arrayList;
    }

    @Override // java.util.function.Consumer
    public void accept(Object obj) {
        switch (this.mode) {
            case 0:
                // The last two path components are the business code and numeric version, e.g.
                // "/data/biz/12" gives biz and 12; shorter paths are ignored, and a non-numeric
                // version throws out of accept.
                String[] split = ((String) obj).split(File.separator);
                int length = split.length;
                if (length >= 2) {
                    OpexInfo info = new OpexInfo();
                    info.businessCode = split[length - 2];
                    info.versionCode = Integer.parseInt(split[length - 1]);
                    this.target.add(info);
                    return;
                }
                return;
            case 1:
                ArrayList mountResultList = this.target;
                String result = (String) obj;
                if (!TextUtils.isEmpty(result)) {
                    Logger.logC("OpexMountResult", "result: " + result);
                    try {
                        // Success lines are "s/biz/ver"; any other first part means failure with
                        // five parts, the limit keeping slashes inside the message. Example:
                        // "f/biz/3/7/no space" gives type -7 and message "no space".
                        String[] parts = result.split("/", 5);
                        if (parts.length != 0) {
                            String str = parts[0];
                            MountResult mountResult = new MountResult();
                            if ("s".equals(str)) {
                                mountResult.isSuccess = true;
                                mountResult.bizCode = parts[1];
                                mountResult.verCode = Integer.parseInt(parts[2]);
                            } else {
                                mountResult.isSuccess = false;
                                mountResult.bizCode = parts[1];
                                mountResult.verCode = Integer.parseInt(parts[2]);
                                mountResult.failedType = -1 * Integer.parseInt(parts[3]);
                                mountResult.failedMsg = parts[4];
                            }
                            mountResultList.add(mountResult);
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logErrorC("OpexMountResult", e.getMessage());
                        return;
                    }
                }
                return;
            case 2:
                MountResult result2 = (MountResult) obj;
                // Only successful results with a business code are kept.
                if (!TextUtils.isEmpty(result2.bizCode) && result2.isSuccess) {
                    OpexInfo info = new OpexInfo();
                    info.businessCode = result2.bizCode;
                    info.versionCode = result2.verCode;
                    this.target.add(info);
                    return;
                }
                return;
            // Modes 3 and 5 store elements unchanged; mode 4 and unknown modes ignore them.
            case 3:
                this.target.add((Path) obj);
                return;
            case 5:
                this.target.add((SeekableByteChannel) obj);
                return;
        }
    }
}
