/*
 * One class whose kind field decides which of its fields are used. kind 1 carries a key map and
 * kind 2 a cipher and iv. kind 0 is the process-wide reporter built by getInstance. Its report
 * methods flatten a result into a string map, and each report is posted to the server on a fresh
 * background thread, so callers never block on the network.
 */
package app.opex.common;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * kind picks what an instance holds: 1 the crypto keys by scene (the cryptor's cache), 2 one
 * ciphertext and its iv, 4 the forbid-uninstall config (switch and package list). The shared
 * instance from getInstance reports push and disuse results to the opex server.
 */
public class OpexEventReporter {
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a reporter before it
     * has been fully built.
     */
    private static volatile OpexEventReporter instance;

    public final int kind;
    public Context context;
    public Map keys;
    public String cipher;
    public String iv;
    public Object switchValue;
    public List packages;

    public OpexEventReporter(int kind) {
        this.kind = kind;
        // Only kind 1 gets a key map; in every other kind, keys stays null.
        if (kind == 1) {
            this.keys = new HashMap();
        }
    }

    public OpexEventReporter(int kind, String cipher, String iv) {
        this.kind = kind;
        this.cipher = cipher;
        this.iv = iv;
    }

    /**
     * The first caller's context wins, and later contexts are ignored. The application context is
     * kept, so the singleton never holds on to an activity.
     */
    public static OpexEventReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (OpexEventReporter.class) {
                if (instance == null) {
                    OpexEventReporter reporter = new OpexEventReporter(0);
                    reporter.context = context.getApplicationContext();
                    instance = reporter;
                }
            }
        }
        return instance;
    }

    /** Reports the result of a pushed opex command, keyed by the push's message code. */
    public void reportResult(int code, String result, long time, String msgCode) {
        // Every value goes in as a string, so a code of 0 and a time of 1000 are sent as "0" and
        // "1000".
        HashMap<String, String> info = new HashMap<>();
        info.put("resultCode", String.valueOf(code));
        info.put("result", result);
        info.put("time", String.valueOf(time));
        info.put("msgCode", msgCode);
        send(info);
    }

    /** Reports how a push message was handled; every field of the message goes along. */
    public void reportPushResult(int code, String result, long time, JSONObject content) {
        HashMap<String, String> info = new HashMap<>();
        // With a null message only the three result fields are sent.
        if (content != null) {
            Iterator<String> keys = content.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                info.put(key, content.optString(key));
            }
        }
        // These are put after the message fields, so they replace any message keys of the same
        // name.
        info.put("resultCode", String.valueOf(code));
        info.put("result", result);
        info.put("time", String.valueOf(time));
        send(info);
    }

    private void send(final HashMap info) {
        final Context ctx = this.context;
        // A new thread runs per report, named opex_push_report, and uses the context captured at
        // call time; the caller does not wait for it, and nothing comes back.
        new Thread(() -> OpexHelper.feedbackToServer(ctx, "push", info), "opex_push_report").start();
    }
}
