// Stands in for NewPipe Extractor's SearchQueryHandler: its id is the query, its url the first page's address.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

import org.schabi.newpipe.extractor.search.SearchInfo;

public class SearchQueryHandler extends ListLinkHandler {
    public SearchQueryHandler(String query, List<String> contentFilters, String sortFilter) {
        super(SearchInfo.pageUrl(query, 1), SearchInfo.pageUrl(query, 1), query, contentFilters, sortFilter);
    }
}
