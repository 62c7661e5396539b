/*
 * Holds the constants shared by the shelf service: method names that key both the observer map and
 * the dispatch in SauShelfService, call result codes sent to observers, install result codes with
 * their string labels, filter bit flags, bundle keys and SOTA type names. RESULT_MAP is filled
 * once in the static initializer and turns an install result code into its label. A
 * ShelfMethodName value with no case in SauShelfService's call switch is answered with
 * UNDEFINED_METHOD, so a new method needs cases there, in feedbackExeResult and in the handler.
 */
package com.oplus.ota.shelf;

import java.util.HashMap;

public class ShelfConstants {
    public static final String HAS_SOTA_APEX = "has_sota_apex";
    /**
     * The APEX prefix ends in '_' and the APP prefix ends in '-'; any code that builds or matches
     * these strings has to use the exact separator.
     */
    public static final String SOTA_APEX_FLAG = "sota_apex_";
    public static final String SOTA_APP_FLAG = "sota_app-";
    // SOTA状态：none-非SOTA升级状态,start-SOTA升级即将开始,active-SOTA升级中,done-SOTA升级刚结束
    public static final String SOTA_STATE = "persist.sys.sota.state";
    public static final String STATE_ACTIVE = "active";
    public static final String STATE_DONE = "done";
    public static final String STATE_NONE = "none";
    public static final String STATE_START = "start";
    public static final long SLEEP_TIME = 10L;
    /**
     * Looking up a code that was never put, such as a CALL_RESULT or filter value, returns null.
     * Keys 0 and 1 are written as literals that equal INSTALL_RESULT.SUCCESS and
     * INSTALL_SUCCEEDED, giving "success" and "install_succeeded".
     */
    public static HashMap<Integer, String> RESULT_MAP;

    static {
        // Adds one entry for each of the 17 INSTALL_RESULT codes, so a new code needs its own put
        // here or its lookup yields null.
        HashMap<Integer, String> hashMap = new HashMap<>();
        RESULT_MAP = hashMap;
        hashMap.put(0, INSTALL_RESULT_STRING.SUCCESS);
        RESULT_MAP.put(1, INSTALL_RESULT_STRING.INSTALL_SUCCEEDED);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.DEFAULT_STATE), INSTALL_RESULT_STRING.DEFAULT_STATE);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.PKG_NAME_IS_NULL), INSTALL_RESULT_STRING.PKG_NAME_IS_NULL);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.URI_NOT_EXIST), INSTALL_RESULT_STRING.URI_NOT_EXIST);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.READ_ERROR), INSTALL_RESULT_STRING.READ_ERROR);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.SIZE0), INSTALL_RESULT_STRING.SIZE0);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.FILE_NOT_FOUND), INSTALL_RESULT_STRING.FILE_NOT_FOUND);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.INSTALL_FAIL_TIMEOUT), INSTALL_RESULT_STRING.INSTALL_FAIL_TIMEOUT);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.FIRST_INSTALL), INSTALL_RESULT_STRING.FIRST_INSTALL);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.FORBIDDEN), INSTALL_RESULT_STRING.FORBIDDEN);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.HAVE_UNINSTALL), INSTALL_RESULT_STRING.HAVE_UNINSTALL);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.HAVE_REJECT), INSTALL_RESULT_STRING.HAVE_REJECT);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.HAVE_INSTALL_FAILED), INSTALL_RESULT_STRING.HAVE_INSTALL_FAILED);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.LOW_VERSION), INSTALL_RESULT_STRING.LOW_VERSION);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.SESSION_ERROR), INSTALL_RESULT_STRING.SESSION_ERROR);
        RESULT_MAP.put(Integer.valueOf(INSTALL_RESULT.OTHER_ERROR), INSTALL_RESULT_STRING.OTHER_ERROR);
    }

    /**
     * 该类用于返回调用结果
     */
    public static class CALL_RESULT {
        /**
         * Every value except PROCESS (2) ends a call in feedbackExeResult and removes its
         * observer. SUCCESS (1) shares its number with INSTALL_RESULT.INSTALL_SUCCEEDED but
         * belongs to the other family, so a code has to be read against the family it came from.
         */
        public static final int FAIL_ILLEGAL_PKG = -100;
        public static final int BUNDLE_IS_NULL = -102;
        /**
         * -1003 falls in the INSTALL_RESULT number range but is not an install code, so RESULT_MAP
         * has no label for it.
         */
        public static final int PARAMS_NULL = -1003;
        // 成功
        public static final int SUCCESS = 1;
        // 处理中
        public static final int PROCESS = 2;
        // 接口调用的方法未定义
        public static final int UNDEFINED_METHOD = -101;

    }

    /**
     * 失败分为以下几类
     * 默认状态：default_state
     * 包名未正常解析：pkg_is_null
     * 地址不存在：uri_not_exist
     * apk无法读取：read_error
     * apk size为0：size0
     * apk的文件不存在：file_not_found
     * apk的安装或安装包名读取超时：install_fail_timeout
     * 跳过首次安装：first_install
     * 应用在被禁止清单中:forbidden
     * 之前被卸载过：have_uninstall
     * 之前被拒绝过：have_reject
     * 之前安装失败过：have_install_failed
     * 版本过低：low_version
     * session错误（session丢失或者与callback不匹配）：session_error
     * 其他失败：other_error
     * 安装成功为：install_succeeded
     */
    public static class INSTALL_RESULT {
        // 成功
        public static final int SUCCESS = 0;
        // 默认状态
        public static final int DEFAULT_STATE = -1000;
        // pkg包名解析异常
        public static final int PKG_NAME_IS_NULL = -1002;
        // 地址不存在
        public static final int URI_NOT_EXIST = -1001;
        // 无法读取
        public static final int READ_ERROR = -1004;
        // 文件为空
        public static final int SIZE0 = -1005;
        // 文件不存在
        public static final int FILE_NOT_FOUND = -1006;
        // 安装超时
        public static final int INSTALL_FAIL_TIMEOUT = -1007;
        // 首次安装，跳过
        public static final int FIRST_INSTALL = -1008;
        // 应用在被禁止清单中
        public static final int FORBIDDEN = -1009;
        // 卸载过应用
        public static final int HAVE_UNINSTALL = -1010;
        // 拒绝过应用
        public static final int HAVE_REJECT = -1011;
        // 安装失败应用
        public static final int HAVE_INSTALL_FAILED = -1012;
        // 应用版本低
        public static final int LOW_VERSION = -1013;
        // session错误
        public static final int SESSION_ERROR = -1014;
        // 其他错误
        public static final int OTHER_ERROR = -1015;
        // 安装成功
        public static final int INSTALL_SUCCEEDED = 1;
    }

    /**
     * Labels stored as RESULT_MAP values; changing one changes what RESULT_MAP returns for that
     * code.
     */
    public static class INSTALL_RESULT_STRING {
        public static final String DEFAULT_STATE = "default_state";
        public static final String PKG_NAME_IS_NULL = "pkg_is_null";
        public static final String URI_NOT_EXIST = "uri_not_exist";
        public static final String READ_ERROR = "read_error";
        public static final String SIZE0 = "size0";
        public static final String FILE_NOT_FOUND = "file_not_found";
        public static final String INSTALL_FAIL_TIMEOUT = "install_fail_timeout";
        public static final String FIRST_INSTALL = "first_install";
        public static final String FORBIDDEN = "forbidden";
        public static final String HAVE_UNINSTALL = "have_uninstall";
        public static final String HAVE_REJECT = "have_reject";
        public static final String HAVE_INSTALL_FAILED = "have_install_failed";
        public static final String LOW_VERSION = "low_version";
        public static final String SESSION_ERROR = "session_error";
        public static final String OTHER_ERROR = "other_error";
        public static final String SUCCESS = "success";
        public static final String INSTALL_SUCCEEDED = "install_succeeded";
    }

    public static class InstallType {
        public static final String SCAN = "scan";
        public static final String SESSION = "session";
    }

    /**
     * apk/apex/ota shelf的键对象
     */
    public static class PARAMS_KEY {
        public static final String PKG_LIST = "pkgList";
        public static final String APP_LIST_KEY = "appList";
        public static final String APEX_LIST_KEY = "apexList";
        public static final String INSTALL_GROUP = "installGroup";
    }

    /**
     * onStartCommand compares EXTRA_SOTA_TYPE only with APEX; APK, an unknown value or a missing
     * extra all take the APK path.
     */
    public static class SOTAType {
        public static final String APK = "apk";
        public static final String APEX = "apex";
    }

    /**
     * Filter outcomes are single bits that can be combined with OR, and UNKNOWN means no bit is
     * set. E.g. a passing app with a low version gives PASS | LOW_VERSION = 1 | 64 = 65, and
     * (value & FORBIDDEN) != 0 tests the forbidden bit. The eight flags fit in the low byte.
     */
    public static class ShelfAppFilterConstants {
        //未知原因
        public static final int UNKNOWN = 0;
        //第一号位，是否允许被处理，是为1，否为0
        public static final int PASS = 1;
        //第二号位，是首次安装，是为1，否为0
        public static final int FIRST_INSTALL = 1 << 1;
        //第三号位，应用被禁止，是为1，否为0
        public static final int FORBIDDEN = 1 << 2;
        //第四号位，应用被卸载过，是为1，否为0
        public static final int HAVE_UNINSTALL = 1 << 3;
        //第五号位，应用安装被拒绝过，是为1，否为0
        public static final int HAVE_REJECT = 1 << 4;
        //第六号位，应用安装失败过，则为1，否则为0
        public static final int HAVE_INSTALL_FAILED = 1 << 5;
        //第七号位，低版本，是为1，否为0
        public static final int LOW_VERSION = 1 << 6;
        //第八号位，其他异常，是为1，否为0
        public static final int OTHER_ERROR = 1 << 7;
    }

    /**
     * 该类用于为业务侧提供shelf server端接口命名的常量
     * 包括获取过滤列表、安装指定列表、打断指定列表
     */
    public static class ShelfMethodName {
        // 过滤各个应用卸载、禁用、黑名单、版本等逻辑是否符合
        public static final String FILTER_APP_LIST = "filterAppList";
        // 安装APK列表，可以是单个app
        public static final String INSTALL_STAGE_APP_LIST = "installStageAppList";
        // 中断指定APK的安装动作
        public static final String ABANDON_STAGE_APP = "abandonStageApp";
        // 安装APEX列表
        public static final String INSTALL_STAGE_APEX_LIST = "installStageApexList";
        // 中断指定APEX的安装动作
        public static final String ABANDON_STAGE_APEX = "abandonStageApex";
    }

}
