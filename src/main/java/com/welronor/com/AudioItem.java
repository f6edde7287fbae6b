package com.welronor.com;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, or a web
 * address; the type says which. Parcelable, so screens hand items to services and keep them in
 * their saved state.
 */
public class AudioItem implements Parcelable {
    /**
     * A track's kind, written by name in R.array.<Name>_track_types (e.g. "ASSET"). A WEB_PLAYLIST
     * row is a web address of a plain list of tracks, which the playlist manager's EXPAND job
     * replaces with the tracks it lists.
     */
    public enum TrackType {
        ASSET, URL, LIVE_STREAM, WEB_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no uri, which is the same as no item of any playlist.
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the item is a web address worth sharing: a remote file or a live stream.
     */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    /**
     * True for a remote file, which can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /**
     * The same track: the same uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
