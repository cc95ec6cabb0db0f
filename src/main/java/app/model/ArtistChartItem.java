/*
 * Plain holder of one artist chart row: its rank, name, artist id and category. Values are stored
 * as given without checks, and the string fields stay null until set.
 */
package app.model;

public class ArtistChartItem {
    private int rank;
    private String name;
    private String artistId;
    private String category;

    public int getRank() { return rank; }
    public void setRank(int rank) { this.rank = rank; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getArtistId() { return artistId; }
    public void setArtistId(String artistId) { this.artistId = artistId; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
}
