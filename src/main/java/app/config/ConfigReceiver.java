/*
 * Takes a config XML published through a content provider and turns each recognised tag into a
 * stored setting. fetchConfigXml reads the provider row filtered by sys_sau_config_list and
 * returns its XML only when the row's version is above the one saved in default SharedPreferences,
 * so an unchanged config is handed out once. parseConfig walks that XML with a pull parser and
 * passes each known tag's text to a setter. Each setter parses the text, falls back to a default
 * or skips on bad input, and writes to the shared ConfigReader, a system property, a secure
 * setting or a file. The instance setters rely on prefs, which only getInstance fills in.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.opex.common.OpexEventReporter;
import app.opex.common.OsVersionInfo;
import app.opex.common.SauFileUtil;
import app.opex.common.UpdateJobScheduler;

public final class ConfigReceiver {
    /**
     * Provider table that fetchConfigXml queries; the wanted row is picked by its filtername
     * column, not by a path segment.
     */
    public static final Uri updateListUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    /**
     * Written once by getInstance. It is volatile so a thread reading it on the unlocked first
     * check sees a receiver whose context and prefs are already set.
     */
    public static volatile ConfigReceiver instance = null;
    /**
     * Holds the Context from the first getInstance call; later calls with another Context do not
     * replace it.
     */
    public Context context;
    /**
     * Store behind every instance setter. It is built only in getInstance, so calling a setter on
     * a receiver made any other way reaches a null here.
     */
    public ConfigReader prefs;

    /**
     * Unlike most setters, this one is static and writes a system property rather than prefs. Text
     * that is not an int, null included, falls back to 3: "5" stores "5", "abc" stores "3". Going
     * through String.valueOf normalises the number, so "07" is stored as "7".
     */
    public static void setLaunchTimeThresh(String value) {
        int intTime;
        try {
            intTime = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            intTime = 3;
        }
        SystemProperties.set("persist.sys.sau.launchcheck", String.valueOf(intTime));
    }

    /**
     * Reads the SAU config XML from the rom update provider. The XML is only returned when the
     * provider's version is newer than the version stored last time, otherwise null.
     */
    public static String fetchConfigXml(ConfigReceiver receiver, Context context) {
        // Only the XML body and its version are needed; the version decides whether the body is
        // returned at all.
        String[] projection = {"xml", "version"};
        String result = null;
        Cursor cursor = null;
        try {
            // The filter value sits inside the selection string in double quotes, and there are no
            // selection arguments.
            cursor = context.getContentResolver().query(updateListUri, projection, "filtername=\"sys_sau_config_list\"", null, null);
            String xml;
            // A null cursor and an empty result both take the warning branch and yield null.
            if (cursor != null && cursor.getCount() > 0) {
                int xmlIndex = cursor.getColumnIndex("xml");
                int versionIndex = cursor.getColumnIndex("version");
                // Moves from before-first to the first row; any further matching rows are ignored.
                cursor.moveToNext();
                long version = cursor.getLong(versionIndex);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The saved version is kept per Android version string and OS version tag. If
                // either changes, the key is new, savedVersion reads 0, and the next fetch returns
                // the XML even when the provider version is the same.
                String versionKey = CommonUtil.getAndroidVersionString() + "_" + OsVersionInfo.getOsVersionTag(context) + "_sys_sau_config_list";
                long savedVersion;
                try {
                    // SharedPreferences.getLong throws ClassCastException if the key holds another
                    // type. The catch drops that entry with a synchronous commit and carries on as
                    // if nothing was saved.
                    savedVersion = sharedPreferences.getLong(versionKey, 0L);
                } catch (Exception e) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove(versionKey);
                    editor.commit();
                    savedVersion = 0L;
                    Logger.logErrorC("SharedPrefManager", e.getMessage());
                }
                // The comparison is strict. With saved 5 and provider 6, 6 is committed and the
                // XML is returned; the next call sees 6 against 6 and returns null. The version is
                // recorded here, before the caller parses the XML, so the same version is not
                // handed out again whatever parseConfig later returns.
                if (savedVersion < version) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong(versionKey, version);
                    editor.commit();
                    xml = cursor.getString(xmlIndex);
                } else {
                    xml = null;
                }
            } else {
                Logger.logWarnC("ConfigReceiver", "The Filtrate app cursor is null !!!");
                xml = null;
            }
            // Closed on the normal path here and on the exception path below, so the cursor is
            // released either way.
            if (cursor != null) {
                cursor.close();
            }
            result = xml;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            Logger.logWarnC("ConfigReceiver", "We can not get Filtrate app data from provider,because of " + e);
        }
        return result;
    }

    /**
     * The first caller's Context builds both the receiver and its ConfigReader. Every later call
     * returns that same object and ignores its argument.
     */
    public static synchronized ConfigReceiver getInstance(Context context2) {
        if (instance == null) {
            synchronized (ConfigReceiver.class) {
                if (instance == null) {
                    ConfigReceiver instance2 = new ConfigReceiver();
                    instance2.context = context2;
                    instance2.prefs = new ConfigReader(context2, 0);
                    instance = instance2;
                }
            }
        }
        return instance;
    }

    /**
     * Static and backed by files through CommonUtil rather than prefs. When a stored config
     * exists, its package list is kept and only the switch is replaced; otherwise the switch is
     * written with no list.
     */
    public static void writeForbidUninstallSwitch(String switchValue) {
        Logger.logInfoC("ConfigReceiver", "write forbid uninstall switch:  " + switchValue + " to xml");
        OpexEventReporter config = CommonUtil.readForbidUninstallConfig();
        if (config != null) {
            config.switchValue = switchValue;
            CommonUtil.writeForbidUninstallConfig(switchValue, (ArrayList) config.packages);
            return;
        }
        CommonUtil.writeForbidUninstallConfig(switchValue, null);
    }

    /**
     * Unparseable text falls back to 20.
     */
    public final void setLowPowerThresh(String value) {
        int intPower;
        try {
            intPower = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            intPower = 20;
        }
        // ConfigReader.putInt takes the value before the key, the reverse of putBoolean, putLong
        // and putString in this class.
        this.prefs.putInt(intPower, "low_power_thresh");
    }

    public final void setOpexInstallCheck(String value) {
        boolean boolSwitch;
        try {
            // Boolean.parseBoolean gives true only for "true" in any letter case; null, empty or
            // other text gives false, so "yes" and "1" store false.
            boolSwitch = Boolean.parseBoolean(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            boolSwitch = false;
        }
        this.prefs.putBoolean("opex_install_check_switch", boolSwitch);
    }

    /**
     * Stores "opex_install_in_day_switch" with the same true-only-for-"true" rule as the other
     * parseBoolean setters.
     */
    public final void setOpexInstallInDay(String value) {
        boolean boolDay;
        try {
            boolDay = Boolean.parseBoolean(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            boolDay = false;
        }
        this.prefs.putBoolean("opex_install_in_day_switch", boolDay);
    }

    /**
     * Same parsing rule as setOpexInstallCheck, written to "opex_patch_check_switch".
     */
    public final void setOpexPatchCheck(String value) {
        boolean boolSwitch;
        try {
            boolSwitch = Boolean.parseBoolean(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            boolSwitch = false;
        }
        this.prefs.putBoolean("opex_patch_check_switch", boolSwitch);
    }

    /**
     * Only the exact lowercase "false" turns zip patching off. "FALSE", empty text or anything
     * else stores true.
     */
    public final void setZipPatchEnable(String value) {
        if (!TextUtils.isEmpty(value) && value.equals("false")) {
            Logger.logWarnC("ConfigReceiver", "rus disable zip patch!");
            this.prefs.putBoolean("zip_patch_enable", false);
            return;
        }
        Logger.logWarnC("ConfigReceiver", "rus enable zip patch!");
        this.prefs.putBoolean("zip_patch_enable", true);
    }

    /**
     * The raw value is logged before parsing. Unparseable text stores 0 instead of keeping the old
     * value, unlike setScreenOffInterval.
     */
    public final void setRequestCheckInterval(String value) {
        long checkInterval;
        Logger.logC("ConfigReceiver", "update request check interval to ".concat(value));
        try {
            checkInterval = Long.parseLong(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            checkInterval = 0;
        }
        this.prefs.putLong("request_check_interval", checkInterval);
    }

    /**
     * A value of 0, parsed or fallen back to, writes nothing, so "0" and "abc" both leave the
     * previously stored interval in place, while "600" overwrites it.
     */
    public final void setScreenOffInterval(String value) {
        long updateInterval;
        try {
            updateInterval = Long.parseLong(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            updateInterval = 0;
        }
        if (updateInterval != 0) {
            this.prefs.putLong("screenoff_interval", updateInterval);
        }
    }

    /**
     * "true" in any case stores true; empty or any other text stores false.
     */
    public final void setSystemNightSwitch(String value) {
        boolean isNightSync;
        try {
            isNightSync = Boolean.parseBoolean(value);
        } catch (Exception e) {
            Logger.logC("ConfigReceiver", "failed parsing value: " + e);
            isNightSync = true;
        }
        this.prefs.putBoolean("system_night_switch", isNightSync);
    }

    /**
     * -1 marks "no value": unparseable text and an explicit "-1" both leave the stored time
     * untouched, while "4" stores 4.
     */
    public final void setZipCheckUpdateTime(String value) {
        int updateTime;
        try {
            updateTime = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            updateTime = -1;
        }
        if (updateTime != -1) {
            this.prefs.putInt(updateTime, "zip_check_update_time");
        }
    }

    /**
     * Only the number 1 means HTTPS. Unparseable text falls back to 1 and so stores true, while
     * "0" or "2" store false.
     */
    public final void setZipDownloadUseHttps(String value) {
        boolean useHttps;
        int useHttpsInt;
        try {
            useHttpsInt = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            useHttpsInt = 1;
        }
        ConfigReader configReader = this.prefs;
        if (useHttpsInt == 1) {
            useHttps = true;
        } else {
            useHttps = false;
        }
        configReader.putBoolean("zip_download_use_https", useHttps);
    }

    /**
     * Stores "zip_setup_time_predict_switch" with the parseBoolean rule.
     */
    public final void setZipSetupTimePredictSwitch(String value) {
        boolean boolSwitch;
        try {
            boolSwitch = Boolean.parseBoolean(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            boolSwitch = false;
        }
        this.prefs.putBoolean("zip_setup_time_predict_switch", boolSwitch);
    }

    /**
     * Returns false for empty XML or when parsing stops on one of the caught exceptions, and true
     * otherwise. xml must not be null, since isEmpty runs before the try. Settings are written as
     * their tags are met, so a failure midway keeps every setting already applied while the two
     * collected lists below are not saved.
     */
    public final boolean parseConfig(Context context2, String xml) {
        if (xml.isEmpty()) {
            return false;
        }
        ArrayList<String> arrayList;
        StringBuilder forbidRequestCheckListString;
        try {
            // A new parser is made on each call, so no parser state carries over between configs.
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            // Moves to the root start tag without checking its name; the loop then sees every
            // element under it at any depth.
            parser.nextTag();
            // MustCanUseOldPkg and ForbidRequestCheckPkg values are gathered across the whole
            // document and stored only after the loop, so repeated tags add up instead of
            // overwriting each other.
            arrayList = new ArrayList<>();
            forbidRequestCheckListString = new StringBuilder();
            int event;
            do {
                // Text and end-tag events are skipped, and unknown tag names are ignored.
                event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("CheckUpdateTime".equals(tagName)) {
                        // nextText reads the element's text up to its end tag and throws
                        // XmlPullParserException if the element has child elements, which ends the
                        // whole parse with false.
                        String tagValue = parser.nextText();
                        if (tagValue != null) {
                            setCheckUpdateTime(context2, tagValue);
                        }
                    } else if ("JobSchedulerDeepsleepDelayTime".equals(tagName)) {
                        String tagValue2 = parser.nextText();
                        if (tagValue2 != null) {
                            // This value is parsed inline instead of through a setter, so
                            // non-numeric text throws NumberFormatException to the catch below and
                            // the whole parse returns false, where the setters would fall back to
                            // a default.
                            this.prefs.putLong("jobscheduler_deepsleep_delay_time", Long.parseLong(tagValue2));
                        }
                    } else if ("ZipCheckUpdateTime".equals(tagName)) {
                        String tagValue3 = parser.nextText();
                        if (tagValue3 != null) {
                            setZipCheckUpdateTime(tagValue3);
                        }
                    } else if ("ZipSetupTimePredictSwitch".equals(tagName)) {
                        String tagValue4 = parser.nextText();
                        if (tagValue4 != null) {
                            setZipSetupTimePredictSwitch(tagValue4);
                        }
                    } else if ("HotfixCheckUpdateTime".equals(tagName)) {
                        String tagValue5 = parser.nextText();
                        if (tagValue5 != null) {
                            setHotfixCheckUpdateTime(tagValue5);
                        }
                    } else if ("ScreenOffUpgradeInterval".equals(tagName)) {
                        String tagValue6 = parser.nextText();
                        if (tagValue6 != null) {
                            setScreenOffInterval(tagValue6);
                        }
                    } else if ("LowPowerThresh".equals(tagName)) {
                        String tagValue7 = parser.nextText();
                        if (tagValue7 != null) {
                            setLowPowerThresh(tagValue7);
                        }
                    } else if ("LaunchTimeThresh".equals(tagName)) {
                        String tagValue8 = parser.nextText();
                        if (tagValue8 != null) {
                            setLaunchTimeThresh(tagValue8);
                        }
                    } else if ("MustCanUseOldPkg".equals(tagName)) {
                        String tagValue9 = parser.nextText();
                        if (tagValue9 != null) {
                            // The text is kept as given, untrimmed, unlike the forbid list
                            // entries.
                            arrayList.add(tagValue9);
                        }
                    } else if ("FirstDayDownloadThresh".equals(tagName)) {
                        String tagValue10 = parser.nextText();
                        if (tagValue10 != null) {
                            setFirstDayDownloadThresh(tagValue10);
                        }
                    } else if ("AppDownloadUseHttps".equals(tagName)) {
                        String tagValue11 = parser.nextText();
                        if (tagValue11 != null) {
                            setAppDownloadUseHttps(tagValue11);
                        }
                    } else if ("ZipDownloadUseHttps".equals(tagName)) {
                        String tagValue12 = parser.nextText();
                        if (tagValue12 != null) {
                            setZipDownloadUseHttps(tagValue12);
                        }
                    } else if ("HotfixDownloadUseHttps".equals(tagName)) {
                        String tagValue13 = parser.nextText();
                        if (tagValue13 != null) {
                            setHotfixDownloadUseHttps(tagValue13);
                        }
                    } else if ("DataResDownloadUseHttps".equals(tagName)) {
                        String tagValue14 = parser.nextText();
                        if (tagValue14 != null) {
                            setDataResDownloadUseHttps(tagValue14);
                        }
                    } else if ("AppDownloadDelayTimeLimit".equals(tagName)) {
                        String tagValue15 = parser.nextText();
                        if (tagValue15 != null) {
                            setAppDownloadDelayTimeLimit(tagValue15);
                        }
                    } else if ("HotFixCheckEnable".equals(tagName)) {
                        String tagValue16 = parser.nextText();
                        if (tagValue16 != null) {
                            setHotFixCheckEnable(context2, tagValue16);
                        }
                    } else if ("ZipPatchEnable".equals(tagName)) {
                        String tagValue17 = parser.nextText();
                        if (tagValue17 != null) {
                            setZipPatchEnable(tagValue17);
                        }
                    } else if ("ForbidUninstallSwitch".equals(tagName)) {
                        String tagValue18 = parser.nextText();
                        if (tagValue18 != null) {
                            // Static call that writes through CommonUtil's forbid-uninstall config
                            // rather than prefs.
                            writeForbidUninstallSwitch(tagValue18);
                        }
                    } else if ("ForceInstallSwitch".equals(tagName)) {
                        String tagValue19 = parser.nextText();
                        if (tagValue19 != null) {
                            setForceInstallSwitch(tagValue19);
                        }
                    } else if ("RequestCheckInterval".equals(tagName)) {
                        String tagValue20 = parser.nextText();
                        if (tagValue20 != null) {
                            setRequestCheckInterval(tagValue20);
                        }
                    } else if ("ForbidRequestCheckPkg".equals(tagName)) {
                        String tagValue21 = parser.nextText();
                        if (tagValue21 != null) {
                            // Each entry is trimmed and prefixed with "&"; a closing "&" is added
                            // after the loop. Tags " a " and "b" end up as "&a&b&", with every
                            // entry between two "&" signs.
                            forbidRequestCheckListString.append("&");
                            forbidRequestCheckListString.append(tagValue21.trim());
                        }
                    } else if ("CheckUpdateTimesForJob".equals(tagName)) {
                        String tagValue22 = parser.nextText();
                        if (tagValue22 != null) {
                            // Stores "check_update_time_for_job", separate from the key
                            // CheckUpdateTime writes.
                            setCheckUpdateTimeForJob(tagValue22);
                        }
                    } else if ("DownloadReminderSwitch".equals(tagName)) {
                        String tagValue23 = parser.nextText();
                        if (tagValue23 != null) {
                            setDownloadReminderSwitch(tagValue23);
                        }
                    } else if ("CycleDownloadReminderSwitch".equals(tagName)) {
                        String tagValue24 = parser.nextText();
                        if (tagValue24 != null) {
                            setCycleDownloadReminderSwitch(tagValue24);
                        }
                    } else if ("CycleDownloadReminderInterval".equals(tagName)) {
                        String tagValue25 = parser.nextText();
                        if (tagValue25 != null) {
                            setCycleDownloadReminderInterval(tagValue25);
                        }
                    } else if ("DownloadReminderStrategy".equals(tagName)) {
                        String tagValue26 = parser.nextText();
                        if (tagValue26 != null) {
                            // This and DownloadReminderMaxCount both write
                            // download_reminder_max_count, so whichever tag comes later in the
                            // document decides the stored count.
                            setDownloadReminderStrategy(tagValue26);
                        }
                    } else if ("DownloadReminderMaxCount".equals(tagName)) {
                        String tagValue27 = parser.nextText();
                        if (tagValue27 != null) {
                            setDownloadReminderMaxCount(tagValue27);
                        }
                    } else if ("InstallReminderSwitch".equals(tagName)) {
                        String tagValue28 = parser.nextText();
                        if (tagValue28 != null) {
                            setInstallReminderSwitch(tagValue28);
                        }
                    } else if ("CycleInstallReminderSwitch".equals(tagName)) {
                        String tagValue29 = parser.nextText();
                        if (tagValue29 != null) {
                            setCycleInstallReminderSwitch(tagValue29);
                        }
                    } else if ("CycleInstallReminderInterval".equals(tagName)) {
                        String tagValue30 = parser.nextText();
                        if (tagValue30 != null) {
                            setCycleInstallReminderInterval(tagValue30);
                        }
                    } else if ("InstallReminderStrategy".equals(tagName)) {
                        String tagValue31 = parser.nextText();
                        if (tagValue31 != null) {
                            // Like the download strategy, this shares install_reminder_max_count
                            // with InstallReminderMaxCount, and the later tag wins.
                            setInstallReminderStrategy(tagValue31);
                        }
                    } else if ("InstallReminderMaxCount".equals(tagName)) {
                        String tagValue32 = parser.nextText();
                        if (tagValue32 != null) {
                            setInstallReminderMaxCount(tagValue32);
                        }
                    } else if ("OpexInstallCheck".equals(tagName)) {
                        String tagValue33 = parser.nextText();
                        if (tagValue33 != null) {
                            setOpexInstallCheck(tagValue33);
                        }
                    } else if ("OpexPatchCheck".equals(tagName)) {
                        String tagValue34 = parser.nextText();
                        if (tagValue34 != null) {
                            setOpexPatchCheck(tagValue34);
                        }
                    } else if ("OpexInstallInDay".equals(tagName)) {
                        String tagValue35 = parser.nextText();
                        if (tagValue35 != null) {
                            setOpexInstallInDay(tagValue35);
                        }
                    } else if ("ApkFollowUserMaxPriority".equals(tagName)) {
                        String tagValue36 = parser.nextText();
                        if (tagValue36 != null) {
                            setApkFollowUserMaxPriority(tagValue36);
                        }
                    } else if ("SystemNightSleep".equals(tagName)) {
                        String tagValue37 = parser.nextText();
                        if (tagValue37 != null) {
                            setSystemNightSwitch(tagValue37);
                        }
                    }
                }
            } while (event != XmlPullParser.END_DOCUMENT);
        } catch (NullPointerException | NumberFormatException | XmlPullParserException | IOException
                | IndexOutOfBoundsException e) {
            Logger.logWarnC("ConfigReceiver", "failed parsing " + e);
            return false;
        }
        // Failures while storing the collected lists are only logged; the config still counts as parsed.
        try {
            // Nothing is saved for an empty list, so a config without MustCanUseOldPkg tags leaves
            // the earlier saved list as it was.
            if (!arrayList.isEmpty()) {
                SauFileUtil.getInstance().saveList("must_can_use_old_list.xml", arrayList);
            }
            // Likewise, with no ForbidRequestCheckPkg tags the previously stored string is kept.
            if (forbidRequestCheckListString.length() != 0) {
                setForbidRequestCheckList(forbidRequestCheckListString.append("&").toString());
            }
        } catch (NullPointerException | NumberFormatException | IndexOutOfBoundsException e) {
            // Failures while saving the lists are only logged, and the method still returns true.
            Logger.logWarnC("ConfigReceiver", "failed parsing " + e);
        }
        return true;
    }

    /**
     * Unparseable text falls back to 8.
     */
    public final void setAppDownloadDelayTimeLimit(String value) {
        int thresh;
        try {
            thresh = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            thresh = 8;
        }
        this.prefs.putInt(thresh, "limit_app_download_delay_time");
    }

    /**
     * Stores "apk_follow_user_max_priority" with the parseBoolean rule.
     */
    public final void setApkFollowUserMaxPriority(String value) {
        boolean boolSwitch;
        try {
            boolSwitch = Boolean.parseBoolean(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            boolSwitch = false;
        }
        this.prefs.putBoolean("apk_follow_user_max_priority", boolSwitch);
    }

    /**
     * Same 1-means-true rule and fallback of 1 as setZipDownloadUseHttps, under the app download
     * key.
     */
    public final void setAppDownloadUseHttps(String value) {
        boolean useHttps;
        int useHttpsInt;
        try {
            useHttpsInt = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            useHttpsInt = 1;
        }
        ConfigReader configReader = this.prefs;
        if (useHttpsInt == 1) {
            useHttps = true;
        } else {
            useHttps = false;
        }
        configReader.putBoolean("app_download_use_https", useHttps);
    }

    /**
     * -1 is the skip marker, as in setZipCheckUpdateTime. Only when a value is stored is the
     * update job rescheduled, with the Context passed in rather than the stored field.
     */
    public final void setCheckUpdateTime(Context context2, String value) {
        int checkUpdateTime;
        try {
            checkUpdateTime = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            checkUpdateTime = -1;
        }
        if (checkUpdateTime != -1) {
            this.prefs.putInt(checkUpdateTime, "check_update_time");
            UpdateJobScheduler.scheduleUpdateJob(context2);
        }
    }

    /**
     * Unparseable text falls back to 3. There is no skip marker here, so any parsed int, -1
     * included, is stored.
     */
    public final void setCheckUpdateTimeForJob(String value) {
        int checkUpdateTime;
        try {
            checkUpdateTime = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            checkUpdateTime = 3;
        }
        this.prefs.putInt(checkUpdateTime, "check_update_time_for_job");
    }

    /**
     * Unparseable text falls back to 1; zero and negative numbers are stored as given.
     */
    public final void setCycleDownloadReminderInterval(String value) {
        int reminderInterval;
        try {
            reminderInterval = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            reminderInterval = 1;
        }
        this.prefs.putInt(reminderInterval, "cycle_download_reminder_interval");
    }

    /**
     * Only the exact lowercase "true" enables, so "TRUE" stores false, which is stricter than the
     * parseBoolean setters.
     */
    public final void setCycleDownloadReminderSwitch(String value) {
        this.prefs.putBoolean("cycle_download_reminder_switch", !TextUtils.isEmpty(value) && value.equals("true"));
    }

    /**
     * Unparseable text falls back to 1, matching the download reminder interval.
     */
    public final void setCycleInstallReminderInterval(String value) {
        int reminderInterval;
        try {
            reminderInterval = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            reminderInterval = 1;
        }
        this.prefs.putInt(reminderInterval, "cycle_install_reminder_interval");
    }

    /**
     * Exact lowercase "true" only, as in setCycleDownloadReminderSwitch.
     */
    public final void setCycleInstallReminderSwitch(String value) {
        this.prefs.putBoolean("cycle_install_reminder_switch", !TextUtils.isEmpty(value) && value.equals("true"));
    }

    /**
     * Same 1-means-true rule and fallback of 1, under the data resource key.
     */
    public final void setDataResDownloadUseHttps(String value) {
        boolean useHttps;
        int useHttpsInt;
        try {
            useHttpsInt = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            useHttpsInt = 1;
        }
        ConfigReader configReader = this.prefs;
        if (useHttpsInt == 1) {
            useHttps = true;
        } else {
            useHttps = false;
        }
        configReader.putBoolean("datares_download_use_https", useHttps);
    }

    /**
     * Unparseable text falls back to 3. setDownloadReminderStrategy also writes this key, so the
     * two can overwrite each other.
     */
    public final void setDownloadReminderMaxCount(String value) {
        int count;
        try {
            count = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            count = 3;
        }
        this.prefs.putInt(count, "download_reminder_max_count");
    }

    /**
     * Expects a comma list of positive ints and stores it with its entry count as the max count:
     * "2,4,8" stores "2,4,8" and 3. A zero or negative entry, as in "2,0,8", logs and returns with
     * nothing stored. Text with no comma becomes "1,1,1" and 3, and a non-numeric entry takes the
     * same default.
     */
    public final void setDownloadReminderStrategy(String strategy) {
        int maxCount;
        String[] strategyArray;
        String resp = strategy;
        try {
            if (resp.contains(",")) {
                // String.split drops trailing empty pieces, so "2,4," passes with count 2 and is
                // stored as written. A leading comma or a space, as in ",2" or "2, 4", gives a
                // piece that parseInt rejects, leading to the default.
                strategyArray = resp.split(",");
                for (String i : strategyArray) {
                    if (Integer.parseInt(i) <= 0) {
                        Logger.logWarnC("ConfigReceiver", "reminder strategy is illegal ");
                        return;
                    }
                }
                maxCount = strategyArray.length;
            } else {
                resp = "1,1,1";
                maxCount = 3;
            }
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            resp = "1,1,1";
            maxCount = 3;
        }
        this.prefs.putString("download_reminder_strategy", resp);
        this.prefs.putInt(maxCount, "download_reminder_max_count");
    }

    /**
     * Empty or null text stores true; otherwise the parseBoolean rule applies, so "yes" stores
     * false.
     */
    public final void setDownloadReminderSwitch(String value) {
        boolean isDownloadReminder;
        if (!TextUtils.isEmpty(value)) {
            isDownloadReminder = Boolean.parseBoolean(value);
        } else {
            isDownloadReminder = true;
        }
        Logger.logC("ConfigReceiver", "download reminder change to:" + isDownloadReminder);
        this.prefs.putBoolean("download_reminder_switch", isDownloadReminder);
    }

    /**
     * Unparseable text falls back to 102400.
     */
    public final void setFirstDayDownloadThresh(String value) {
        long thresh;
        try {
            thresh = Long.parseLong(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            thresh = 102400;
        }
        this.prefs.putLong("thresh_firstday_mobile", thresh);
    }

    /**
     * The value is stored as given; parseConfig passes the "&"-delimited form built from
     * ForbidRequestCheckPkg tags.
     */
    public final void setForbidRequestCheckList(String value) {
        Logger.logC("ConfigReceiver", "update forbid request check listString to " + value);
        this.prefs.putString("forbid_request_check_list", value);
    }

    /**
     * Only the number 1 turns force install on. Unparseable text keeps the initial 0 and stores
     * false, the opposite of the HTTPS setters, whose fallback is 1.
     */
    public final void setForceInstallSwitch(String value) {
        boolean forceInstallSwitch;
        Logger.logC("ConfigReceiver", "update force install switch to ".concat(value));
        int forceInstallSwitchInt = 0;
        try {
            forceInstallSwitchInt = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
        }
        ConfigReader configReader = this.prefs;
        if (forceInstallSwitchInt == 1) {
            forceInstallSwitch = true;
        } else {
            forceInstallSwitch = false;
        }
        configReader.putBoolean("force_install_switch", forceInstallSwitch);
    }

    /**
     * Only the exact lowercase "false" disables. The state goes both to the secure setting
     * disable_hotfix (1 for off, 0 for on) and to prefs. Writing Settings.Secure needs the
     * WRITE_SECURE_SETTINGS permission.
     */
    public final void setHotFixCheckEnable(Context context2, String value) {
        if (TextUtils.isEmpty(value) || !value.equals("false")) {
            Logger.logWarnC("ConfigReceiver", "enable hotfix function!");
            Settings.Secure.putInt(context2.getContentResolver(), "disable_hotfix", 0);
            this.prefs.putBoolean("hotfix_check_enable", true);
            return;
        }
        Logger.logWarnC("ConfigReceiver", "disable hotfix function!");
        Settings.Secure.putInt(context2.getContentResolver(), "disable_hotfix", 1);
        this.prefs.putBoolean("hotfix_check_enable", false);
    }

    /**
     * -1 is the skip marker: unparseable text or "-1" keeps the stored hotfix check time.
     */
    public final void setHotfixCheckUpdateTime(String value) {
        int checkUpdateTime;
        try {
            checkUpdateTime = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            checkUpdateTime = -1;
        }
        if (checkUpdateTime != -1) {
            this.prefs.putInt(checkUpdateTime, "hotfix_check_update_time");
        }
    }

    /**
     * Same 1-means-true rule and fallback of 1, under the hotfix download key.
     */
    public final void setHotfixDownloadUseHttps(String value) {
        boolean useHttps;
        int useHttpsInt;
        try {
            useHttpsInt = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            useHttpsInt = 1;
        }
        ConfigReader configReader = this.prefs;
        if (useHttpsInt == 1) {
            useHttps = true;
        } else {
            useHttps = false;
        }
        configReader.putBoolean("hotfix_download_use_https", useHttps);
    }

    /**
     * Unparseable text falls back to 5, the same count as the default install strategy.
     */
    public final void setInstallReminderMaxCount(String value) {
        int count;
        try {
            count = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            count = 5;
        }
        this.prefs.putInt(count, "install_reminder_max_count");
    }

    /**
     * Same validation as setDownloadReminderStrategy, with a default of "3,3,3,3,3" and count 5.
     * For example "1,2" stores "1,2" and 2, and "4" (no comma) stores the default.
     */
    public final void setInstallReminderStrategy(String strategy) {
        int maxCount;
        String[] strategyArray;
        String resp = strategy;
        try {
            if (resp.contains(",")) {
                strategyArray = resp.split(",");
                for (String i : strategyArray) {
                    if (Integer.parseInt(i) <= 0) {
                        Logger.logWarnC("ConfigReceiver", "reminder strategy is illegal ");
                        return;
                    }
                }
                maxCount = strategyArray.length;
            } else {
                resp = "3,3,3,3,3";
                maxCount = 5;
            }
        } catch (NumberFormatException e) {
            org.apache.commons.compress.harmony.pack200.LogUtils.logParseFailure("failed parsing value ", e, "ConfigReceiver");
            resp = "3,3,3,3,3";
            maxCount = 5;
        }
        this.prefs.putString("install_reminder_strategy", resp);
        this.prefs.putInt(maxCount, "install_reminder_max_count");
    }

    /**
     * Empty or null text stores true; otherwise parseBoolean decides.
     */
    public final void setInstallReminderSwitch(String value) {
        boolean isInstallReminder;
        if (!TextUtils.isEmpty(value)) {
            isInstallReminder = Boolean.parseBoolean(value);
        } else {
            isInstallReminder = true;
        }
        Logger.logC("ConfigReceiver", "install reminder change to:" + isInstallReminder);
        this.prefs.putBoolean("install_reminder_switch", isInstallReminder);
    }
}
