/*
 * Wraps an HttpURLConnection so that a non-2xx response can be turned into a readable error
 * message. readErrorBody returns null on success; otherwise it builds a message from the URL, the
 * status code and the server's error body. close disconnects the connection.
 */
package app.animation;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import app.log.ErrorLog;

public final class HttpResponseReader implements Closeable {
    public final HttpURLConnection connection;

    public HttpResponseReader(HttpURLConnection connection) {
        this.connection = connection;
    }

    public final String readErrorBody() {
        boolean success = false;
        try {
            // Integer division keeps only the status class, so 204 / 100 = 2 counts as success,
            // while 302 / 100 = 3 produces an error message.
            success = this.connection.getResponseCode() / 100 == 2;
        } catch (final IOException exception) {
            // An unreadable status is treated as a failure.
        }
        return success ? null : buildErrorMessage();
    }

    private String buildErrorMessage() {
        final HttpURLConnection connection = this.connection;
        try {
            final StringBuilder builder = new StringBuilder();
            builder.append("Unable to fetch ");
            builder.append(connection.getURL());
            builder.append(". Failed with ");
            builder.append(connection.getResponseCode());
            builder.append("\n");
            // When the response has no error body, the message stops after the status line.
            final InputStream errorStream = connection.getErrorStream();
            if (errorStream == null) {
                return builder.toString();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
            try {
                final StringBuilder body = new StringBuilder();
                String line;
                // Each line is re-terminated with '\n', so the original line endings are
                // normalized.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                    body.append('\n');
                }
                builder.append(body.toString());
                return builder.toString();
            } finally {
                // Closing the reader also closes the error stream, and a failure while closing is
                // ignored so the built message is still returned.
                try {
                    reader.close();
                } catch (Exception unused) {
                }
            }
        } catch (IOException exception) {
            // An IOException from the status or the body is logged, and its message is returned
            // instead of the built text.
            ErrorLog.error("get error failed ", exception);
            return exception.getMessage();
        }
    }

    @Override
    public final void close() {
        this.connection.disconnect();
    }
}
