package com.welronor.com;

/**
 * The tags of a track file that the track-info dialog shows; a tag the file lacks is "".
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
