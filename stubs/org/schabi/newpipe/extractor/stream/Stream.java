// Stands in for NewPipe Extractor's Stream, built from one stream the video server sent.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    private final String content;
    private MediaFormat format;
    private final ItagItem itagItem;

    Stream(JSONObject json, String kind) throws JSONException {
        content = json.getString("url");
        for (MediaFormat f : MediaFormat.values()) {
            if (f.suffix.equals(json.getString("format")) && f.mimeType.startsWith(kind)) format = f;
        }
        itagItem = new ItagItem(json.optInt("itag"), json.getLong("size"));
    }

    public String getContent() { return content; }
    public MediaFormat getFormat() { return format; }
    public String getManifestUrl() { return ""; }
    public ItagItem getItagItem() { return itagItem; }
}
