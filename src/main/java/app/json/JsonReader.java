/*
 * Wraps android.util.JsonReader so the parsers get int tokens and unchecked errors, and adds one
 * name of lookahead. selectName holds back a name that matches no option in pendingName. peek,
 * hasNext, nextName, skipName and skipValue all check that held name before they touch the
 * underlying reader, so the held name is delivered or dropped before its value is read.
 */
package app.json;

import android.util.JsonToken;

import app.opex.OpexLocalCfg;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Streaming JSON reader of the animation parsers, over the platform's reader. peek gives the
 * token as a number: 1 begin array, 2 end array, 3 begin object, 4 end object, 5 name, 6 string,
 * 7 number, 8 boolean, 9 null, 10 end of document. selectName reads the next name and gives its
 * index in the options' names; a name not among them gives -1 and is kept for skipName.
 * Read errors come out unchecked.
 */
public class JsonReader {
    /** JSON escapes of the ASCII characters (null: written as is). */
    public static final String[] REPLACEMENT_CHARS = new String[128];

    static {
        for (int i = 0; i < 32; i++) {
            REPLACEMENT_CHARS[i] = String.format("\\u%04x", i);
        }
        REPLACEMENT_CHARS['"'] = "\\\"";
        REPLACEMENT_CHARS['\\'] = "\\\\";
        REPLACEMENT_CHARS['\t'] = "\\t";
        REPLACEMENT_CHARS['\b'] = "\\b";
        REPLACEMENT_CHARS['\n'] = "\\n";
        REPLACEMENT_CHARS['\r'] = "\\r";
        REPLACEMENT_CHARS['\f'] = "\\f";
    }

    /**
     * The platform reader that does the actual tokenizing; every call on it goes through a try
     * block that rethrows IOException as UncheckedIOException.
     */
    private final android.util.JsonReader reader;
    /**
     * A name already read from the stream but not yet handed out; while it is set, the underlying
     * reader stands at that name's value.
     */
    private String pendingName;

    public JsonReader(Reader in) {
        this.reader = new android.util.JsonReader(in);
    }

    public int peek() {
        // A held name counts as the next token, even though the underlying reader has already
        // moved past it.
        if (pendingName != null) {
            return 5;
        }
        try {
            JsonToken token = reader.peek();
            // The platform JsonToken constants run from BEGIN_ARRAY to END_DOCUMENT, so ordinal +
            // 1 gives the numbering in the class comment; BEGIN_ARRAY, ordinal 0, gives 1.
            return token.ordinal() + 1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void beginArray() {
        try {
            reader.beginArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void endArray() {
        try {
            reader.endArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void beginObject() {
        try {
            reader.beginObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void endObject() {
        try {
            reader.endObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean hasNext() {
        try {
            // A held name means the object still has a member to read, even if the underlying
            // reader would say otherwise.
            return pendingName != null || reader.hasNext();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int selectName(OpexLocalCfg options) {
        String name = nextName();
        // The candidate names come from options.first as a String array; the first equal entry
        // wins, so with duplicates the lower index is returned.
        String[] names = (String[]) options.first;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        // With names {"a", "b"} and "c" read, the result is -1 and "c" is kept, so the next peek
        // returns 5 and the caller can skipName and skipValue.
        pendingName = name;
        return -1;
    }

    public String nextName() {
        // The held name is handed out once and then cleared, so the next call reads from the
        // stream again.
        if (pendingName != null) {
            String name = pendingName;
            pendingName = null;
            return name;
        }
        try {
            return reader.nextName();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Consumes the current name, whether held or not, and leaves the reader at its value.
     */
    public void skipName() {
        nextName();
    }

    public boolean nextBoolean() {
        try {
            return reader.nextBoolean();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public double nextDouble() {
        try {
            return reader.nextDouble();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void skipValue() {
        try {
            // The held name is dropped first; the reader is already at that name's value, so the
            // skip that follows removes the value as well.
            if (pendingName != null) {
                pendingName = null;
            }
            reader.skipValue();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
