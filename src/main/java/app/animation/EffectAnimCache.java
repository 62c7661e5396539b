package app.animation;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import app.sau.support.ContextCallback;
import app.sau.support.NoopRecorder;

import com.google.gson.JsonIOException;

import com.google.gson.internal.ObjectConstructor;

import app.stats.StatsConfig;

import app.track.TrackEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Objects;

/**
 * Resolves the animation network cache directory and can persist a downloaded stream into it.
 */
public final class EffectAnimCache implements ObjectConstructor, ContextCallback {
    /**
     * Each method reads this field as a different kind of object: a recorder in onResult, an
     * AnimationCacheLoader in getCacheDirectory, and a Type in construct. The wrong kind throws
     * ClassCastException.
     */
    public Object delegate;

    public EffectAnimCache(Object delegate) {
        this.delegate = delegate;
    }

    /** Builds a sanitized cache file name for the requested animation format. */
    public static String buildCacheFileName(final String name, final CacheFileFormat format,
                                            final boolean temp) {
        // Non-word characters are stripped, so "a-b c" with JSON and temp gives
        // "effective_anim_cache_abc.temp.json". Names such as "a-b" and "ab" map to the same file.
        StringBuilder builder = new StringBuilder("effective_anim_cache_");
        builder.append(name.replaceAll("\\W+", ""));
        String extension = format.extension;
        if (temp) {
            extension = ".temp" + extension;
        }
        builder.append(extension);
        return builder.toString();
    }

    @Override
    public void onResult(Context context, TrackEvent trackEvent) {
        // The first call probes the support URI once and keeps the chosen recorder. Later calls
        // reuse it.
        if (this.delegate == null) {
            // Read for its class-initialization side effect.
            int mode = StatsConfig.mode;
            final ContentValues values = new ContentValues();
            values.put("", "");
            boolean support = ContentProviderRecorder.insertRecord(context,
                    "content://com.oplus.statistics.provider" + "/support", values);
            if (!support) {
                Log.w("DemoTrack-ContentProviderRecorder", "not support content provider");
            }
            if (support) {
                // 11 only matters here for onResult. construct() with 11 falls to its default branch.
                this.delegate = new ContentProviderRecorder(11);
            } else {
                this.delegate = new NoopRecorder();
            }
        }
        ((ContextCallback) this.delegate).onResult(context, trackEvent);
    }

    /** Returns the cache directory, recreating it if needed. */
    public File getCacheDirectory() {
        AnimationCacheLoader loader = (AnimationCacheLoader) this.delegate;
        Objects.requireNonNull(loader);
        File file = new File(((Context) loader.target).getCacheDir(), "anim_network_cache");
        // A plain file sitting at the directory path is deleted so the directory can be created in
        // its place.
        if (file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Writes the stream into a temporary cache file and returns the saved file. The method closes
     * both streams before returning or throwing.
     */
    public File writeCacheFile(final String name, final InputStream input, final CacheFileFormat format) throws IOException {
        // Writes under the ".temp" name, so a partial download never sits under the final name. An
        // existing temp file is overwritten.
        String cacheFileName = buildCacheFileName(name, format, true);
        File cacheFile = new File(getCacheDirectory(), cacheFileName);
        try {
            final FileOutputStream outputStream = new FileOutputStream(cacheFile);
            try {
                int read;
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks until read() returns -1 at end of stream.
                while ((read = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
                return cacheFile;
            } finally {
                outputStream.close();
            }
        } finally {
            input.close();
        }
    }

    @Override
    public Object construct() {
        // The delegate must be a parameterized type whose first argument is a Class. For example,
        // EnumMap<Color, String> yields new EnumMap(Color.class). Anything else throws
        // JsonIOException.
        final Type rawType = (Type) this.delegate;
        if (rawType instanceof ParameterizedType) {
            final Type keyType = ((ParameterizedType) rawType).getActualTypeArguments()[0];
            if (keyType instanceof Class) {
                return new EnumMap((Class) keyType);
            }
            throw new JsonIOException("Invalid EnumMap type: " + rawType.toString());
        }
        throw new JsonIOException("Invalid EnumMap type: " + rawType.toString());
    }

    /**
     * Leaves the delegate null, so the first onResult call selects the recorder.
     */
    public EffectAnimCache() {}
}
