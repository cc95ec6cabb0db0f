/*
 * Holder of one file row: its position, a length kept as text, the file name, a modification time
 * and a thumbnail, all stored as given.
 */
package app.model;

import android.graphics.Bitmap;

public class DownloadEntry {
    private int index;
    private String length;
    private String fileName;
    private long lastModified;
    private Bitmap thumbnail;

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getLength() { return length; }
    public void setLength(String length) { this.length = length; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    /**
     * lastModified and thumbnail have setters only; nothing here reads them back.
     */
    public void setLastModified(long lastModified) { this.lastModified = lastModified; }
    public void setThumbnail(Bitmap thumbnail) { this.thumbnail = thumbnail; }
}
