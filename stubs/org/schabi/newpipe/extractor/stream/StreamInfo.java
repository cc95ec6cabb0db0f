// Stands in for NewPipe Extractor's StreamInfo: fetches a video's streams from the video server through the registered Downloader.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Info;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * GET {video.server}/video/streams?id=ID (the 11 characters after "v=" in the watch URL) answers
 * {"id","title",
 *  "video":[{"url","format":"mp4"|"webm","resolution":"720p","videoOnly":bool,"size":bytes,"itag":n (optional)}],
 *  "audio":[{"url","format":"m4a"|"webm","bitrate":kbps e.g. 128,"size":bytes,"itag":n (optional)}],
 *  "related":[search items, optional]}.
 */
public class StreamInfo extends Info {
    static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<InfoItem> relatedItems = new ArrayList<>();

    private StreamInfo(int serviceId, String id, String originalUrl, String name) {
        super(serviceId, id, WATCH_URL + id, originalUrl, name);
    }

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        // Only a URL with a v= parameter of 11 id characters is accepted; other link forms, such
        // as youtu.be, throw ExtractionException here, while NewPipe Extractor's link handler
        // accepts them.
        final Matcher m = Pattern.compile("[?&]v=([\\w-]{11})").matcher(url);
        if (!m.find()) throw new ExtractionException("No video id in " + url);
        try {
            final JSONObject json = new JSONObject(NewPipe.getDownloader()
                    .get(NewPipe.serverUrl() + "/video/streams?id=" + m.group(1)).responseBody());
            final StreamInfo info = new StreamInfo(service.getServiceId(), json.getString("id"), url, json.getString("title"));
            JSONArray array = json.getJSONArray("video");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject s = array.getJSONObject(i);
                (s.optBoolean("videoOnly") ? info.videoOnlyStreams : info.videoStreams).add(new VideoStream(s));
            }
            array = json.getJSONArray("audio");
            for (int i = 0; i < array.length(); i++) info.audioStreams.add(new AudioStream(array.getJSONObject(i)));
            array = json.optJSONArray("related");
            for (int i = 0; array != null && i < array.length(); i++) info.relatedItems.add(new StreamInfoItem(array.getJSONObject(i)));
            return info;
        } catch (JSONException e) {
            throw new ExtractionException(e);
        }
    }

    public List<VideoStream> getVideoStreams() { return videoStreams; }
    public List<VideoStream> getVideoOnlyStreams() { return videoOnlyStreams; }
    public List<AudioStream> getAudioStreams() { return audioStreams; }
    public List<InfoItem> getRelatedItems() { return relatedItems; }
}
