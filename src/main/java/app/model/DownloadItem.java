/*
 * Mutable record of one download and the transcoding that follows it. It holds the ids, the status
 * and progress of each stage, the output format and file name, and the source video's id, title
 * and thumbnail. Every field is stored as given, and nothing here checks ranges, so the progress
 * values are whatever the caller sets.
 */
package app.model;

public class DownloadItem {
    private int id;
    private String downId;
    private String downProgressId;
    private String status;
    /**
     * Progress of the download stage, kept apart from transProgress of the transcoding stage.
     */
    private int progress;
    private String transStatus;
    private int transProgress;
    private String transTime;
    private String format;
    private String filename;
    private String videoId;
    private String title;
    private String thumb;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getDownId() { return downId; }
    public void setDownId(String downId) { this.downId = downId; }
    /**
     * downProgressId can be set but has no getter, so no code can read it back through this class.
     */
    public void setDownProgressId(String downProgressId) { this.downProgressId = downProgressId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getTransStatus() { return transStatus; }
    public void setTransStatus(String transStatus) { this.transStatus = transStatus; }
    public int getTransProgress() { return transProgress; }
    public void setTransProgress(int transProgress) { this.transProgress = transProgress; }
    public String getTransTime() { return transTime; }
    public void setTransTime(String transTime) { this.transTime = transTime; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getVideoId() { return videoId; }
    public void setVideoId(String videoId) { this.videoId = videoId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }
}
