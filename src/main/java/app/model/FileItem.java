/*
 * Holder of a file's numeric id, its path and an optional album-art bitmap. The bitmap stays null
 * until it is set.
 */
package app.model;

import android.graphics.Bitmap;

public class FileItem {
    private long id;
    private String path;
    private Bitmap albumArt;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public Bitmap getAlbumArt() { return albumArt; }
    public void setAlbumArt(Bitmap albumArt) { this.albumArt = albumArt; }
}
