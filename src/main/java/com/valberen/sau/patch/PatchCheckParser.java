/*
 * Checks an update package by evaluating the apply_patch_check statements of its updater-script
 * with the Edify parser. The single shared instance holds paths set by its setters. setZipFile and
 * setSourceScript must be called before parse, which passes both to PatchUtil, counts the script's
 * lines and then reads it statement by statement. parse stops at the first statement that fails to
 * parse or evaluates to false.
 */
package com.valberen.sau.patch;

import android.content.Context;
import android.support.v4.media.BuilderOutlines;

import androidx.constraintlayout.motion.widget.AppendOutlines;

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
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;

public class PatchCheckParser {
    public static final String SCRIPT_PATH_IN_ZIP = "META-INF/com/google/android/updater-script";
    public static final String TAG = "PatchCheckParser";
    /**
     * Created lazily by getInstance, so all callers share the paths held in the fields below.
     */
    private static PatchCheckParser sInstance;
    private NumberFormat mFormat;
    private String mPprivateZipFile;
    private String mSourceScript;
    private String mUpdatePath;
    private String mZipFile;

    /**
     * Counts line terminators rather than lines, and returns 0 on any I/O error.
     */
    private int getFileLineNum(String path) {
        LineNumberReader lineNumberReader = null;
        try {
            lineNumberReader = new LineNumberReader(new FileReader(path));
            // Reading to the end is what makes LineNumberReader count the terminators, and the
            // skipped count itself is only logged.
            long skip = lineNumberReader.skip(Long.MAX_VALUE);
            if (skip >= 0) {
                LogOutlines.logDebug("C", TAG, "skipped: " + skip);
            }
            // The count is the number of terminators read, so "a\nb" gives 1 and a one-line script
            // without a trailing newline gives 0, which parse rejects.
            return lineNumberReader.getLineNumber();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (lineNumberReader != null) {
                try {
                    lineNumberReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The synchronized method and block ensure that concurrent first calls create only one
     * instance.
     */
    public static synchronized PatchCheckParser getInstance() {
        PatchCheckParser patchCheckParser;
        synchronized (PatchCheckParser.class) {
            if (sInstance == null) {
                sInstance = new PatchCheckParser();
            }
            patchCheckParser = sInstance;
        }
        return patchCheckParser;
    }

    public String getPrivateZipFile() {
        return this.mPprivateZipFile;
    }

    public String getUpdatePath() {
        return this.mUpdatePath;
    }

    public String getZipFile() {
        return this.mZipFile;
    }

    /**
     * Returns true only when the whole script was read and every selected statement evaluated to
     * something other than "FALSE". A read error also returns false.
     */
    public boolean parse(Context context, double value) {
        Expression expression;
        LogOutlines.logDebug("C", TAG, "recheck target zip file!");
        String zipFile = this.mZipFile;
        if (zipFile == null) {
            LogOutlines.logDebug("C", TAG, "mZipFile is null!");
            return false;
        }
        // Called with the script path, the script's entry name inside the zip and the zip path
        // before the script file is counted and read.
        PatchUtil.getZipRelativeToFile(this.mSourceScript, SCRIPT_PATH_IN_ZIP, zipFile);
        boolean result = false;
        boolean passed = true;
        int fileLineNum = getFileLineNum(this.mSourceScript);
        // An empty or unreadable script, or one with no line terminator, fails the check.
        if (fileLineNum <= 0) {
            LogOutlines.logInfo("C", TAG, BuilderOutlines.builderOf("PatchCheckParser meet an error in file ").append(this.mSourceScript)
                    .append(", the line number is + ").append(fileLineNum).toString());
            return false;
        }
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(this.mSourceScript);
        } catch (FileNotFoundException e) {
            LogOutlines.logDebug("C", TAG, "open check script failed!");
            return false;
        }
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (bufferedReader == null) {
            return false;
        }
        // Holds the lines of a statement that have not yet reached its closing ";". They are
        // appended with no separator, and a fragment still pending at end of file is never
        // evaluated.
        StringBuilder sb = BuilderOutlines.builderOf("");
        while (true) {
            String readLine;
            try {
                readLine = bufferedReader.readLine();
            } catch (IOException e) {
                LogOutlines.logDebug("C", TAG, "" + e);
                break;
            }
            if (readLine == null) {
                // The loop breaks on every failure, so reaching end of file means passed is still
                // true.
                result = passed;
                break;
            }
            String trim = readLine.trim();
            if ("".equals(trim) || trim.startsWith("#")) {
                continue;
            }
            if (!trim.endsWith(";")) {
                // statement continues on the next line
                sb.append(trim);
                continue;
            }
            // The buffered fragments are joined with the line that ends the statement, and the
            // buffer is reset so the next statement starts empty.
            if (sb.length() > 0) {
                trim = AppendOutlines.appendToString(sb, " ", trim);
                sb = BuilderOutlines.builderOf("");
            }
            String statement = trim.trim();
            // Only patch checks are evaluated. Statements that mention EMMC:, /dev/block or
            // /build.prop are skipped, and so is every other statement.
            if (!statement.contains("apply_patch_check(") || statement.contains("EMMC:")
                    || statement.contains("/dev/block") || statement.contains("/build.prop")) {
                continue;
            }
            try {
                expression = Edify.parse(statement);
            } catch (EdifyException e) {
                LogOutlines.logInfo("C", TAG, "line: " + statement);
                LogOutlines.logInfo("C", TAG, "error: " + e.getMessage());
                expression = null;
            }
            if (expression == null) {
                // an unparsable statement ends the check as failed
                passed = false;
                result = false;
                break;
            }
            try {
                // An eval error counts as a failed check, the same as a "FALSE" result.
                if ("FALSE".equals(expression.eval())) {
                    LogOutlines.logInfo("C", TAG, "eval fail: " + statement);
                    passed = false;
                }
            } catch (EdifyException e) {
                LogOutlines.logErrorC(TAG, "eval exception: " + statement, e);
                passed = false;
            }
            if (!passed) {
                result = false;
                break;
            }
        }
        try {
            bufferedReader.close();
            inputStream.close();
        } catch (IOException ignored) {
        }
        LogOutlines.logDebug("C", TAG, "end check, ret = " + result);
        return result;
    }

    public void setPrivateZipFile(String path) {
        this.mPprivateZipFile = path;
    }

    public void setSourceScript(String path) {
        this.mSourceScript = path;
    }

    public void setUpdatePath(String path) {
        // mkdirs also returns false when the directory already exists, so the message can appear
        // harmlessly, and the path is stored either way.
        if (!new File(path).mkdirs()) {
            LogOutlines.logInfo("C", TAG, path + " mkdirs failed");
        }
        this.mUpdatePath = path;
    }

    public void setZipFile(String path) {
        this.mZipFile = path;
    }

    /**
     * The percent format rounds to whole percents, so 0.456 formats as "46%".
     */
    private PatchCheckParser() {
        NumberFormat percentInstance = NumberFormat.getPercentInstance();
        this.mFormat = percentInstance;
        percentInstance.setMaximumFractionDigits(0);
    }
}
