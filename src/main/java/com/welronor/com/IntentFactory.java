package com.welronor.com;

import android.net.Uri;

/**
 * The Uris that the web page screen hands to other apps.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The Uri an intent opens for a link: the link, its scheme in lower case. The kind number
     * names the app the link goes to (5432 dialer, messages and store, 5418 mail and maps, 5383
     * video); the Uri is the same for each.
     */
    public static Uri createUri(Uri uri, int kind) {
        return uri.normalizeScheme();
    }

    /**
     * The form of a link that a browser opens.
     */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
