// Stands in for NewPipe Extractor's ItagItem.
package org.schabi.newpipe.extractor.stream;

public class ItagItem {
    public final int id;
    private final long contentLength;

    public ItagItem(int id, long contentLength) {
        this.id = id;
        this.contentLength = contentLength;
    }

    public long getContentLength() { return contentLength; }
}
