/*
 * Mutable record of one video search result: its id, stream and info types, name, video id,
 * uploader, thumbnail URL, upload date, duration and view count. Dates and durations are kept as
 * the text they arrived in, so nothing here parses or checks them.
 */
package app.model;

public class VideoItem {
    private int id;
    private String streamType;
    private String infoType;
    private String name;
    private String videoId;
    private String uploaderName;
    private String thumbnailUrl;
    private String uploadDate;
    private String duration;
    /**
     * An int, so counts above 2147483647 cannot be stored.
     */
    private int viewCount;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /**
     * streamType, infoType and viewCount can only be written; no getter reads them back.
     */
    public void setStreamType(String streamType) { this.streamType = streamType; }
    public void setInfoType(String infoType) { this.infoType = infoType; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getVideoId() { return videoId; }
    public void setVideoId(String videoId) { this.videoId = videoId; }
    public String getUploaderName() { return uploaderName; }
    public void setUploaderName(String uploaderName) { this.uploaderName = uploaderName; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public String getUploadDate() { return uploadDate; }
    public void setUploadDate(String uploadDate) { this.uploadDate = uploadDate; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public void setViewCount(int viewCount) { this.viewCount = viewCount; }
}
