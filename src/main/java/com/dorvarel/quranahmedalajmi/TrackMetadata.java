/*
 * Splits the comma-separated statistics line into six integers and a title. Any line that does not
 * have seven fields with six numbers becomes the shared EMPTY instance.
 */
package com.dorvarel.quranahmedalajmi;

/**
 * A SHOUTcast statistics line (the body of a stream server's /7.html):
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class TrackMetadata {

    /**
     * Shared by every failed parse, so callers must not change its public fields.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /**
     * The metadata of nothing; parse gives this for a line it cannot read.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public static TrackMetadata parse(String line) {
        // The limit of 7 keeps commas inside the title: "3,1,5,100,4,128,Artist, Song" gives the
        // title "Artist, Song". A null line gives no fields and so EMPTY.
        String[] fields = line != null ? line.split(",", 7) : new String[0];
        if (fields.length < 7) {
            return EMPTY;
        }
        TrackMetadata metadata = new TrackMetadata();
        // One non-numeric or blank field among the first six makes the whole line EMPTY.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }

    /**
     * The song now on air.
     */
    public String getTitle() {
        return title;
    }
}
