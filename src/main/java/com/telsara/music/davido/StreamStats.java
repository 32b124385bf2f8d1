package com.telsara.music.davido;

/**
 * A Shoutcast server's statistics, read from the line of its /7.html page: current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate and song title. The song title,
 * last, may itself hold commas.
 */
class StreamStats {
    private static final StreamStats EMPTY = new StreamStats();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    private StreamStats() {
    }

    /**
     * @throws IllegalArgumentException for a line of fewer than seven fields, or a count that is
     *                                  no number
     */
    StreamStats(String line) {
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException(line);
        }
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6];
    }

    /**
     * The one instance that stands for no statistics.
     */
    static StreamStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
