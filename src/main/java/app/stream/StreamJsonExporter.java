/*
 * Resolves a video page URL through the extractor library and flattens selected streams into a
 * JSON array string of download options, each entry holding idx, suffix, format, rev, byte and
 * url. The constructor initialises the library with the shared OkHttp downloader and a British
 * English localization, so it has to run before buildStreamJson. buildStreamJson walks video
 * streams, then audio streams, then video-only streams, and flags set in earlier passes decide
 * what later passes add. A 360p video stream suppresses the separate mp3 entry from the audio
 * pass, and a 720p video stream suppresses the 720p video-only entry.
 */
package app.stream;

import android.util.Log;

import com.google.gson.Gson;

import io.reactivex.Single;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

import app.ui.ContentLengthReader;
import io.reactivex.disposables.CompositeDisposable;

public class StreamJsonExporter {
    private Gson gson;
    public Single<SearchInfo> searchStream = null;
    String[] tags = new String[]{};
    private final CompositeDisposable disposables;


    public StreamJsonExporter(){
        gson = new Gson();
        disposables = new CompositeDisposable();
        // NewPipe.init sets library-wide state, so each new exporter re-runs it; getInstance(null)
        // reuses the downloader if one already exists.
        NewPipe.init(OkHttpDownloader.getInstance(null), new Localization("en", "GB"));
    }


    public String buildStreamJson(String url) throws JSONException {

        StreamInfo stream = null;
        try {
            // The service index is fixed at 0, so the URL has to belong to that service.
            stream = StreamInfo.getInfo(NewPipe.getService(0), url);
            Log.i("abc", "size => "+stream.getVideoStreams().size());
        }catch (Exception ex){
            Log.i("abc", ex.getMessage());
            // Every extraction failure, checked or not, is rethrown unchecked, so callers see a
            // RuntimeException here rather than the declared JSONException.
            throw new RuntimeException(ex);
        }

        JSONObject json;
        Boolean has720p = false, has360p = false, has720pOnly = false;
        ContentLengthReader contentLengthReader = new ContentLengthReader();
        // idx, contentLength and json are shared across all three loops, so a value set for one
        // entry carries into later entries unless it is reassigned. For example, a 480p mp4 stream
        // inherits the idx and byte left by the last 360p or 720p stream, or "0" and 0 if none
        // came before it.
        String idx = "0";
        Long contentLength = 0L;
        JSONArray jsonArray = new JSONArray();

        for (VideoStream vf : stream.getVideoStreams()){
            String ext =  vf.getFormat().suffix;
            String reso = vf.getResolution();


            if (ext == "mp4") {
                // A 360p stream yields two entries: first an audio entry labelled mp3, with idx
                // "1" and byte 0, pointing at the same video URL, and then the video entry itself
                // with idx "2".
                if (reso.equals("360p")){
                    // The length is read from the stream URL and becomes the byte value of the
                    // video entry written below.
                    contentLength = contentLengthReader.readLength(vf.getContent());
                    has360p = true;
                    idx = "1";
                    json = new JSONObject();
                    json.put("idx", idx);
                    json.put("suffix", "mp3");
                    json.put("format", "audio");
                    json.put("rev", 0);
                    json.put("byte", 0);
                    json.put("url", vf.getContent());
                    jsonArray.put(json);
                    idx = "2";
                }
                else if (reso.equals("720p")) {
                    // Setting has720p makes the video-only pass skip 720p.
                    has720p = true;
                    contentLength = contentLengthReader.readLength(vf.getContent());
                    idx = "1";
                }

                json = new JSONObject();
                try {
                    json.put("idx", idx);
                    json.put("suffix", ext);
                    json.put("format", "video");
                    json.put("rev", reso);
                    json.put("byte", contentLength);
                    json.put("url", vf.getContent());
                    jsonArray.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Keeps the size of the last matching m4a stream, which is later added to the 720p
        // video-only size.
        long audioSize = 0L;
        for (AudioStream af : stream.getAudioStreams()){
            String ext = af.getFormat().suffix;

            json = new JSONObject();

            try {
                // Only these two bitrate and format pairs are exported, and every other audio
                // stream is skipped.
                if (af.getAverageBitrate() == 128 && ext == "m4a"){
                    Long extSize = af.getItagItem().getContentLength();
                    idx = "2";

                    // Without a 360p video stream, this audio URL stands in as the idx "1" mp3
                    // entry.
                    if (!has360p){
                        json.put("idx", "1");
                        json.put("suffix", "mp3");
                        json.put("format", "audio");
                        json.put("rev", "mp3");
                        json.put("byte", 0);
                        json.put("url", af.getContent());
                        jsonArray.put(json);
                    }
                    if (extSize > 0){
                        json = new JSONObject();
                        json.put("idx", idx);
                        json.put("suffix", af.getFormat().suffix);
                        json.put("format", "audio");
                        json.put("rev", af.getAverageBitrate());
                        json.put("byte", extSize);
                        json.put("url", af.getContent());
                        jsonArray.put(json);
                    }
                    audioSize = extSize;

                }

                else if (af.getAverageBitrate() == 160 && ext == "webm"){
                    idx = "3";
                    Long extSize = af.getItagItem().getContentLength();
                    if (extSize > 0) {
                        json.put("idx", idx);
                        json.put("suffix", af.getFormat().suffix);
                        json.put("format", "audio");
                        json.put("rev", af.getAverageBitrate());
                        json.put("byte", extSize);
                        json.put("url", af.getContent());
                        jsonArray.put(json);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Runs last so it can use has720p and audioSize from the earlier passes.
        for (VideoStream vf : stream.getVideoOnlyStreams()){
            String ext =  vf.getFormat().suffix;
            String reso = vf.getResolution();

            if (ext == "mp4"){
                // The test is the same as the next one: this block sets the length and idx, and
                // the next one emits the entry.
                if (reso.equals("720p") && !has720p ){
                    contentLength = vf.getItagItem().getContentLength();
                    idx = "1";
                }

                if (reso.equals("720p") && !has720p ){
                    has720pOnly = true;
                    json = new JSONObject();
                    if (contentLength > 0){
                        try {
                            json.put("idx", idx);
                            json.put("suffix", ext);
                            json.put("format", "video_only");
                            json.put("rev", reso);
                            // The reported size is the video-only size plus the audio size, so
                            // 20,000,000 and 3,000,000 give 23,000,000.
                            json.put("byte", (contentLength+audioSize));
                            json.put("url", vf.getContent());
                            jsonArray.put(json);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // When no stream matches, this returns "[]".
        return String.valueOf(jsonArray);
    }
}
