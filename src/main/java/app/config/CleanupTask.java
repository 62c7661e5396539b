/*
 * A Runnable whose action is picked by mode. Mode 0 recursively deletes two fixed OTA data
 * directories, and any other mode kills the current process. The static deleteRecursively helper
 * logs, rather than throws, when a file is missing or cannot be deleted.
 */
package app.config;

import android.os.Process;

import java.io.File;

import app.opex.common.Logger;

public final class CleanupTask implements Runnable {
    public final int mode;

    public CleanupTask(int mode) {
        this.mode = mode;
    }

    /**
     * Deletes depth first, because a directory can be removed only after its children are gone. A
     * child that fails to delete is only logged, so the walk still goes on to its siblings and
     * then to the parent.
     */
    public static void deleteRecursively(File file) {
        if (!file.exists()) {
            Logger.logErrorC("SAUStrategy", file.getName() + " not exist");
        } else if (file.isFile()) {
            if (!file.delete()) {
                Logger.logErrorC("SAUStrategy", file.getName() + " delete failed");
            }
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, so that case and the empty
            // case both go straight to deleting the directory itself.
            if (files == null || files.length == 0) {
                if (!file.delete()) {
                    Logger.logErrorC("SAUStrategy", file.getName() + " delete failed");
                }
            } else {
                for (File delFile : files) {
                    deleteRecursively(delFile);
                }
                if (!file.delete()) {
                    Logger.logErrorC("SAUStrategy", file.getName() + " delete failed");
                }
            }
        }
    }

    @Override
    public final void run() {
        // Mode 0 swallows any exception from the deletes, so one failed directory stops the rest
        // but does not crash the caller.
        switch (this.mode) {
            case 0:
                try {
                    deleteRecursively(new File("/data/oplus/os/OTA"));
                    deleteRecursively(new File("/data/oplus/os/otaenterprise"));
                    return;
                } catch (Exception exp) {
                    exp.printStackTrace();
                    return;
                }
            // Any mode other than 0 ends the whole process, not just this task.
            default:
                Logger.logC("ToggleRecordProvider", "kill self because provider is idle");
                Process.killProcess(Process.myPid());
                return;
        }
    }
}
