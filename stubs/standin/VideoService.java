// Stands in for the video site behind the NewPipe Extractor: search pages, stream lists, media files (made with ffmpeg), thumbnails.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET /video/search?q=&page=n      → {"items":[{id,title,uploader,duration,views,uploaded,thumbnail}],"nextPage":n+1|null}
 * GET /video/streams?id=           → {id,title,uploader,duration,views,uploaded,thumbnail,
 *                                     video:[{url,format,resolution,videoOnly,size}], audio:[{url,format,bitrate,size}]}
 * GET /video/media/{id}/{name}     → the media file; GET /video/thumb/{id}.jpg → a JPEG.
 */
final class VideoService {
    static final int PAGE = 10;
    private static final String[][] MEDIA = {
            // name, format, resolution or bitrate, video only
            {"360p.mp4", "mp4", "360p", "false"}, {"1080p.mp4", "mp4", "1080p", "false"}, {"720p.mp4", "mp4", "720p", "true"},
            {"audio.m4a", "m4a", "128", ""}, {"audio.webm", "webm", "160", ""}};
    private static File mediaDir;
    private final StandInServer server;

    VideoService(StandInServer server) {
        this.server = server;
    }

    StandInServer.Reply handle(String path, Map<String, String> q) throws IOException {
        if (path.equals("/video/search")) return search(q.getOrDefault("q", ""), StandInServer.num(q, "page", 1));
        if (path.equals("/video/streams")) return streams(q.getOrDefault("id", ""));
        if (path.startsWith("/video/thumb/") && path.endsWith(".jpg")) return StandInServer.imageReply(path, 320, 180);
        String[] parts = path.split("/");
        // The id segment (parts[3]) is never checked, so any id, known to videos.tsv or not, gets
        // the same generated file for a given name, where the real site serves each video's own
        // media.
        if (parts.length == 5 && parts[2].equals("media")) {
            for (String[] m : MEDIA) {
                if (m[0].equals(parts[4])) {
                    String type = m[0].endsWith(".mp4") ? "video/mp4" : m[0].endsWith(".m4a") ? "audio/mp4" : "audio/webm";
                    return new StandInServer.Reply(200, type, null, media(m[0]));
                }
            }
        }
        return null;
    }

    /** Rows sharing a word with q come first, then the rest, so every search has results. */
    private StandInServer.Reply search(String q, int page) throws IOException {
        List<String> words = StandInServer.words(q);
        List<Map<String, String>> rows = server.rows("videos.tsv");
        List<Map<String, String>> ranked = StandInServer.filter(rows, r -> StandInServer.matches(words, r.get("title") + " " + r.get("uploader")));
        for (Map<String, String> r : rows) if (!ranked.contains(r)) ranked.add(r);
        JsonArray items = new JsonArray();
        for (Map<String, String> r : StandInServer.page(ranked, (page - 1) * PAGE, PAGE)) items.add(item(r));
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        reply.addProperty("nextPage", page * PAGE < ranked.size() ? Integer.valueOf(page + 1) : null);
        return StandInServer.Reply.text("application/json", StandInServer.GSON.toJson(reply));
    }

    private JsonObject item(Map<String, String> r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.get("id"));
        o.addProperty("title", r.get("title"));
        o.addProperty("uploader", r.get("uploader"));
        o.addProperty("duration", Long.parseLong(r.get("duration")));
        o.addProperty("views", Long.parseLong(r.get("views")));
        o.addProperty("uploaded", r.get("uploaded"));
        o.addProperty("thumbnail", server.base() + "/video/thumb/" + r.get("id") + ".jpg");
        return o;
    }

    private StandInServer.Reply streams(String id) throws IOException {
        List<Map<String, String>> found = StandInServer.filter(server.rows("videos.tsv"), r -> r.get("id").equals(id));
        if (found.isEmpty()) return null;
        JsonObject o = item(found.get(0));
        JsonArray video = new JsonArray(), audio = new JsonArray();
        // Every video lists these same five streams whatever its id, so the format, resolution and
        // size never vary between videos as they would on the real site.
        for (String[] m : MEDIA) {
            JsonObject s = new JsonObject();
            s.addProperty("url", server.base() + "/video/media/" + id + "/" + m[0]);
            s.addProperty("format", m[1]);
            if (m[3].isEmpty()) {
                s.addProperty("bitrate", Integer.parseInt(m[2]));
                audio.add(s);
            } else {
                s.addProperty("resolution", m[2]);
                s.addProperty("videoOnly", Boolean.parseBoolean(m[3]));
                video.add(s);
            }
            s.addProperty("size", media(m[0]).length());
        }
        o.add("video", video);
        o.add("audio", audio);
        return StandInServer.Reply.text("application/json", StandInServer.GSON.toJson(o));
    }

    /** The 2-second media files, made once per machine in the temp folder. */
    static File media(String name) throws IOException {
        synchronized (VideoService.class) {
            if (mediaDir == null) {
                mediaDir = new File(System.getProperty("java.io.tmpdir"), "standin-media-2");
                mediaDir.mkdirs();
            }
        }
        File out = new File(mediaDir, name);
        String h264 = Ffmpeg.encoder("libx264", "mpeg4");
        List<String> a = new ArrayList<>();
        switch (name) {
            case "1080p.mp4": case "720p.mp4": case "360p.mp4":
                String size = name.startsWith("1080") ? "1920x1080" : name.startsWith("720") ? "1280x720" : "640x360";
                a.addAll(List.of("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10:duration=2"));
                if (!name.startsWith("720")) a.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "aac", "-b:a", "128k"));
                else a.add("-an");
                a.addAll(List.of("-c:v", h264, "-pix_fmt", "yuv420p", "-shortest", "-movflags", "+faststart"));
                break;
            case "audio.m4a":
                a.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=523:duration=2", "-c:a", "aac", "-b:a", "128k"));
                break;
            default:
                a.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=659:duration=2", "-c:a", Ffmpeg.encoder("libopus", "libvorbis"), "-b:a", "160k"));
        }
        return Ffmpeg.make(out, a.toArray(new String[0]));
    }
}
