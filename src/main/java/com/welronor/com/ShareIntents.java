package com.welronor.com;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * Intents that hand content to other apps.
 */
public final class ShareIntents {
    private ShareIntents() {
    }

    /**
     * Shares the app: its name and its store page, through the chooser.
     */
    public static Intent createShareIntent(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }

    /**
     * The intent for a messaging link (sms:, smsto:): it opens a new message.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens a downloadable file in an app that views its type; false when none does.
     */
    public static boolean tryOpen(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Opens the address in a browser; throws ActivityNotFoundException when there is none.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
