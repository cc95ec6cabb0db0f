/*
 * Plain holder of one song row of an artist: its rank, title and album, stored as given. Unset
 * strings stay null.
 */
package app.model;

public class ArtistSongItem {
    private int rank;
    private String title;
    private String album;

    public int getRank() { return rank; }
    public void setRank(int rank) { this.rank = rank; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAlbum() { return album; }
    public void setAlbum(String album) { this.album = album; }
}
