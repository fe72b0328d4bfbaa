/*
 * Holds the counters and song title read from a streaming server's one-line status page, and turns
 * the raw page into them. parse strips tags, splits the text into seven fields and falls back to
 * the one shared empty instance on any bad input, so callers never receive null.
 */
package com.caldarix.syakir.hosting_web;

/**
 * A SHOUTCAST v1 server's status from its 7.html page. empty() is one shared instance, which
 * Audio499980 compares by reference to mean "no metadata".
 */
public class StreamMetadata {

    /**
     * All counters are zero and the title is empty. parse builds a new object for every successful
     * read, so a real status of all zeros is a different instance and reference comparison with
     * empty() still tells it apart.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Keeps getSongTitle's never-null promise for every caller of this constructor.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html body, possibly wrapped in HTML tags: "current listeners,status,peak
     * listeners,max listeners,unique listeners,bitrate,song title", where the title may itself
     * hold commas. A null, short or garbled body gives empty().
     */
    public static StreamMetadata parse(String body) {
        if (body == null)
            return EMPTY;
        // Tags go before splitting, so "<body>5,1,9,100,4,128,Song</body>" becomes
        // "5,1,9,100,4,128,Song".
        String text = body.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 stops splitting after the sixth comma, so a title such as "A, B" stays
        // whole in parts[6]. A body with fewer than six commas yields fewer than seven parts.
        String[] parts = text.split(",", 7);
        if (parts.length < 7)
            return EMPTY;
        try {
            return new StreamMetadata(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()),
                    parts[6].trim());
        } catch (NumberFormatException e) {
            // A count that is not a number, such as "x", or one past the int range, such as
            // "99999999999", ends here.
            return EMPTY;
        }
    }
}
