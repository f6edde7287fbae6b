package com.welronor.com;

import android.app.Activity;
import android.content.Intent;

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
}
