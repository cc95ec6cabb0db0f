/*
 * Builds search requests through the NewPipe extractor. Each public method first checks the
 * service id, then returns a Single whose callable looks up the service and builds a search query
 * handler from the query, content filters and sort filter. getSearchInfo fetches the first
 * results, and getMoreSearchItems fetches a further page from a Page taken from earlier results.
 */
package app.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.List;

import io.reactivex.Single;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.search.SearchInfo;

/**
 * Wraps extractor search calls in Single, so the lookup and network work run only when the
 * Single runs.
 */
public final class SearchFetcher {
    /**
     * Holds the one process-wide SingletonCache instance.
     */
    private static final SingletonCache registry = SingletonCache.getInstance();

    private static void checkServiceId(final int serviceId) {
        // -1 stands for "no service"
        if (serviceId == -1) throw new IllegalArgumentException("serviceId is NO_SERVICE_ID");
    }

    public static Single<ListExtractor.InfoItemsPage<InfoItem>> getMoreSearchItems(final int serviceId, final String query, final List<String> filter, final String sortFilter, final Page page) {
        // The id is checked before deferring, so -1 throws at call time, not when the Single
        // runs.
        checkServiceId(serviceId);
        return Single.fromCallable(() -> loadMoreItems(serviceId, query, filter, sortFilter, page));
    }

    /**
     * Checked exceptions thrown here reach subscribers as the Single's error, not at call time.
     */
    private static ListExtractor.InfoItemsPage loadMoreItems(final int serviceId, final String query, final List filter, final String sortFilter, final Page page) throws IOException, ExtractionException {
        // The service is looked up twice, once to pass it and once to get its query handler
        // factory for the same query, filters and sort.
        return SearchInfo.getMoreItems(
                NewPipe.getService(serviceId),
                NewPipe.getService(serviceId).getSearchQHFactory().fromQuery(query, filter, sortFilter),
                page
        );
    }

    private static SearchInfo loadSearchInfo(final int serviceId, final String query, final List filter, final String sortFilter) throws UnsupportedEncodingException, MalformedURLException, ExtractionException {
        return SearchInfo.getInfo(NewPipe.getService(serviceId), NewPipe.getService(serviceId).getSearchQHFactory().fromQuery(query, filter, sortFilter));
    }

    public static Single<SearchInfo> getSearchInfo(final int serviceId, final String query, final List<String> filter, final String sortFilter) {
        // This is the same eager check as for later pages, so an id of -1 fails before any Single
        // is returned.
        checkServiceId(serviceId);
        return Single.fromCallable(() -> loadSearchInfo(serviceId, query, filter, sortFilter));
    }
}
