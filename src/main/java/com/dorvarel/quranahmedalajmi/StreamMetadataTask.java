/*
 * Fetches the statistics page from the same host and port as a stream URL, off the main thread. It
 * returns the text between the page's body tags, or null when the request, the status or the page
 * shape fails.
 */
package com.dorvarel.quranahmedalajmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics line from its server's /7.html page.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    StreamMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    StreamMetadataTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected String doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Keeps the stream's protocol, host and port but swaps the path: a stream on port 8000
            // at /live is asked for /7.html on port 8000. A URL without a port gives -1, which
            // keeps the protocol's default.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Stream servers answer /7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 answer gives null, the same as a network failure.
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops as soon as the task is cancelled, so only part of the page may be
                // kept.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            String page = bytes.toString("UTF-8");
            // Both tags are searched in lower-case copies, so the search ignores case.
            int body = page.toLowerCase().indexOf("<body>");
            int end = page.toLowerCase().indexOf("</body>");
            // body + 6 skips the six characters of "<body>". For
            // "<html><body>1,1,5,...</body></html>" the result is "1,1,5,...". The result is null
            // when a tag is missing or the end tag comes first.
            return body >= 0 && end > body ? page.substring(body + 6, end).trim() : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
