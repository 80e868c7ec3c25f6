/*
 * Copies an input stream into memory in 8 KB chunks until end of stream, then decodes the bytes as
 * UTF-8.
 */
package com.dorvarel.quranahmedalajmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream, for the files and feeds the app keeps as text.
 */
final class Streams {

    private Streams() {
    }

    /**
     * The caller still owns the stream and must close it.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
