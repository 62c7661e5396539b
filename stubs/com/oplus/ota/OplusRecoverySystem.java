package com.oplus.ota;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor recovery-system extra that writes the recovery command for the given
 * packages and reboots into recovery. Here the packages are recorded (host state) and nothing
 * reboots.
 */
public class OplusRecoverySystem {
    /** Host state: the package lists handed over for install, in order. */
    public static final List<List<File>> installed = new ArrayList<>();

    public static void installOplusSauPackageSpecial(Context context, List<File> packages) throws IOException {
        for (File f : packages) {
            if (!f.exists()) {
                throw new IOException("package not found: " + f);
            }
        }
        synchronized (installed) {
            installed.add(new ArrayList<>(packages));
        }
    }
}
