package com.welronor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. So a cancel can arrive while a download is
 * in progress.
 */
public class FileDownloader extends IntentService {

    /**
     * fromUri and timestamp identify the download being serviced, so onStartCommand can match a
     * cancel request against it. They are volatile because both threads use them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    private volatile DownloadProgressListener progressListener;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * @param fromUri The URI to download from.
     * @param toPath The path (including filename) to which the file must be downloaded, or a directory to download into.
     * @param acceptHeaderValue An HTTP Accept header value that can be used to filter response types by MIME type.
     * @param unacceptableMimeTypes MIME types that must not be accepted.
     * @param overwrite Whether an existing file is replaced.
     * @param callerInfo Intent whose extras are copied into every broadcast.
     */
    private File download(String fromUri, String toPath, String acceptHeaderValue, Collection<String> unacceptableMimeTypes,
                          boolean overwrite, Intent callerInfo) {
        File f = null;
        if (fromUri == null || toPath == null)
            return null;

        f = new File(toPath);

        // If toPath is a directory, determine filename and append to create path
        if (f.isDirectory()) {
            // We only want to use the file name to save as
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            f = new File(f, fileName);
        }

        // Don't do anything if file exists and we aren't overwriting
        if (!overwrite && f.exists())
            return f;

        // Keep wifi awake while download is ongoing
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, the single release in finally frees the lock.
                lock.setReferenceCounted(false);
                try {
                    // If acquire throws, the download still proceeds, just without the lock.
                    lock.acquire();
                }
                catch (UnsupportedOperationException x) {
                    // just ignore this since there's nothing we can do here anyway
                    x.printStackTrace();
                }
            }

            // Send update broadcast that download is starting
            broadcastUpdate(fromUri, f.getAbsolutePath(), callerInfo);

            // Download file
            progressListener = new DownloadProgressListener(fromUri, new Intent(callerInfo));
            // Only IOException is caught here. Other exceptions propagate, but finally still
            // releases the lock.
            HttpDownloader.download(fromUri, f, acceptHeaderValue, unacceptableMimeTypes, progressListener);
        }
        catch (IOException x) {
            x.printStackTrace();
            broadcastError(fromUri, x.getMessage(), callerInfo);
            return null;
        }
        finally {
            // isHeld guards against the case where acquire threw.
            if (lock != null && lock.isHeld())
                lock.release();
        }
        // The file is returned even if the download was cancelled partway. onHandleIntent checks
        // the cancelled flag before using the file.
        return f;
    }

    private void broadcastCancelled(String fromUri, Intent callerInfo) {
        Intent i = new Intent();
        i.setAction("com.welronor.com.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerInfo != null){
            Bundle callerBundle = callerInfo.getExtras();
            // Caller extras go in first, so the FROM_URI and other extras added below replace any
            // caller values with the same keys.
            i.putExtras(callerBundle);
        }
        i.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent callerInfo) {
        Intent i = new Intent();
        i.setAction("com.welronor.com.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerInfo != null){
            Bundle callerBundle = callerInfo.getExtras();
            i.putExtras(callerBundle);
        }
        i.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
        i.putExtra("com.welronor.com.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastUpdate(String fromUri, String toPath, Intent callerInfo) {
        Intent i = new Intent();
        i.setAction("com.welronor.com.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerInfo != null){
            Bundle callerBundle = callerInfo.getExtras();
            i.putExtras(callerBundle);
        }
        i.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
        i.putExtra("com.welronor.com.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download that is still running stop when the service is torn
        // down.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has done a cancel request already; its intent is queued here too, and is no download.
        if ("com.welronor.com.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.welronor.com.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.welronor.com.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.welronor.com.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.welronor.com.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.welronor.com.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.welronor.com.extra.OVERWRITE", true);

        // The same null check exists in download, but this one reports the failure to listeners.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Perform the download
        File toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // If download was cancelled, don't continue
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Do we have a downloaded file to work with? If not, then don't continue
        if (toFile == null)
            return;

        // Report the final path of the downloaded file
        broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);

    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent callerInfo) {
        Intent i = new Intent();
        i.setAction("com.welronor.com.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerInfo != null){
            Bundle callerBundle = callerInfo.getExtras();
            i.putExtras(callerBundle);
        }
        i.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
        i.putExtra("com.welronor.com.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We only support one action, which is to cancel the current download
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.welronor.com.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.welronor.com.extra.FROM_URI");
                long cancelTimeStamp = intent.getLongExtra("com.welronor.com.extra.TIMESTAMP", 0);

                // Ignore a cancel request that is older than the download currently being serviced.
                boolean timeStampCheckPassed = true;
                // A timestamp of 0 means unspecified, and that skips the age check.
                if (cancelTimeStamp != 0 && timestamp != 0)
                    if (cancelTimeStamp < timestamp)
                        timeStampCheckPassed = false;

                // A null FROM_URI cancels whatever is running. An empty string never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeStampCheckPassed)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    // Stopping the service also runs onDestroy, which sets the cancel flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements HttpDownloader.DownloadCallback {

        private long totalBytes;
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The size is 5% of the total, with a floor of 2 MiB. For a 100 MiB total it is 5 MiB;
            // for 10 MiB it is the 2 MiB floor. Before setTotalBytes is called, totalBytes is 0,
            // which also gives 2 MiB.
            return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("com.welronor.com.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    Bundle callerBundle = intent.getExtras();
                    i.putExtras(callerBundle);
                }
                i.putExtra("com.welronor.com.extra.FROM_URI", fromUri);
                i.putExtra("com.welronor.com.extra.PROGRESS_BYTES", bytesReceived);
                i.putExtra("com.welronor.com.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(i);
             }
            // Returns true once cancelled. From then on no PROGRESS broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
