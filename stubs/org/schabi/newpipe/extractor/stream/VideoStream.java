// Stands in for NewPipe Extractor's VideoStream.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoStream extends Stream {
    private final String resolution;

    VideoStream(JSONObject json) throws JSONException {
        super(json, "video");
        resolution = json.getString("resolution");
    }

    public String getResolution() { return resolution; }
    public String getQuality() { return resolution; }
    public int getItag() { return getItagItem().id; }
}
