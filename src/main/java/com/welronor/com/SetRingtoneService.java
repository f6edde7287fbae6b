/*
 * Runs one request per intent on the IntentService worker thread. It opens the source stream,
 * picks the public folder from the sound type and registers the new file with MediaStore. It
 * copies the bytes, then points RingtoneManager at the new entry. Any IOException or
 * RuntimeException along the way turns the single broadcast at the end into ERROR instead of
 * RINGTONE_SET.
 */
package com.welronor.com;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's sound (AUDIO_ITEM: an asset in the AUDIO_FOLDER, else the file at its
 * address) to the device's shared Ringtones, Notifications or Alarms folder and makes it the
 * ringtone, notification sound or alarm sound (RINGTONE_TYPE, a RingtoneManager type). Answers
 * with a local RINGTONE_SET broadcast, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The success answer by default; the catch below is the only place that replaces it, so
        // exactly one broadcast goes out per intent.
        String answer = "com.welronor.com.SetRingtoneService.RINGTONE_SET";
        // A missing AUDIO_ITEM makes the first use of item throw a NullPointerException, which the
        // catch turns into ERROR.
        AudioItem item = intent.getParcelableExtra("com.welronor.com.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.welronor.com.SetRingtoneService.AUDIO_FOLDER");
        // With no RINGTONE_TYPE extra the track becomes the phone ringtone.
        int type = intent.getIntExtra("com.welronor.com.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The input stream is closed by try-with-resources on every path, including when the copy
        // or MediaStore insert fails.
        try (InputStream in = item.isAsset() ? getAssets().open(AudioService.getAssetPath(folder, item.uri)) : new URL(item.uri).openStream()) {
            // Alarm goes to the Alarms folder and notification to Notifications; any other type,
            // including the default ringtone, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file is named after the last path segment of the track's address. For example,
            // "tone.wav" is stored as tone.wav, and its MIME type is guessed from that extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true, the one matching the requested type; a type
            // other than the three sets none.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            OutputStream out;
            // From API 29 the folder is given as RELATIVE_PATH and MediaStore creates the file
            // itself, so the service writes through the content URI instead of a File path.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet, and the FileOutputStream below would fail
                // without its parent directory.
                file.getParentFile().mkdirs();
                // Before API 29 MediaStore learns the file's location from the DATA column, and
                // the row's URI comes from the content URI for that path.
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
                out = new FileOutputStream(file);
            }
            // Wrapping out here closes it before the default is set, so the system points at a
            // completely written file.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                // read returns -1 only at end of stream; each pass writes exactly the n bytes just
                // read.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    copy.write(buffer, 0, n);
                }
            }
            // Uses the URI returned by the insert, so the default sound refers to the MediaStore
            // row and not the raw file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = "com.welronor.com.SetRingtoneService.ERROR";
        }
        // A local broadcast, so only receivers registered with LocalBroadcastManager in this app
        // see the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer));
    }
}
