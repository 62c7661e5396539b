package com.oplus.host.server;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the update server's catalog: the answers to the app's checks, worked out from a
 * folder of update files and the request. Layout (versions are integers; "name.properties" beside
 * a file gives what the file can't tell, each key with a plain default):
 * <pre>
 * app/&lt;package&gt;/&lt;versionCode&gt;.apk          a full apk (versionName, intro, forceInstall, forceDownload,
 *                                          iconExists, sauType, canUseOld)
 * app/&lt;package&gt;/&lt;versionCode&gt;-&lt;baseMd5&gt;.patch  a bsdiff patch to that version from the apk with md5 baseMd5
 * zip/&lt;zipName&gt;.zip                      a system zip with inner sau_system* / sau_data* entries (newVersion,
 *                                          newDataVersion, updateType, forceDownload, update_time, dialogContent)
 * datares/&lt;businessCode&gt;/&lt;version&gt;.zip   a data resource (path, bindPkgNameList, cfgValue, type, perm, seCtx, resType)
 * opex/&lt;businessCode&gt;/&lt;versionCode&gt;.zip  an opex module (downloadType, installType, versionType, isHotfix,
 *                                          description, bizExtra, needDialog)
 * </pre>
 * md5, sha256 and sizes come from the files. Only what is newer than what the device sent is offered.
 */
public class Catalog {
    private static final FileFilter ZIPS = file -> file.isFile() && file.getName().endsWith(".zip");

    public final File dir;
    private final String filesUrl;

    Catalog(File dir, String filesUrl) {
        this.dir = dir;
        this.filesUrl = filesUrl;
    }

    /** The plain reply to a check, or null for a path the server doesn't know. */
    JSONObject answer(String name, JSONObject request) throws Exception {
        switch (name) {
            case "Query_App":
                return queryApp();
            case "Query_Update":
                return queryUpdate(request);
            case "Query_Down":
                return new JSONObject().put("resultCode", 1).put("result", new File(dir, "app/"
                        + request.optString("pkgName") + "/" + request.optInt("verCode") + ".apk").isFile() ? 1 : 0);
            case "Query_Zip":
                return queryZip(request);
            case "Zip_Query_Down":
                return zipQueryDown(request);
            case "Resource_Query_Update":
                return resourceQuery(request);
            case "queryUpdate":
                return opexQueryUpdate(request);
            case "queryDown":
                return opexQueryDown(request);
            default:
                return null;
        }
    }

    // ---- installed apps

    private JSONObject queryApp() throws Exception {
        StringBuilder pkgs = new StringBuilder();
        for (File pkg : list("app", File::isDirectory)) {
            pkgs.append(pkgs.length() > 0 ? "," : "").append(pkg.getName());
        }
        return new JSONObject().put("pkgs", pkgs.toString());
    }

    /**
     * Per package the newest apk above the sent version: as a bsdiff patch where the catalog holds one from
     * the device's base apk (and the device takes patches, type 0), else the full apk.
     */
    private JSONObject queryUpdate(JSONObject request) throws Exception {
        JSONObject reply = new JSONObject();
        JSONArray data = request.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject sent = data.getJSONObject(i);
            String pkg = sent.optString("pkgName");
            File apk = newest(new File(dir, "app/" + pkg), ".apk", sent.optInt("verCode"));
            if (apk == null) {
                reply.put(pkg, new JSONObject().put("resultCode", 0));
                continue;
            }
            Properties props = props(apk);
            File patch = new File(apk.getParentFile(), version(apk) + "-" + sent.optString("baseApkMd5") + ".patch");
            File file = sent.optInt("type") == 0 && patch.isFile() ? patch : apk;
            reply.put(pkg, new JSONObject().put("resultCode", 1).put("type", file == patch ? 0 : 1)
                    .put("newVerCode", version(apk)).put("newVerName", props.getProperty("versionName", "" + version(apk)))
                    .put("md5", digest("MD5", file)).put("md5All", digest("MD5", apk)).put("size", file.length())
                    .put("sizeAll", apk.length()).put("url", url(file)).put("name", pkg + "-" + file.getName())
                    .put("intro", props.getProperty("intro", "")).put("forceInstall", intProp(props, "forceInstall", 0))
                    .put("forceDownload", intProp(props, "forceDownload", 1)).put("canUseOld", intProp(props, "canUseOld", 1))
                    .put("sauType", intProp(props, "sauType", 0)).put("iconExists", intProp(props, "iconExists", 0)));
        }
        return reply;
    }

    // ---- system zips

    private JSONObject queryZip(JSONObject request) throws Exception {
        JSONObject best = null;
        for (File zip : list("zip", ZIPS)) {
            Properties props = props(zip);
            Map<String, String[]> inner = innerEntries(zip);
            String newVersion = props.getProperty("newVersion", "000");
            String newDataVersion = props.getProperty("newDataVersion", "000");
            boolean system = inner.containsKey("sau_system") && newer(newVersion, request.optString("otaVersion"));
            boolean data = inner.containsKey("sau_data") && newer(newDataVersion, request.optString("dataVersion"));
            if (!system && !data || best != null && !newer(newVersion + newDataVersion,
                    best.getString("newVersion") + best.getString("newDataVersion"))) {
                continue;
            }
            int type = (inner.containsKey("sau_system") ? 4 : 0) | (inner.containsKey("sau_data") ? 8 : 0);
            String[] sys = inner.getOrDefault("sau_system", new String[] {"000", "-1"});
            String[] dat = inner.getOrDefault("sau_data", new String[] {"000", "-1"});
            best = new JSONObject().put("resultCode", 1)
                    .put("updateType", Integer.parseInt(props.getProperty("updateType", String.valueOf(type))))
                    .put("zipName", zip.getName()).put("zipMd5", digest("MD5", zip)).put("zipSize", zip.length())
                    .put("url", url(zip)).put("update_time", intProp(props, "update_time", 0))
                    .put("forceDownload", intProp(props, "forceDownload", 1))
                    .put("newVersion", newVersion).put("zipSystemPatchMd5", sys[0])
                    .put("zipSystemPatchSize", Long.parseLong(sys[1])).put("newDataVersion", newDataVersion)
                    .put("zipDataMd5", dat[0]).put("zipDataSize", Long.parseLong(dat[1]))
                    .put("dialogContent", props.getProperty("dialogContent", ""));
        }
        return best != null ? best : new JSONObject().put("resultCode", 0);
    }

    /** Still offered? The system part asks with its target ota version, the data part with its data version. */
    private JSONObject zipQueryDown(JSONObject request) throws Exception {
        String ota = request.optString("otaVersion");
        String data = request.optString("dataVersion");
        for (File zip : list("zip", ZIPS)) {
            Properties props = props(zip);
            if ("000".equals(data) ? ota.equals(props.getProperty("newVersion"))
                    : data.equals(props.getProperty("newDataVersion"))) {
                return new JSONObject().put("resultCode", 1).put("result", 1);
            }
        }
        return new JSONObject().put("resultCode", 1).put("result", 0);
    }

    /** md5 and size of the zip's top-level sau_system* and sau_data* entries, by kind. */
    private static Map<String, String[]> innerEntries(File zip) throws Exception {
        Map<String, String[]> found = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                String kind = name.contains("sau_system") ? "sau_system" : name.contains("sau_data") ? "sau_data" : null;
                if (kind != null && !name.contains("/") && !entry.isDirectory()) {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    long size = 0;
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; size += n) {
                        md5.update(buf, 0, n);
                    }
                    found.put(kind, new String[] {hex(md5.digest()), String.valueOf(size)});
                }
            }
        }
        return found;
    }

    // ---- data resources

    private JSONObject resourceQuery(JSONObject request) throws Exception {
        Map<String, Integer> local = new HashMap<>();
        JSONArray infos = request.optJSONArray("infos");
        for (int i = 0; infos != null && i < infos.length(); i++) {
            JSONObject info = infos.getJSONObject(i);
            local.put(info.optString("businessCode"), info.optInt("version"));
        }
        JSONArray resps = new JSONArray();
        for (File code : list("datares", File::isDirectory)) {
            File res = newest(code, ".zip", local.getOrDefault(code.getName(), 0));
            if (res != null) {
                Properties props = props(res);
                resps.put(new JSONObject().put("businessCode", code.getName()).put("md5", digest("MD5", res))
                        .put("fileName", res.getName()).put("type", intProp(props, "type", 1))
                        .put("version", version(res)).put("url", url(res)).put("size", res.length())
                        .put("perm", props.getProperty("perm", "")).put("path", props.getProperty("path", code.getName()))
                        .put("bindPkgNameList", props.getProperty("bindPkgNameList", ""))
                        .put("cfgValue", intProp(props, "cfgValue", 6)).put("seCtx", props.getProperty("seCtx", ""))
                        .put("resType", intProp(props, "resType", 0)));
            }
        }
        return new JSONObject().put("resultCode", resps.length() > 0 ? 1 : 0).put("resps", resps);
    }

    // ---- opex modules

    private JSONObject opexQueryUpdate(JSONObject request) throws Exception {
        Map<String, Integer> local = opexList(request);
        JSONArray data = new JSONArray();
        for (File biz : list("opex", File::isDirectory)) {
            File module = newest(biz, ".zip", local.getOrDefault(biz.getName(), 0));
            if (module != null) {
                Properties props = props(module);
                String sha256 = digest("SHA-256", module);
                JSONObject info = new JSONObject().put("versionCode", version(module)).put("type", 1)
                        .put("zipHash", sha256).put("zipSize", module.length()).put("imgHash", sha256)
                        .put("imgSize", module.length()).put("autoUrl", url(module)).put("manualUrl", url(module))
                        .put("description", props.getProperty("description", ""))
                        .put("downloadType", intProp(props, "downloadType", 2))
                        .put("installType", intProp(props, "installType", 1))
                        .put("versionType", intProp(props, "versionType", 0))
                        .put("isHotfix", intProp(props, "isHotfix", 0)).put("bizExtra", props.getProperty("bizExtra", ""))
                        .put("needDialog", intProp(props, "needDialog", 0));
                data.put(new JSONObject().put("businessCode", biz.getName()).put("code", 200).put("info", info));
            }
        }
        return new JSONObject().put("code", 200).put("data", data);
    }

    /** Code 0 keeps a module whose version the catalog still holds; 2 withdraws it (a mounted one is rolled back). */
    private JSONObject opexQueryDown(JSONObject request) throws Exception {
        JSONArray data = new JSONArray();
        for (Map.Entry<String, Integer> entry : opexList(request).entrySet()) {
            boolean held = new File(dir, "opex/" + entry.getKey() + "/" + entry.getValue() + ".zip").isFile();
            data.put(new JSONObject().put("businessCode", entry.getKey()).put("code", held ? 0 : 2)
                    .put("versionCode", entry.getValue()));
        }
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static Map<String, Integer> opexList(JSONObject request) throws Exception {
        Map<String, Integer> local = new HashMap<>();
        JSONArray list = request.optJSONArray("businessList");
        for (int i = 0; list != null && i < list.length(); i++) {
            local.put(list.getJSONObject(i).optString("businessCode"), list.getJSONObject(i).optInt("versionCode"));
        }
        return local;
    }

    // ---- the folder

    /** The entries of a kind's folder that the filter takes. */
    private List<File> list(String kind, FileFilter filter) {
        File[] files = new File(dir, kind).listFiles(filter);
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    /** The file of the highest version above the given one, named "&lt;version&gt;&lt;suffix&gt;". */
    private static File newest(File folder, String suffix, int above) {
        File best = null;
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.matches("\\d+" + java.util.regex.Pattern.quote(suffix)) && version(files[i]) > above
                    && (best == null || version(files[i]) > version(best))) {
                best = files[i];
            }
        }
        return best;
    }

    private static int version(File file) {
        String name = file.getName();
        return Integer.parseInt(name.substring(0, name.indexOf('.')));
    }

    private String url(File file) {
        return filesUrl + dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static Properties props(File file) throws IOException {
        Properties props = new Properties();
        File beside = new File(file.getPath() + ".properties");
        if (beside.isFile()) {
            try (InputStream in = new FileInputStream(beside)) {
                props.load(in);
            }
        }
        return props;
    }

    private static int intProp(Properties props, String key, int def) {
        return Integer.parseInt(props.getProperty(key, String.valueOf(def)).trim());
    }

    /** a newer than b: digit runs compared as numbers, the rest as text. */
    static boolean newer(String a, String b) {
        String[] x = a.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        String[] y = b.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? new java.math.BigInteger(x[i]).compareTo(new java.math.BigInteger(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c > 0;
            }
        }
        return x.length > y.length;
    }

    static String digest(String algorithm, File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
                digest.update(buf, 0, n);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
