// Stands in for NewPipe Extractor's MediaFormat; the app compares suffix with == against these literals.
package org.schabi.newpipe.extractor;

/**
 * NewPipe Extractor has more formats, such as MP3 and OPUS.
 */
public enum MediaFormat {
    MPEG_4("mp4", "video/mp4"),
    WEBM("webm", "video/webm"),
    M4A("m4a", "audio/mp4"),
    WEBMA("webm", "audio/webm");

    public final String suffix;
    public final String mimeType;

    MediaFormat(String suffix, String mimeType) {
        this.suffix = suffix;
        this.mimeType = mimeType;
    }
}
