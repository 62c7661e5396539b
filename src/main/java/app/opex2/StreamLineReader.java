/*
 * Drains an InputStream line by line into the caller's StringBuilder, decoding with the platform
 * default charset and ending each line with the platform separator, then closes the stream. A read
 * error is logged, and whatever was appended before it stays in the builder.
 */
package app.opex2;

import androidx.core.util.Consumer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.opex.common.Logger;

public final class StreamLineReader implements Consumer<InputStream> {
    public final StringBuilder output;

    public StreamLineReader(StringBuilder output) {
        this.output = output;
    }

    @Override
    public final void accept(InputStream targetStream) {
        try {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(targetStream))) {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    } else {
                        this.output.append(line).append(System.lineSeparator());
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.logErrorC("OpexUtils", exception.getMessage());
        }
    }
}
