/*
 * Multi-role holder whose kind fixes what the untyped slots first and second contain. Kind 0 is a
 * key=value file: the constructor hands its lines to TaskConsumer, writeAttr edits the map and
 * save rewrites the file through a backup copy. Kind 2 pairs a name array with okio Options for
 * JsonReader name matching, kind 3 runs keyframe values through compute, kind 4 holds a view group
 * and a dialog builder, and kind 5 behaves as a string pair in equals, hashCode and toString.
 */
package app.opex;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.core.util.Pair;

import app.animation2.KeyframeValues;
import app.json.JsonReader;
import app.opex.common.Logger;
import app.opex.common.OpexEventReporter;

import com.garberex.appcompat.dialog.COUIAlertDialogBuilder;
import com.oplus.anim.a_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okio.Buffer;
import okio.ByteString;
import okio.Options;

public class OpexLocalCfg {
    /**
     * Fixed at construction; methods cast first and second to the types their kind implies, so
     * each method suits only its own kind.
     */
    public final int kind;
    public Object first;
    public Object second;

    public OpexLocalCfg(a_2 lottieComposition) {
        this.kind = 3;
        this.first = new KeyframeValues();
        this.second = lottieComposition;
    }

    public static OpexLocalCfg ofStrings(String... strArr) {
        int i = 0;
        try {
            ByteString[] byteStringArr = new ByteString[strArr.length];
            Buffer buffer = new Buffer();
            while (i < strArr.length) {
                String str = strArr[i];
                String[] strArr2 = JsonReader.REPLACEMENT_CHARS;
                // Each name is written as a quoted, escaped JSON string; the opening quote is dropped afterwards
                buffer.writeByte(34);
                int i2 = 0;
                for (int i3 = 0; i3 < str.length(); i3++) {
                    char charAt = str.charAt(i3);
                    String replacement;
                    if (charAt < 128) {
                        replacement = strArr2[charAt];
                        if (replacement == null) {
                            continue;
                        }
                    } else if (charAt == 8232) {
                        replacement = "\\u2028";
                    } else if (charAt == 8233) {
                        replacement = "\\u2029";
                    } else {
                        continue;
                    }
                    if (i2 < i3) {
                        buffer.writeUtf8(str, i2, i3);
                    }
                    buffer.writeUtf8(replacement);
                    i2 = i3 + 1;
                }
                if (i2 < str.length()) {
                    buffer.writeUtf8(str, i2, str.length());
                }
                buffer.writeByte(34);
                // Reading back the opening quote leaves the escaped name followed by a quote, and
                // reading the rest empties the buffer for the next name.
                buffer.readByte();
                byteStringArr[i] = buffer.readByteString(buffer.size());
                i += 1;
            }
            // The clone keeps later caller edits out of the stored names; Options keeps the given
            // order, so match indices equal array indices.
            return new OpexLocalCfg((String[]) strArr.clone(), Options.of(byteStringArr));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public OpexLocalCfg(File file) {
        this.kind = 0;
        this.second = new HashMap();
        this.first = file;
        // If creating the missing file fails, the instance keeps an empty map.
        if (!file.exists()) {
            try {
                Logger.logC("OpexLocalCfg", "init: create local cfg: " + file.createNewFile());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logErrorC("OpexLocalCfg", "init: can't create local cfg: " + e.getMessage());
                return;
            }
        }
        // Each line goes to TaskConsumer mode 0 with this instance; a file that cannot be both
        // read and written is only logged.
        if (file.canRead() && file.canWrite()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                reader.lines().forEach(new TaskConsumer(0, this));
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
                Logger.logErrorC("OpexLocalCfg", "init error: " + e2.getMessage());
                return;
            }
        }
        Logger.logErrorC("OpexLocalCfg", "init: can't access local cfg.");
    }

    public OpexLocalCfg(String[] strArr, Options b) {
        this.kind = 2;
        this.first = strArr;
        this.second = b;
    }

    public OpexLocalCfg(COUIAlertDialogBuilder cOUIAlertDialogBuilder, ViewGroup viewGroup) {
        this.kind = 4;
        this.first = viewGroup;
        this.second = cOUIAlertDialogBuilder;
    }

    /**
     * Kind 3 gets a holder with no result, so evaluate yields null; kind 5 leaves both slots null;
     * any other kind gets an event reporter and a main-looper handler.
     */
    public OpexLocalCfg(int i) {
        this.kind = i;
        switch (i) {
            case 3:
                this.first = new KeyframeValues();
                this.second = null;
                return;
            case 5:
                return;
            default:
                this.first = new OpexEventReporter(1);
                this.second = new Handler(Looper.getMainLooper());
                return;
        }
    }

    /**
     * Ignores its argument, so a kind 3 instance returns the same value for every keyframe.
     */
    public Object evaluate(KeyframeValues keyframeValues) {
        return this.second;
    }

    /**
     * Each call overwrites the one KeyframeValues held in first; only kind 3 instances have it.
     */
    public Object compute(float f, float f2, Object obj, Object obj2, float f3, float f4, float f5) {
        ((KeyframeValues) this.first).startX = f;
        ((KeyframeValues) this.first).startY = f2;
        ((KeyframeValues) this.first).startValue = obj;
        ((KeyframeValues) this.first).endValue = obj2;
        ((KeyframeValues) this.first).startFrame = f3;
        ((KeyframeValues) this.first).endFrame = f4;
        ((KeyframeValues) this.first).frameRate = f5;
        return evaluate((KeyframeValues) this.first);
    }

    public void save() throws IOException {
        // Locking on the class serialises saves from all instances in the process.
        synchronized (OpexLocalCfg.class) {
            File temp = new File(((File) this.first).getAbsolutePath() + ".bak");
            if (!temp.exists()) {
                Logger.logC("OpexLocalCfg", "save: create local back cfg: " + temp.createNewFile());
            }
            if (!temp.canRead() || !temp.canWrite()) {
                throw new IOException("save: can't access back cfg." + temp.getAbsolutePath());
            }
            try {
                try (OutputStream stream = new FileOutputStream(temp)) {
                    // Entries are written as key=value lines in map iteration order, then the
                    // backup is renamed over the original.
                    for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.second).entrySet()) {
                        stream.write((((String) entry.getKey()) + "=" + ((String) entry.getValue()) + System.lineSeparator()).getBytes());
                    }
                    Logger.logC("OpexLocalCfg", "save: rename to: " + temp.renameTo((File) this.first));
                }
            } finally {
                // After a successful rename the backup path no longer exists; if a write or the
                // rename failed, the partial backup is removed.
                temp.delete();
            }
        }
    }

    /**
     * Empty keys or values are logged and dropped; accepted pairs reach disk only on the next
     * save.
     */
    public void writeAttr(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            Logger.logErrorC("OpexLocalCfg", "write attr: key is empty");
        } else if (TextUtils.isEmpty(str2)) {
            Logger.logErrorC("OpexLocalCfg", "write attr:value is empty");
        } else {
            ((HashMap) this.second).put(str, str2);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Kind 5 equals a Pair whose first and second match its strings, null matching null, and
        // never another OpexLocalCfg.
        switch (this.kind) {
            case 5:
                if (!(obj instanceof Pair)) {
                    return false;
                }
                Pair pair = (Pair) obj;
                if (pair.first == ((String) this.first) || (pair.first != null && pair.first.equals((String) this.first))) {
                    if (pair.second == ((String) this.second)) {
                        return true;
                    }
                    if (pair.second != null && pair.second.equals((String) this.second)) {
                        return true;
                    }
                }
                return false;
            default:
                return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        int hashCode;
        switch (this.kind) {
            // XOR of the two string hashes with null as 0, e.g. first "a" and second null give 97.
            case 5:
                int i = 0;
                if (((String) this.first) == null) {
                    hashCode = 0;
                } else {
                    hashCode = ((String) this.first).hashCode();
                }
                if (((String) this.second) != null) {
                    i = ((String) this.second).hashCode();
                }
                return i ^ hashCode;
            default:
                return super.hashCode();
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 5:
                return "Pair{" + ((String) this.first) + " " + ((String) this.second) + "}";
            default:
                return super.toString();
        }
    }
}
