package com.welronor.com;

/**
 * A live stream's status as its SHOUTcast server reports it: whether a source is on the air, the
 * listener counts, the bit rate and the song playing. MetadataFetchTask reads it.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 0 when the stream has no source (offline). */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /**
     * The one "no status" value; callers compare with it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
