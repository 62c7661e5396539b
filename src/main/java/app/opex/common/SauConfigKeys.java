package app.opex.common;

import java.util.Arrays;
import java.util.List;

public abstract class SauConfigKeys {
   /**
    * Arrays.asList gives a fixed-size list, so set works but add and remove throw. The keys mix
    * "com.valberen" and "com.oplus" prefixes, and lookups must match them exactly.
    */
   public static final List CONFIG_KEYS = Arrays.asList("com.valberen.sau.url", "com.oplus.sau.pubkey", "com.oplus.sau.pubkey_ver", "com.valberen.sau.downloadByDialog", "com.valberen.sau.packageChange", "com.valberen.sau.forbidSilent", "com.valberen.sau.showToast", "com.valberen.sau.popUpDialog", "com.valberen.sau.print_log", "com.oplus.ota.use_gota", "com.valberen.sau.displayInDownloadDir", "com.valberen.sau.opex.url", "com.valberen.sau.opex.pubkey", "com.valberen.sau.opex.pubkey_ver", "com.valberen.sau.hide_auto_download_switch");
   /**
    * These fields stay null or false until something assigns them.
    */
   public static String url;
   public static String opexUrl;
   public static String pubkey;
   public static String pubkeyVersion;
   public static String opexPubkey;
   public static String opexPubkeyVersion;
   public static boolean downloadByDialog;
   public static boolean packageChange;
   public static boolean forbidSilent;
   public static boolean showToast;
   public static boolean popUpDialog;
   public static boolean printLog;
   public static boolean useGota;
   public static boolean displayInDownloadDir;
   public static boolean hideAutoDownloadSwitch;
}
