/*
 * Extracts the updater script from the zip set with setZipFile into sourceScript, then reads it
 * statement by statement, joining multi-line statements and evaluating each with the Edify parser.
 * Statements that yield no expression are appended to targetScript as written. A statement that
 * evaluates is not written itself, but the first successful apply_patch naming system or vendor
 * adds one package_extract_dir for that partition. One shared instance keeps the paths, so the
 * setters must run before parse; PatchZip builds its output file names from getUpdatePath.
 */
package com.valberen.sau.patch;

import android.content.Context;

import com.valberen.sau.patch.edify.Edify;
import com.valberen.sau.patch.edify.EdifyException;
import com.valberen.sau.patch.edify.Expression;

import d4.LogOutlines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.NumberFormat;

public class PatchParser {
    public static final String SCRIPT_PATH_IN_ZIP =
            "META-INF/com/google/android/updater-script";

    public static final String TAG = "PatchParser";

    /**
     * Created lazily by getInstance and shared by every caller, so paths set by one caller are
     * seen by all.
     */
    private static PatchParser sInstance = null;

    private String sourceScript, targetScript, tempPath, updatePath,
            zipFile;

    private NumberFormat mFormat = null;

    private PatchParser() {
        mFormat = NumberFormat.getPercentInstance();
        mFormat.setMaximumFractionDigits(0);
    }

    /**
     * Counts lines by skipping to the end of the file; LineNumberReader counts line terminators,
     * so "a\nb" gives 1. Any open or read failure is printed and leaves the result at 0.
     */
    private int getFileLineNum(String path) {
        int lineNum = 0;
        LineNumberReader linereader = null;
        try {
            linereader = new LineNumberReader(new FileReader(path));
            long skippedLine = linereader.skip(Long.MAX_VALUE);
            LogOutlines.logInfoC(TAG, "getFileLineNum skipped=" + skippedLine);
            lineNum = linereader.getLineNumber();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (linereader != null) {
                    linereader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lineNum;
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance.
     */
    public static synchronized PatchParser getInstance() {
        if (sInstance == null) {
            sInstance = new PatchParser();
        }
        return sInstance;
    }

    public String getTempPath() {
        return tempPath;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    public String getZipFile() {
        return zipFile;
    }

    /**
     * Returns false when no zip is set, the extracted script is missing or has no counted line,
     * reading fails, or any statement fails to evaluate or be appended.
     */
    public boolean parse(Context context, double percent) {
        if (zipFile == null) {
            return false;
        }
        // Each flag makes its partition's extraction line be written once, and afterwards drops
        // the script's own package_extract_dir lines for that partition.
        boolean bSetUnpackLine = false;
        boolean bVendorSetUnpackLine = false;
        PatchUtil.getZipRelativeToFile(sourceScript, SCRIPT_PATH_IN_ZIP, zipFile);
        int lineNum = getFileLineNum(sourceScript);
        // A value of 0 covers both a missing script and one whose only line has no terminator.
        if (lineNum <= 0) {
            LogOutlines.logInfo("C", TAG, "PatchParser meet an error in file " + sourceScript + ", the line number is + " + lineNum);
            return false;
        }
        InputStream is;
        try {
            is = new FileInputStream(sourceScript);
        } catch (FileNotFoundException e) {
            return false;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        boolean result = true;
        String line = "";
        String oneliner = "";

        while (true) {
            try {
                line = br.readLine();
            } catch (IOException e) {
                LogOutlines.logDebug("C", TAG, "" + e);
                result = false;
                break;
            }
            if (line == null) {
                break;
            }
            line = line.trim();
            // Blank lines and '#' comment lines are dropped and never reach the target script.
            if ("".equals(line) || line.startsWith("#")) {
                continue;
            }
            // A statement runs until a line ending in ';'. Pieces before it are joined with no
            // separator and the last one with a space, so "f(a," "b," "c);" becomes "f(a,b, c);".
            if (!line.endsWith(";")) {
                oneliner += line;
                continue;
            }
            if (oneliner.length() > 0) {
                line = oneliner + " " + line;
                oneliner = "";
            }
            line = line.trim();
            if (bSetUnpackLine && line.contains("package_extract_dir(\"system")) {
                LogOutlines.logInfo("C", TAG, "bSetUnpackLine = true line = " + line);
                continue;
            }
            if (bVendorSetUnpackLine && line.contains("package_extract_dir(\"vendor")) {
                LogOutlines.logInfo("C", TAG, "bVendorSetUnpackLine = true line = " + line);
                continue;
            }

            Expression expression = null;
            // Lines naming EMMC:, /dev/block or /build.prop skip parsing, and a parse error also
            // leaves expression null, so both kinds are copied to the target unchanged.
            if (line.contains("EMMC:") || line.contains("/dev/block") || line.contains("/build.prop")) {
                // partition and build.prop lines are copied without evaluation
            } else {
                try {
                    expression = Edify.parse(line);
                } catch (EdifyException e) {
                    LogOutlines.logInfo("C", TAG, "line: " + line);
                    LogOutlines.logInfo("C", TAG, "error: " + e.getMessage());
                }
            }

            if (expression == null) {
                result = PatchUtil.appendLineToFile(line, targetScript);
            } else {
                try {
                    String ret = expression.eval();
                    // Any result other than the string "FALSE" counts as success.
                    if (!"FALSE".equals(ret)) {
                        // Matching is by substring, so any apply_patch line containing "system"
                        // anywhere triggers the whole-directory extraction.
                        if (!bSetUnpackLine && line.contains("apply_patch(") && line.contains("system")) {
                            result = PatchUtil.appendLineToFile("package_extract_dir(\"system\", \"/system\");",
                                    targetScript);
                            bSetUnpackLine = true;
                            LogOutlines.logInfo("C", TAG, "apply_patch write package_exact_file ret = " + result);
                        }
                        if (!bVendorSetUnpackLine && line.contains("apply_patch(") && line.contains("vendor")) {
                            result = PatchUtil.appendLineToFile("package_extract_dir(\"vendor\", \"/vendor\");",
                                    targetScript);
                            bVendorSetUnpackLine = true;
                            LogOutlines.logInfo("C", TAG, "apply_patch write package_exact_dir vendor ret = " + result);
                        }

                    } else {
                        LogOutlines.logInfo("C", TAG, "eval fail: " + line);
                        result = false;
                    }
                } catch (EdifyException e) {
                    LogOutlines.logErrorC(TAG, "eval exception: " + line, e);
                    result = false;
                }
            }

            // Stops at the first failure, so the target script may hold only the statements before
            // it.
            if (!result) {
                break;
            }

        } // end while

        try {
            br.close();
            is.close();
        } catch (IOException e) {
            // close failures do not change the result
        }

        return result;
    }

    public void setSourceScript(String sourceScript) {
        this.sourceScript = sourceScript;
    }

    public void setTargetScript(String targetScript) {
        this.targetScript = targetScript;
    }

    /**
     * mkdirs also returns false when the directory already exists, so the warning can appear for a
     * usable path; the path is stored either way. PatchZip appends file names straight onto it,
     * with no separator added.
     */
    public void setTempPath(String path) {
        File tempdir = new File(path);
        if (!tempdir.mkdirs()) {
            LogOutlines.logWarn("C", TAG, path + " mkdirs failed!");
        }
        this.tempPath = path;
    }

    public void setUpdatePath(String path) {
        File updatedir = new File(path);
        if (!updatedir.mkdirs()) {
            LogOutlines.logWarn("C", TAG, path + " mkdirs failed!");
        }
        this.updatePath = path;
    }

    public void setZipFile(String zipFile) {
        this.zipFile = zipFile;
    }
}
