// Stands in for NewPipe Extractor's InfoItem; the app reads its fields by name through Gson.
package org.schabi.newpipe.extractor;

public abstract class InfoItem {
    /**
     * Only STREAM exists here; NewPipe Extractor also has PLAYLIST, CHANNEL and COMMENT.
     */
    public enum InfoType { STREAM }

    private final InfoType infoType;
    private final String url;
    private final String name;
    private final String thumbnailUrl;

    public InfoItem(InfoType infoType, String url, String name, String thumbnailUrl) {
        this.infoType = infoType;
        this.url = url;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }
}
