/*
 * One shared instance for any context; slots outside 0..1 give false.
 */
package android.telephony;

import android.content.Context;

/**
 * Stand-in for the vendor telephony extra (the member the app calls). SIM PIN locks are host
 * state: none by default.
 */
public class OplusOSTelephonyManager {
    /** Host state: SIM PIN lock per slot (0 and 1). */
    public static final boolean[] iccLockEnabled = new boolean[2];

    private static final OplusOSTelephonyManager INSTANCE = new OplusOSTelephonyManager();

    public static OplusOSTelephonyManager getDefault(Context context) {
        return INSTANCE;
    }

    public boolean oplusGetIccLockEnabled(int slot) {
        return slot >= 0 && slot < iccLockEnabled.length && iccLockEnabled[slot];
    }
}
