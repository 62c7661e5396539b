package com.oplus.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the storage of the host content providers (their common base): keeps the rows
 * inserted into it, one table per first path segment (DEFAULT_TABLE without one), each row with
 * an _id, and answers query/update/delete from them. A selection is terms "column = value" or
 * "column in ('a','b')" joined by AND, where a value is ?, a quoted string or a bare word; null
 * selects every row. Rows come back in insert order.
 */
public abstract class RowStoreProvider extends ContentProvider {
    public static final String DEFAULT_TABLE = "data";
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\?|\"[^\"]*\"|'[^']*'|[^\\s]+)\\s*");
    private static final Pattern IN_TERM = Pattern.compile("(?i)\\s*(\\w+)\\s+in\\s*\\((.*)\\)\\s*");

    private final Map<String, List<ContentValues>> mTables = new LinkedHashMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? DEFAULT_TABLE : segments.get(0);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues();
        if (values != null) {
            for (String key : values.keySet()) {
                if (key != null && !key.isEmpty()) {
                    row.put(key, values.getAsString(key));
                }
            }
        }
        long id = mNextId++;
        row.put("_id", id);
        mTables.computeIfAbsent(table(uri), t -> new ArrayList<>()).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * sortOrder is never read, so rows always come back in insert order whatever order the caller
     * asks for. A ContentResolver query's sortOrder is meant to set that order, as an SQL ORDER BY
     * clause.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        String[] columns = projection;
        if (columns == null) {
            Set<String> all = new LinkedHashSet<>();
            for (ContentValues row : mTables.getOrDefault(table(uri), new ArrayList<>())) {
                all.addAll(row.keySet());
            }
            columns = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] out = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                out[i] = row.getAsString(columns[i]);
            }
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        for (ContentValues row : rows) {
            for (String key : values.keySet()) {
                if (key != null && !key.isEmpty() && !"_id".equals(key)) {
                    row.put(key, values.getAsString(key));
                }
            }
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        List<ContentValues> table = mTables.get(table(uri));
        if (table != null) {
            table.removeAll(rows);
        }
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private List<ContentValues> select(Uri uri, String selection, String[] args) {
        // each term: the column, then the values it may hold
        List<String[]> terms = new ArrayList<>();
        int argIndex = 0;
        if (selection != null && !selection.trim().isEmpty()) {
            for (String part : selection.split("(?i)\\s+and\\s+")) {
                Matcher in = IN_TERM.matcher(part);
                if (in.matches()) {
                    String[] values = in.group(2).split(",");
                    String[] term = new String[values.length + 1];
                    term[0] = in.group(1);
                    for (int i = 0; i < values.length; i++) {
                        term[i + 1] = unquote(values[i].trim());
                    }
                    terms.add(term);
                    continue;
                }
                Matcher m = TERM.matcher(part);
                if (!m.matches()) {
                    throw new IllegalArgumentException("unsupported selection: " + selection);
                }
                String value = m.group(2);
                if ("?".equals(value)) {
                    value = args[argIndex++];
                } else {
                    value = unquote(value);
                }
                terms.add(new String[]{m.group(1), value});
            }
        }
        List<ContentValues> out = new ArrayList<>();
        for (ContentValues row : mTables.getOrDefault(table(uri), new ArrayList<>())) {
            boolean match = true;
            for (String[] term : terms) {
                String cell = row.getAsString(term[0]);
                if (!Arrays.asList(term).subList(1, term.length).contains(cell)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                out.add(row);
            }
        }
        return out;
    }

    private static String unquote(String value) {
        return value.startsWith("\"") || value.startsWith("'") ? value.substring(1, value.length() - 1) : value;
    }
}
