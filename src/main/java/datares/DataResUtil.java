/*
 * Parses XML manifests into FileInfo, LocalConfig and SetParam objects, hashes files on disk, and
 * compares an expected listing with a real one by path and MD5. File helpers create directories,
 * apply bsdiff patches, and unzip archives while skipping entries that would land outside the
 * target. A recursive helper sets owner, group and mode on a tree. Two SharedPreferences files
 * hold per-business flags, one for push-cleared and one for patch-failed state. The parsers share
 * one pattern: read the whole file or stream, walk pull-parser events until END_DOCUMENT, and on a
 * parse error log it and return whatever was built so far.
 */
package datares;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Xml;

import com.valberen.sau.datares.DataResService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.crypto.util.SauUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.opex.common.CommonUtil;
import app.opex.common.SauFileUtil;
import app.opex.common.Logger;

/**
 * Util
 */
public abstract class DataResUtil {
    private static final String TAG = "DataResUtil";

    public static final int STATE_NONE = 0;

    static {
        // selinux context list, the result is not kept
        Arrays.asList("u:object_r:hal_camera_default_exec:s0");
    }

    /**
     * FLAG_FILE, FLAG_UPDATE and FLAG_DELETE are the type codes getResFileInfoList writes into
     * FileInfo.type; -1 marks an unrecognised type.
     */
    public static final int FLAG_FILE = 0;

    public static final int FLAG_UPDATE = 1;
    public static final int FLAG_DELETE = 2;

    /**
     * Group given, together with owner system, to every file and directory that
     * setPermissionsRecursive touches.
     */
    public static final String PERM_GROUP = "vendor_saures";

    /**
     * 父目录不存在时先创建父目录，返回该路径的文件
     *
     * @param path
     */
    public static File getFileWithParentDirs(String path) {
        // When the parent already exists the file is returned as is; otherwise the whole parent
        // chain is created. A failed mkdirs is only logged, so the caller still gets a File and
        // only finds out when it opens it. The path needs a parent component, because
        // getParentFile is dereferenced.
        File user = new File(path);
        if (user.getParentFile().exists()) return user;
        if (!user.getParentFile().mkdirs()) {
            Logger.logWarnC(TAG , user.getParentFile().getName() + " mkdirs failed!");
        }
        // Same path in absolute form; a relative input such as "a/b.txt" is resolved against the
        // process working directory.
        return new File(user.getAbsolutePath());
    }

    /**
     * 对文件信息列表按路径进行比对
     * 1.第一个参数应该是期望的列表，即预先所知的
     */
    public static boolean compareFileInfoList(ArrayList<FileInfo> expectList, ArrayList<FileInfo> realList) {
        // A null or empty expected list, or an empty real list, counts as a mismatch, so two empty
        // lists never compare equal. Equal sizes are required before the path-by-path check.
        if (expectList == null || expectList.isEmpty() || realList.isEmpty()) return false;
        if (expectList.size() != realList.size()) return false;
        for (FileInfo expectInfo : expectList) {
            Logger.logInfoD(TAG, "expect info : " + expectInfo.path + "     " + expectInfo.md5);
        }
        for (FileInfo realInfo : realList) {
            Logger.logInfoD(TAG, "real   info : " + realInfo.path + "     " + realInfo.md5);
        }
        // Each expected entry must appear in the real list under exactly the same path string,
        // with an MD5 equal ignoring case; e.g. expected /r/a.bin with AB12 matches a real
        // /r/a.bin with ab12. The first wrong hash or missing path returns false.
        for (FileInfo expectInfo : expectList) {
            Logger.logInfoD(TAG, "compareFileInfoList checking expectInfo "+expectInfo.path);
            boolean findPath = false;
            for (FileInfo realInfo : realList) {
                // Every real entry with that path is checked, so a duplicate path carrying a
                // different hash also fails.
                if (realInfo.path.equals(expectInfo.path)) {
                    if (!realInfo.md5.equalsIgnoreCase(expectInfo.md5)) {
                        Logger.logErrorC(TAG ,
                                expectInfo.path + " expect " + expectInfo.md5 + " but found " + realInfo.md5);
                        return false;
                    } else {
                        findPath = true;
                    }
                }
            }
            if (!findPath) {
                Logger.logErrorC(TAG , "can't find " + expectInfo.path + " in resource dir");
                return false;
            }
        }
        return true;
    }

    /**
     * Pass-through to CommonUtil, which clears the contents of path; what the boolean changes is
     * decided there.
     */
    public static void applyPathFlag(String path, boolean so) {
        CommonUtil.deleteDirContents(path, so);
    }

    public static void patchApk(String outPath, String patchPath, String newPath) {
        // Any null argument makes this a silent no-op.
        if (outPath == null || patchPath == null || newPath == null) {
            return;
        }
        try {
            // Argument order differs from this method's own: patch path and new path first, output
            // path last. An IOException is only logged, so nothing is reported back to the caller.
            SauUtils.applyBsdiffPatch(patchPath, newPath, outPath);
        } catch (IOException e) {
            Logger.logErrorC(TAG, "patch apk error");
        }
    }

    public static boolean ensureDirExist(String path) {
        // A null or empty path returns false without touching the disk. The result is the final
        // existence check, so a path that already exists, even as a regular file, gives true.
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            Logger.logInfoDebugC(TAG , "ensureDirExist " + path + " " + result);
        }
        return file.exists();
    }

    public static boolean ensureFileExist(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        // Missing parents are created first so createNewFile has a directory to write into; a
        // failure there is printed and shows up only in the returned existence check.
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                boolean result = parentFile.mkdirs();
                Logger.logInfoDebugC(TAG, "ensureFileExist " + path + " " + result);
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
               e.printStackTrace();
            }
        }

        return file.exists();
    }

    public static boolean isFileInfoValid(ConfigInfo info) {
        // A config needs both a business code and an expected path; a null info is rejected first.
        return info != null && !TextUtils.isEmpty(info.businessCode) && !TextUtils.isEmpty(info.expectPath);
    }

    public static boolean isLocalConfigValid(LocalConfig localConfig) {
        // The argument must be non-null; in getAllLocalConfigs it comes from parseLocalConfig,
        // which always returns an object whose filePath is set only when the config file existed.
        return !TextUtils.isEmpty(localConfig.businessCode) && !TextUtils.isEmpty(localConfig.filePath);
    }

    public static String substringAfterUnderscore(String s) {
        // Returns null for an empty string or one without an underscore; otherwise the text after
        // the first underscore, e.g. "abc_def_1" gives "def_1" and "abc_" gives the empty string.
        String result = null;
        if (!TextUtils.isEmpty(s) && s.contains("_")) {
            result = "";
            try {
                result = s.substring(s.indexOf("_") + 1, s.length());
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 根据xml中的fileList获取期望的资源文件信息
     *
     * @param resXmlPath xml文件路径
     * @param baseDir    文件路径前缀目录
     */
    public static ArrayList<FileInfo> getExpectFileInfoList(String resXmlPath, String baseDir) {
        // A missing or empty XML file returns null, which callers have to tell apart from an empty
        // list produced by a fileList with no file entries.
        File resListFile = new File(resXmlPath);
        if (!resListFile.exists()) {
            return null;
        }
        String xml = SauFileUtil.getInstance().readFileText(resXmlPath);
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        FileInfo fileInfo = null;
        boolean isFileList = false;
        ArrayList<FileInfo> fileInfoList = null;
        try {
            XmlPullParserFactory factory =
                    XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            // read root tag
            parser.nextTag();
            do {
                int type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Only content inside fileList is collected: isFileList gates creating entries
                    // and reading md5 and path, so such elements outside it create or fill
                    // nothing.
                    if (name.equals("fileList")) {
                        fileInfoList = new ArrayList<>();
                        Logger.logWarnC(TAG, "getExpectFileInfoListFromXml start");
                        isFileList = true;
                    } else if (name.equals("file")) {
                        if (isFileList) {
                            fileInfo = new FileInfo();
                        }
                    } else if (name.equals("md5")) {
                        if (isFileList) {
                            if (fileInfo != null) {
                                fileInfo.md5 = parser.nextText();
                            }
                        }
                    } else if (name.equals("path")) {
                        if (isFileList) {
                            if (fileInfo != null) {
                                String pathWithoutBaseDir = parser.nextText();
                                // The relative path from the XML is joined to baseDir, e.g.
                                // baseDir /r and a.bin give /r/a.bin, so with the same absolute
                                // baseDir it can be matched against the absolute paths from
                                // listFileInfoRecursive.
                                fileInfo.path = baseDir + File.separator + pathWithoutBaseDir;
                                Logger.logInfoD(TAG, "getExpectFileInfoListFromXml path=" + fileInfo.path);
                            }
                        }
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    // An entry is added on its closing tag, after its md5 and path children have
                    // been read; a missing child leaves that field null.
                    if (name.equals("file")) {
                        if (fileInfo != null && fileInfoList != null) {
                            fileInfoList.add(fileInfo);
                        }
                    } else if (name.equals("fileList")) {
                        isFileList = false;
                    }
                }
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } while (true);
        } catch (NullPointerException e) {
            // Every parse failure is only logged; the list built up to that point, possibly
            // partial or still null, is returned.
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (NumberFormatException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (XmlPullParserException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (IOException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (IndexOutOfBoundsException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        }
        return fileInfoList;
    }

    public static LocalConfig getLocalConfig(String businessCode) {
        // Each business code has its own subdirectory holding local_config.xml. Existence is not
        // checked here, since parseLocalConfig returns an empty LocalConfig for a missing file.
        final String endPoint = "/data/oplus/common/sau_res/config" + File.separator + businessCode +
                File.separator + "local_config.xml";
        File configFile = new File(endPoint);
        return parseLocalConfig(configFile);
    }

    public static ArrayList<LocalConfig> getAllLocalConfigs() {
        ArrayList<LocalConfig> result = new ArrayList<>();

        // listFiles returns null when the config root is missing or unreadable, which yields an
        // empty result rather than an error.
        File[] businessDirs = new File("/data/oplus/common/sau_res/config").listFiles();
        if (businessDirs != null && businessDirs.length > 0) {
            for (File businessDir : businessDirs) {
                // Entries that are not directories, lack local_config.xml, or parse without a
                // business code or path are skipped, so one broken config does not stop the
                // others.
                if (businessDir == null || !businessDir.isDirectory()) continue;
                File configFile = new File(businessDir, "local_config.xml");
                if (!configFile.exists()) continue;
                LocalConfig localConfig = parseLocalConfig(configFile);
                if (isLocalConfigValid(localConfig)) {
                    result.add(localConfig);
                }
            }
        }
        return result;
    }

    public static boolean isPushCleared(Context context, String businessCode) {
        // Same preferences file that setPushCleared writes; the business code is the key and an
        // unset key reads as false.
        SharedPreferences sp = context.getSharedPreferences("datares_push_clear", Context.MODE_PRIVATE);
        return sp.getBoolean(businessCode, false);
    }

    /**
     * 列出给定目录下所有的文件信息（文件路径，md5）
     *
     * @param targetPathDir 目录位置
     */
    public static ArrayList<FileInfo> listFileInfoRecursive(String targetPathDir) {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        // An empty path, a missing directory or an empty directory all give an empty list, never
        // null.
        if (TextUtils.isEmpty(targetPathDir)) {
            return fileInfos;
        }

        File[] files = new File(targetPathDir).listFiles();
        if (files == null || files.length == 0) {
            return fileInfos;
        }

        for (File file : files) {
            // Subdirectories are descended depth-first and contribute only their files;
            // directories get no entry of their own. Each file is hashed through SauFileUtil, so
            // the cost grows with the total bytes under the tree.
            if (file.isDirectory()) {
                fileInfos.addAll(listFileInfoRecursive(file.getAbsolutePath()));
            } else {
                FileInfo headInfo = new FileInfo();
                headInfo.path = file.getAbsolutePath();
                headInfo.md5 = SauFileUtil.getInstance().md5Of(file);
                fileInfos.add(headInfo);
            }
        }
        return fileInfos;
    }

    /**
     * 根据xml中的patchs列表获取资源文件信息
     *
     * @param resXmlPath xml文件路径
     */
    public static ArrayList<FileInfo> getResFileInfoList(String resXmlPath) {
        // A missing or empty file returns null.
        File resListFile = new File(resXmlPath);
        if (!resListFile.exists()) {
            return null;
        }
        String xml = SauFileUtil.getInstance().readFileText(resXmlPath);
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        FileInfo fileInfo = null;
        // isPatchs starts true so the loop keeps running until the patchs element closes; after
        // that the rest of the document is not read.
        boolean isPatchs = true;
        ArrayList<FileInfo> fileInfoList = null;
        try {
            XmlPullParserFactory factory =
                    XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            // read root tag
            parser.nextTag();
            do {
                int type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // The list exists only after patchs opens; a file element that closes before
                    // that ends parsing through the NullPointerException handler, and null is
                    // returned.
                    if (name.equals("patchs")) {
                        Logger.logWarnC(TAG, "getResFileInfoListFromXml start");
                        isPatchs = true;
                        fileInfoList = new ArrayList<>();
                    } else if (name.equals("file")) {
                        // Unlike getExpectFileInfoList, file elements are recognised at any depth,
                        // and each new one replaces the previous FileInfo.
                        fileInfo = new FileInfo();
                    } else if (name.equals("type")) {
                        if (fileInfo != null) {
                            String content = parser.nextText();
                            // Matching is exact and case-sensitive, so "Patch" or text with
                            // surrounding whitespace yields -1.
                            if (content.equals("patch")) {
                                fileInfo.type = FLAG_UPDATE;
                            } else if (content.equals("add")) {
                                fileInfo.type = FLAG_FILE;
                            } else if (content.equals("delete")) {
                                fileInfo.type = FLAG_DELETE;
                            } else {
                                fileInfo.type = -1;
                            }
                        }
                    } else if (name.equals("name")) {
                        if (fileInfo != null) {
                            fileInfo.name = parser.nextText();
                            Logger.logInfoD(TAG, "getResFileInfoListFromXml file name = " + fileInfo.name);
                        }
                    } else if (name.equals("baseMd5")) {
                        if (fileInfo != null) {
                            fileInfo.baseMd5 = parser.nextText();
                        }
                    } else if (name.equals("patchMd5")) {
                        if (fileInfo != null) {
                            fileInfo.patchMd5 = parser.nextText();
                        }
                    } else if (name.equals("allMd5")) {
                        if (fileInfo != null) {
                            // allMd5 fills md5, the field compareFileInfoList checks; baseMd5 and
                            // patchMd5 are kept in their own fields.
                            fileInfo.md5 = parser.nextText();
                        }
                    } else if (name.equals("path")) {
                        if (fileInfo != null) {
                            // Stored as written in the XML, without the base directory prefix that
                            // getExpectFileInfoList adds.
                            fileInfo.path = parser.nextText();
                            Logger.logInfoD(TAG, "getResFileInfoListFromXml file path = " + fileInfo.path);
                        }
                    } else if (name.equals("baseFileName")) {
                        if (fileInfo != null) {
                            fileInfo.baseFileName = parser.nextText();
                        }
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name.equals("file")) {
                        // Entries without a name are dropped; name is the only field required
                        // here.
                        if (fileInfo != null && !TextUtils.isEmpty(fileInfo.name)) {
                            fileInfoList.add(fileInfo);
                            Logger.logInfoD(TAG, "getResFileInfoListFromXml add file = " + fileInfo.path + "/ " + fileInfo.name);
                        }
                    } else if (name.equals("patchs")) {
                        Logger.logWarnC(TAG, "getResFileInfoListFromXml end");
                        isPatchs = false;
                    }
                }
                // The !isPatchs test is what ends the loop once patchs closes, even before
                // END_DOCUMENT.
                if (type == XmlPullParser.END_DOCUMENT || !isPatchs) {
                    break;
                }
            } while (true);
            // Normal exit returns the list; after a logged parse error the fallback below returns
            // the list as far as it got.
            return fileInfoList;
        } catch (NullPointerException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (NumberFormatException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (XmlPullParserException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (IOException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (IndexOutOfBoundsException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        }
        return fileInfoList;
    }

    public static LocalConfig parseLocalConfig(File configFile) {
        LocalConfig localConfig = new LocalConfig();
        // A missing file gives a LocalConfig with every field at its default and no filePath,
        // which isLocalConfigValid rejects.
        if (!configFile.exists()) {
            return localConfig;
        }
        // filePath is recorded before reading, so an empty or malformed file still yields a config
        // with its path but no business code.
        localConfig.filePath = configFile.getAbsolutePath();
        String xml = SauFileUtil.getInstance().readFileText(configFile.getAbsolutePath());
        if (TextUtils.isEmpty(xml)) {
            return localConfig;
        }
        try {
            XmlPullParserFactory factory =
                    XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));

            parser.nextTag();
            int type;
            do {
                // Tags are matched by name at any depth; when a name repeats, the last value wins.
                type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("businessCode")) {
                        localConfig.businessCode = parser.nextText();
                    } else if (name.equals("version")) {
                        // A non-numeric version throws NumberFormatException, which stops parsing;
                        // fields read before it are kept and later ones stay unset.
                        localConfig.version = Integer.parseInt(parser.nextText());
                    } else if (name.equals("path")) {
                        localConfig.path = parser.nextText();
                    } else if (name.equals("perm")) {
                        localConfig.perm = parser.nextText();
                    } else if (name.equals("bindPkgs")) {
                        localConfig.bindPkgs = parser.nextText();
                    } else if (name.equals("updateTime")) {
                        localConfig.updateTime = parser.nextText();
                    }
                }
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } while (true);
        } catch (NullPointerException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (NumberFormatException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (XmlPullParserException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (IOException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        } catch (IndexOutOfBoundsException e) {
            Logger.logWarnC(TAG, "failed parsing " + e);
        }
        return localConfig;
    }

    public static ArrayList<SetParam> getSetParamList() {
        ArrayList<SetParam> result = new ArrayList<>();
        // Unlike the other parsers, this reads from a stream with the platform Xml parser and
        // takes values from attributes of SetParam elements instead of child text.
        File setParamFile = new File("/data/oplus/common/sau_res", "set_param.xml");
        if (!setParamFile.exists()) {
            // A missing file returns null, while a parse error returns the entries collected so
            // far.
            return null;
        }
        FileInputStream stateStream = null;
        XmlPullParser parser;
        try {
            stateStream = new FileInputStream(setParamFile);
            parser = Xml.newPullParser();
            // A null encoding leaves it to the parser to detect the encoding from the document.
            parser.setInput(stateStream, null);
            do {
                final int type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if ("SetParam".equals(name)) {
                        SetParam setParam = new SetParam();
                        // Absent attributes come back as null and are stored as such; no entry is
                        // filtered out.
                        String code = parser.getAttributeValue(null, "code");
                        String paramKey = parser.getAttributeValue(null, "paramKey");
                        String paramValue = parser.getAttributeValue(null, "paramValue");
                        setParam.code = code;
                        setParam.paramKey = paramKey;
                        setParam.paramValue = paramValue;
                        result.add(setParam);
                    }
                }
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } while (true);
        } catch (NullPointerException e) {
            Logger.logC(TAG, "failed parsing " + e);
        } catch (NumberFormatException e) {
            Logger.logC(TAG, "failed parsing " + e);
        } catch (XmlPullParserException e) {
            Logger.logC(TAG, "failed parsing " + e);
        } catch (IOException e) {
            Logger.logC(TAG, "failed IOException " + e);
        } catch (IndexOutOfBoundsException e) {
            Logger.logC(TAG, "failed parsing " + e);
        } finally {
            // The stream is closed on every path out of the try, including after a parse error.
            if (stateStream != null) {
                try {
                    stateStream.close();
                } catch (IOException e) {
                    Logger.logC(TAG, "Failed to close state FileInputStream " + e);
                }
            }
        }
        return result;
    }
    

    public static boolean isAnyPackageInstalled(Context context, String pkgs) {
        // An empty package list means no binding, so it counts as installed.
        if (TextUtils.isEmpty(pkgs)) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        // With a comma, the parts are tried in order and the first installed one returns true;
        // empty parts, as in "a,,b", are skipped. Parts are looked up as split, while a single
        // name below is trimmed first.
        if (pkgs.contains(",")) {
            String[] pkgArr = pkgs.split(",");
            if (pkgArr != null) {
                for (String pkg : pkgArr) {
                    if (TextUtils.isEmpty(pkg)) {
                        continue;
                    }
                    ApplicationInfo appInfo = null;
                    try {
                        // A lookup that throws NameNotFoundException leaves appInfo null, which
                        // means not installed.
                        appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException ignore) {
                    }
                    if (appInfo != null) {
                        return true;
                    }
                }
            }
            return false;
        }

        String pkg = pkgs.trim();
        ApplicationInfo appInfo = null;

        try {
            appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return appInfo != null;
    }

    public static void setPatchFailed(DataResService mServer, String businessCode, int version,
                                      boolean isFailed) {
        SharedPreferences sp = mServer.getSharedPreferences("datares_patch_fail", Context.MODE_PRIVATE);
        // Each base version has its own key: businessCode "abc" at version 2 is stored as "abc&2".
        String key = businessCode + "&" + version;
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(key, isFailed);
        // commit writes synchronously, so the flag is persisted before the log line and the
        // return.
        ed.commit();
        Logger.logInfoD(TAG, "datares " + key +" patch fail=" + isFailed);
    }

    /**
     * 标记某个pkgSui的push列表是否已清空
     */
    public static void setPushCleared(Context context, String pkgSui, boolean marked) {
        // Shares the datares_push_clear file with isPushCleared; the key is whatever string the
        // caller passes, which isPushCleared reads back by business code.
        SharedPreferences.Editor ed = context.getSharedPreferences("datares_push_clear", Context.MODE_PRIVATE).edit();
        ed.putBoolean(pkgSui, marked);
        ed.commit();
    }

    /**
     * 解压压缩文件到指定目录
     *
     * @param zipFilePath  压缩文件路径
     * @param destFilePath 解压缩后存放路径
     */
    public static void unzip(String zipFilePath, String destFilePath) {
        ZipFile zipFile = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // Extracts every regular-file entry under destFilePath, creating parent directories as
            // needed. An IOException anywhere ends the whole extraction after logging, and files
            // already written stay in place.
            zipFile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ZipEntry entry = null;
            while (entries != null && entries.hasMoreElements()) {
                entry = entries.nextElement();
                String entryName = entry.getName();
                // Two guards keep entries inside the destination: a textual check for "../" here,
                // then a canonical-path comparison that also catches forms such as a trailing
                // "/.." or a symlink on the way.
                if (entryName.contains("../")) {
                    Logger.logErrorC(TAG, "zip path cross error! skip.");
                    continue;
                }
                Logger.logWarnC(TAG, "unzip debug -- " + entryName);
                if (entry.isDirectory()) {
                    // Directory entries write nothing, since getFileWithParentDirs creates the
                    // folders that the files inside them need.
                    continue;
                }
                String targetPath = destFilePath + File.separator + entryName;
                // If canonicalising a path throws, the IOException ends the whole unzip rather
                // than skipping the entry.
                if (!isInsideDir(new File(destFilePath + File.separator), new File(targetPath))) {
                    Logger.logErrorC(TAG, "zip path cross error! skip.");
                    continue;
                }
                File targetFile = getFileWithParentDirs(targetPath);
                Logger.logInfoD(TAG, "zip extract targetFile = " + targetFile);
                // Each entry gets fresh streams, closed after its copy; os and is keep the last
                // ones so the finally block can close them when a copy fails midway.
                os = new BufferedOutputStream(new FileOutputStream(targetFile));
                is = zipFile.getInputStream(entry);
                byte buffer[] = null;
                if (is != null) {
                    buffer = new byte[4096];
                    int readLen = 0;
                    // Copies in 4096-byte chunks until read returns -1 at the end of the entry.
                    while ((readLen = is.read(buffer, 0, 4096)) >= 0) {
                        os.write(buffer, 0, readLen);
                    }
                    is.close();
                    os.flush();
                    os.close();
                }
            }
        } catch (IOException e) {
            Logger.logErrorC(TAG, "unzip error : " + e);
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        // Canonical paths resolve .. segments and symlinks before the prefix test. The base gets a
        // trailing separator so that /d/res does not accept /d/res2/x; a target equal to the base
        // itself is rejected too.
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Gives the tree owner system, group PERM_GROUP and mode rwxr-x--- (0750). A missing or empty
     * basePath returns before anything changes, basePath itself included.
     */
    public static void setPermissionsRecursive(String basePath) {
        if (TextUtils.isEmpty(basePath)) {
            return;
        }
        File[] files = new File(basePath).listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        final PosixFilePermission[] perms = {
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
                PosixFilePermission.GROUP_READ,
                PosixFilePermission.GROUP_EXECUTE,
        };

        // process the root dir
        CommonUtil.changeOwnerAndGroup(basePath, "system", PERM_GROUP);
        CommonUtil.setPermissions(basePath, perms);

        // process the files under root dir
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are set here before recursing, because the recursive call returns
                // early for an empty directory and would otherwise leave it unchanged; non-empty
                // directories therefore get the settings twice.
                CommonUtil.changeOwnerAndGroup(file.getAbsolutePath(), "system", PERM_GROUP);
                CommonUtil.setPermissions(file.getAbsolutePath(), perms);
                setPermissionsRecursive(file.getAbsolutePath());
            } else {
                // Files get the same mode as directories, so owner and group can also execute
                // them.
                CommonUtil.changeOwnerAndGroup(file.getAbsolutePath(), "system", PERM_GROUP);
                CommonUtil.setPermissions(file.getAbsolutePath(), perms);
            }
        }
    }
}
