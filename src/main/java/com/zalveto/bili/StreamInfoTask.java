package com.zalveto.bili;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTCAST status page (scheme://host:port/7.html) of a live stream's server in the
 * background and hands the StreamMetadata to a TrackListener on the UI thread.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /** The page could not be read (bad URL, IO error or a status other than 200). */
    static final int ERROR_UNREADABLE = -1;
    /** The page was read but is not a SHOUTCAST status line. */
    static final int ERROR_FORMAT = -3;

    /**
     * Told about one lookup on the UI thread. After onError, onMetadata still follows with
     * StreamMetadata.empty(), so the info dialog shows either way.
     */
    interface TrackListener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final TrackListener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(final TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(final String... urls) {
        url = urls[0];
        final String page;
        try {
            page = readStatusPage(url);
        } catch (final IOException e) {
            errorCode = ERROR_UNREADABLE;
            return StreamMetadata.empty();
        }
        final StreamMetadata metadata = StreamMetadata.parse(page);
        if (metadata == null) {
            errorCode = ERROR_FORMAT;
            return StreamMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onMetadata(metadata);
    }

    private static String readStatusPage(final String streamUrl) throws IOException {
        final URL stream = new URL(streamUrl);
        final URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTCAST 1.x serves the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The page is one short line; the cap stops a server that sends the stream instead.
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            try (InputStream in = connection.getInputStream()) {
                int count;
                while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            }
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
