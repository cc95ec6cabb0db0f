// Stands in for NewPipe Extractor's ListInfo.
package org.schabi.newpipe.extractor;

import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public abstract class ListInfo<T extends InfoItem> extends Info {
    private List<T> relatedItems = new ArrayList<>();
    private Page nextPage;

    public ListInfo(int serviceId, ListLinkHandler listUrlIdHandler, String name) {
        super(serviceId, listUrlIdHandler.id, listUrlIdHandler.url, listUrlIdHandler.originalUrl, name);
    }

    public List<T> getRelatedItems() { return relatedItems; }
    public void setRelatedItems(List<T> relatedItems) { this.relatedItems = relatedItems; }
    public Page getNextPage() { return nextPage; }
    public void setNextPage(Page nextPage) { this.nextPage = nextPage; }
}
