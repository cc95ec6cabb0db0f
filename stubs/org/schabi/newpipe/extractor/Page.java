// Stands in for NewPipe Extractor's Page: the address of the next page of results.
package org.schabi.newpipe.extractor;

public class Page {
    private final String url;

    public Page(String url) { this.url = url; }

    public String getUrl() { return url; }

    public static boolean isValid(Page page) { return page != null && page.url != null && !page.url.isEmpty(); }
}
