package com.welronor.com;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Tests and parts of the links on the web page screen.
 */
public final class UriUtils {
    private static final List<String> DOWNLOAD_EXTENSIONS =
            Arrays.asList("mp3", "m4a", "ogg", "wav", "mp4", "pdf", "zip", "apk");

    private UriUtils() {
    }

    /**
     * Whether the link is a file to download, judged by its extension.
     */
    public static boolean isDownloadUri(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null || name.lastIndexOf('.') < 0) {
            return false;
        }
        return DOWNLOAD_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    }

    /**
     * The link's file name, or the whole link when it has no path.
     */
    public static String getDisplayName(Uri uri) {
        String name = uri.getLastPathSegment();
        return name != null ? name : uri.toString();
    }

    /**
     * The number of a tel: link, written "tel:123" or "tel://123", as a tel: Uri.
     */
    public static Uri getHostPart(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts(uri.getScheme(), number, null);
    }

    /**
     * Whether the WebView loads the link itself: anything but an http or https link.
     */
    public static boolean isCustomScheme(Uri uri) {
        String scheme = uri.getScheme();
        return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }

    public static String decode(String text) {
        return Uri.decode(text);
    }
}
