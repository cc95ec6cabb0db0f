// Stands in for NewPipe Extractor's ListLinkHandler.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class ListLinkHandler {
    public final String originalUrl;
    public final String url;
    public final String id;

    public ListLinkHandler(String originalUrl, String url, String id, List<String> contentFilters, String sortFilter) {
        // contentFilters and sortFilter are dropped; NewPipe Extractor keeps them.
        this.originalUrl = originalUrl;
        this.url = url;
        this.id = id;
    }
}
