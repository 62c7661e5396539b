package app.opex.common;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.android.id.impl.IdProviderImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class OpenIdHelper {
    public static final Object d_IdProviderImpl;
    public static final Method d_getOpenidMethod;

    static {
        Object obj = null;
        Method method = null;
        try {
            Class<?> cls = Class.forName("com.android.id.impl.IdProviderImpl");
            Constructor<?> declaredConstructor = cls.getDeclaredConstructor(new Class[0]);
            obj = declaredConstructor.newInstance(new Object[0]);
            method = cls.getDeclaredMethod("getOpenid", new Class[]{Context.class, String.class});
        } catch (Exception e) {
            e.printStackTrace();
        }
        d_IdProviderImpl = obj;
        d_getOpenidMethod = method;
    }

    public static String zeroId() {
        // Builds 64 NUL characters and replaces each with '0', giving a string of 64 zeros.
        return new String(new char[64]).replace("\0", "0");
    }

    public static String getGuid(Context context) {
        try {
            String str = new IdProviderImpl().getGUID(context);
            if (TextUtils.isEmpty(str)) {
                // The reflective fallback refuses to run on the main thread and returns null
                // there.
                if (Looper.getMainLooper().isCurrentThread()) {
                    Logger.logC("", "invokeGetGUIDMethod can not be called on the main thread,return null");
                    return null;
                }
                if (!(d_IdProviderImpl == null || d_getOpenidMethod == null)) {
                    try {
                        Object invoke = d_getOpenidMethod.invoke(d_IdProviderImpl, new Object[]{context, "GUID"});
                        if (invoke != null) {
                            return (String) invoke;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            return str;
        } catch (Throwable th) {
            th.printStackTrace();
            return "";
        }
    }

    public static String getIdSafe(Context context) {
        String guid = getGuid(context);
        if (TextUtils.isEmpty(guid)) {
            return zeroId();
        }
        // A GUID equal to the all-zero id is returned as the zero id without being logged.
        if (guid == null || guid.equals(zeroId())) {
            return zeroId();
        }
        try {
            // For a 64-character GUID this keeps characters 0 to 15 and 48 to 63 with six
            // asterisks between; a failure here is only logged and the full GUID is still
            // returned.
            String maskedGuid = guid.substring(0, guid.length() / 4) + "******" + guid.substring((guid.length() * 3) / 4);
            Logger.logC("IdentifierManager", "the guNum is " + maskedGuid);
        } catch (Exception e) {
            Logger.logC("IdentifierManager", "get subString error ,the exception is " + e.getMessage());
        }
        return guid;
    }
}
