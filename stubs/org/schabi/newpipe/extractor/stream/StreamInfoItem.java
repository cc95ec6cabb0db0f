// Stands in for NewPipe Extractor's StreamInfoItem, built from one item the video server sent.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    /**
     * Every item is VIDEO_STREAM here, whatever the server's item is.
     */
    private final StreamType streamType = StreamType.VIDEO_STREAM;
    private final String uploaderName;
    private final long duration;
    private final long viewCount;
    private final String textualUploadDate;

    public StreamInfoItem(JSONObject item) throws JSONException {
        super(InfoType.STREAM, StreamInfo.WATCH_URL + item.getString("id"), item.getString("title"), item.getString("thumbnail"));
        uploaderName = item.getString("uploader");
        duration = item.getLong("duration");
        viewCount = item.getLong("views");
        textualUploadDate = item.getString("uploaded");
    }
}
