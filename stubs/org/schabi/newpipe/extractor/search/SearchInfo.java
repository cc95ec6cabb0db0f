// Stands in for NewPipe Extractor's SearchInfo: searches the video server through the registered Downloader.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.MetaInfo;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * GET {video.server}/video/search?q=QUERY&page=N (N from 1) answers
 * {"items":[{"id":"11-char id","title","uploader","duration":seconds,"views":n,"uploaded":"3 days ago","thumbnail":"url"}],
 *  "nextPage":N+1 or null}.
 */
public class SearchInfo extends ListInfo<InfoItem> {
    public SearchInfo(int serviceId, SearchQueryHandler query) {
        super(serviceId, query, query.id);
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query) throws ExtractionException {
        final SearchInfo info = new SearchInfo(service.getServiceId(), query);
        final InfoItemsPage<InfoItem> page;
        try {
            page = getMoreItems(service, query, new Page(query.url));
        } catch (IOException e) {
            // IO failures come wrapped in ExtractionException here; NewPipe Extractor's getInfo
            // throws IOException as it is.
            throw new ExtractionException(e);
        }
        info.setRelatedItems(page.getItems());
        info.setNextPage(page.getNextPage());
        return info;
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, SearchQueryHandler query, Page page)
            throws IOException, ExtractionException {
        try {
            final JSONObject json = new JSONObject(NewPipe.getDownloader().get(page.getUrl()).responseBody());
            final JSONArray array = json.getJSONArray("items");
            final List<InfoItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // One malformed item fails the whole page through JSONException, whereas NewPipe
                // Extractor records item errors in getErrors() and keeps the rest.
                items.add(new StreamInfoItem(array.getJSONObject(i)));
            }
            return new InfoItemsPage<>(items, json.isNull("nextPage") ? null : new Page(pageUrl(query.id, json.getInt("nextPage"))));
        } catch (JSONException e) {
            throw new ExtractionException(e);
        }
    }

    public static String pageUrl(String query, int page) {
        return NewPipe.serverUrl() + "/video/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&page=" + page;
    }

    /**
     * These are fixed values: no errors, suggestion or correction is ever reported.
     */
    public List<Throwable> getErrors() { return Collections.emptyList(); }
    public String getSearchSuggestion() { return ""; }
    public boolean isCorrectedSearch() { return false; }
    public List<MetaInfo> getMetaInfo() { return Collections.emptyList(); }
}
