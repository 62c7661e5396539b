package com.oplus.os;

/**
 * Stand-in for the vendor framework's OplusBuild (OS version numbers). The values are host state;
 * 0 means no vendor OS, as on a stock device.
 */
public class OplusBuild {
    /** Host state: the vendor OS version number. */
    public static int osVersion = 0;

    public static int getOplusOSVERSION() {
        return osVersion;
    }

    public static class VERSION {
        public static int SDK_VERSION = 0;
        public static int SDK_SUB_VERSION = 0;
    }
}
