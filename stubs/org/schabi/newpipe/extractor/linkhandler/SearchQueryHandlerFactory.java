// Stands in for NewPipe Extractor's SearchQueryHandlerFactory.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class SearchQueryHandlerFactory {
    public SearchQueryHandler fromQuery(String query, List<String> contentFilter, String sortFilter) {
        return new SearchQueryHandler(query, contentFilter, sortFilter);
    }
}
