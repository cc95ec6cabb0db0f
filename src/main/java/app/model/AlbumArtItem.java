/*
 * Plain holder of an album image's numeric id and its URL, with no logic or checks.
 */
package app.model;

public class AlbumArtItem {
    private long id;
    private String url;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
