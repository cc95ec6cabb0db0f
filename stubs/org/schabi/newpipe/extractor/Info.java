// Stands in for NewPipe Extractor's Info.
package org.schabi.newpipe.extractor;

public abstract class Info {
    private final int serviceId;
    private final String id;
    private final String url;
    private final String originalUrl;
    private final String name;

    public Info(int serviceId, String id, String url, String originalUrl, String name) {
        this.serviceId = serviceId;
        this.id = id;
        this.url = url;
        this.originalUrl = originalUrl;
        this.name = name;
    }

    public int getServiceId() { return serviceId; }
    public String getId() { return id; }
    public String getUrl() { return url; }
    public String getOriginalUrl() { return originalUrl; }
    public String getName() { return name; }
}
