// Stands in for NewPipe Extractor's AudioStream.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioStream extends Stream {
    private final int averageBitrate;

    AudioStream(JSONObject json) throws JSONException {
        super(json, "audio");
        averageBitrate = json.getInt("bitrate");
    }

    public int getAverageBitrate() { return averageBitrate; }
}
