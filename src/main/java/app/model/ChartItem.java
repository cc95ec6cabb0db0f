/*
 * Plain holder of one chart row's rank, title and artist, stored as given without checks. Unset
 * strings stay null.
 */
package app.model;

public class ChartItem {
    private int rank;
    private String title;
    private String artist;

    public int getRank() { return rank; }
    public void setRank(int rank) { this.rank = rank; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }
}
