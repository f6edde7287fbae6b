package com.welronor.com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP. The body is written to the file's path plus ".part", and
 * only a complete download is renamed to the file, so a cancelled or failed download leaves no
 * file behind.
 */
public final class HttpDownloader {

    public interface DownloadCallback {
        /** How many bytes are received between two onProgress calls. */
        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesReceived);

        void setTotalBytes(long total);
    }

    private HttpDownloader() {
    }

    /**
     * @throws IOException when the server does not answer 200, or answers with one of the
     * unacceptable MIME types, or the transfer fails; the message says which.
     */
    public static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(url + ": " + type);
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File temp = new File(dest.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                long nextProgress = callback.getBufferSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    if (received >= nextProgress) {
                        if (callback.onProgress(received)) return;
                        nextProgress = received + callback.getBufferSize();
                    }
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                if (!complete) temp.delete();
            }
            if (!temp.renameTo(dest)) throw new IOException("Unable to write " + dest);
        } finally {
            connection.disconnect();
        }
    }
}
