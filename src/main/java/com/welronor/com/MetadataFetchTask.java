package com.welronor.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its SHOUTcast server: the page /7.html of the stream's host
 * holds "current listeners,status,peak listeners,max listeners,unique listeners,bit rate,song".
 * A failed lookup reports onError, then onResult with TrackMetadata.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    public interface ResultListener {
        void onResult(TrackMetadata metadata);

        /**
         * code is NO_STATUS_PAGE or BAD_STATUS_PAGE when the stream has no usable status page, so
         * that asking again is useless; NETWORK_ERROR when the server could not be reached.
         */
        void onError(String url, int code);
    }

    public static final int NO_STATUS_PAGE = -1;
    public static final int NETWORK_ERROR = -2;
    public static final int BAD_STATUS_PAGE = -3;

    /** The page is a line of text; more than this is not a status page. */
    private static final int MAX_PAGE_BYTES = 4096;
    private static final int TIMEOUT_MILLIS = 10000;

    private final ResultListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = NO_STATUS_PAGE;
                    return null;
                }
                TrackMetadata metadata = parse(readPage(connection.getInputStream()));
                error = metadata == null ? BAD_STATUS_PAGE : 0;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = NETWORK_ERROR;
            return null;
        }
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n >= 0 && page.size() <= MAX_PAGE_BYTES; n = in.read(buffer)) {
            page.write(buffer, 0, n);
        }
        return page.toString("ISO-8859-1");
    }

    /**
     * Null unless the page, without its tags, is the seven fields; the song may hold commas.
     */
    private static TrackMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (page.length() > MAX_PAGE_BYTES || fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, error);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }
}
