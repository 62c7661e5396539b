/*
 * Holds optional lists of allowed or excluded values and checks them against the running device.
 * verify compares product name, nv id, OTA prefix, OTA version, brand, Android release and a ROM
 * version property in that order, and throws on the first mismatch with a message naming the
 * failed check.
 */
package app.opex;

import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.opex.common.CommonUtil;

import java.util.Arrays;

public final class OpexConfig {
    public String businessCode;
    public int versionCode;
    public int versionType;
    public String[] productLimits;
    public int productLimitsDirection;
    public String[] nvNumLimits;
    public int nvNumLimitsDirection;
    public String[] otaPrefixLimits;
    public int otaPrefixLimitsDirection;
    public String[] otaVersionLimits;
    public int otaVersionLimitsDirection;
    public String[] brandLimits;
    public String[] androidVersionLimits;
    public String[] osVersionLimits;

    /**
     * Null or empty limits match anything. Otherwise an empty local value never matches, and z
     * picks the mode: true means the value must be listed, false means it must not. Example:
     * limits [A,B] and value A give true with z true and false with z false; value C gives the
     * reverse.
     */
    public static boolean matchSth(String str, String[] strArr, boolean z) {
        if (strArr != null && strArr.length != 0) {
            if (TextUtils.isEmpty(str)) {
                return false;
            }
            return Arrays.asList(strArr).contains(str) == z;
        }
        return true;
    }

    public static void verify(OpexConfig opexCfg) throws Exception {
        //product
        String sth = CommonUtil.getProductName();
        // A direction of 0 makes the list an allow-list; any other value makes it a deny-list.
        if (!matchSth(sth, opexCfg.productLimits, opexCfg.productLimitsDirection == 0)) {
            throw new Exception("product not match. local=" + sth + ", limit=" + Arrays.toString(opexCfg.productLimits));
        }
        //nv
        if (!matchSth(CommonUtil.getNvId(), opexCfg.nvNumLimits, opexCfg.nvNumLimitsDirection == 0)) {
            throw new Exception("nv not match. limit=" + Arrays.toString(opexCfg.nvNumLimits));
        }
        //ota
        String otaVersionPrefix = CommonUtil.getOtaVersionPrefix();
        if (!matchSth(otaVersionPrefix, opexCfg.otaPrefixLimits, opexCfg.otaPrefixLimitsDirection == 0)) {
            throw new Exception("ota prefix not match. local=" + otaVersionPrefix + ", limit=" + Arrays.toString(opexCfg.otaPrefixLimits));
        }
        String otaVersionNoTest = CommonUtil.getOtaVersionWithoutTest();
        if (!matchSth(otaVersionNoTest, opexCfg.otaVersionLimits, opexCfg.otaVersionLimitsDirection == 0)) {
            throw new Exception("ota ver not match. local=" + otaVersionNoTest + ", limit=" + Arrays.toString(opexCfg.otaVersionLimits));
        }
        //brand
        if (!matchSth(CommonUtil.getBrand(), opexCfg.brandLimits, true)) {
            throw new Exception("brand not match. limit=" + Arrays.toString(opexCfg.brandLimits));
        }
        //androidVersion
        String androidVersion = Build.VERSION.RELEASE;
        if (!matchSth(androidVersion, opexCfg.androidVersionLimits, true)) {
            throw new Exception("android version not match. local=" + androidVersion + ", limit=" + Arrays.toString(opexCfg.androidVersionLimits));
        }
        //osVersion
        String osVersion = SystemProperties.get("ro.build.version.oplusrom");
        if (!matchSth(osVersion, opexCfg.osVersionLimits, true)) {
            throw new Exception("os version not match. local=" + osVersion + ", limit=" + Arrays.toString(opexCfg.osVersionLimits));
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "OpexCfg{businessCode='" + businessCode + "', versionCode=" + versionCode + ", versionType=" + versionType + ", productLimits=" +
                Arrays.toString(productLimits) + ", productLimitsDirection=" + productLimitsDirection + ", nvNumLimits=" +
                Arrays.toString(nvNumLimits) + ", nvNumLimitsDirection=" + nvNumLimitsDirection + ", otaPrefixLimits=" +
                Arrays.toString(otaPrefixLimits) + ", otaPrefixLimitsDirection=" + otaPrefixLimitsDirection + ", otaVersionLimits=" +
                Arrays.toString(otaVersionLimits) + ", otaVersionLimitsDirection=" + otaVersionLimitsDirection + ", brandLimits=" +
                Arrays.toString(brandLimits) + ", androidVersionLimits=" + Arrays.toString(androidVersionLimits) + ", osVersionLimits=" +
                Arrays.toString(osVersionLimits) + '}';
    }
}
