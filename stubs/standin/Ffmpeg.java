// Stands in for the device's media decoders and encoders: Debian's ffmpeg/ffprobe read and make real media files.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Ffmpeg {
    private static final Map<String, Map<String, String>> probes = new ConcurrentHashMap<>();
    private static String encoders;

    private Ffmpeg() {}

    /** Runs a command and returns its standard output, or null when it fails. */
    static byte[] run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out;
            try (InputStream in = p.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                in.transferTo(bo);
                out = bo.toByteArray();
            }
            return p.waitFor() == 0 ? out : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** A file path from a path, file: URI or http(s) URL; null for other sources. */
    public static String source(String s) {
        if (s == null) return null;
        if (s.startsWith("file://")) return s.substring(7);
        if (s.startsWith("/") || s.startsWith("http://") || s.startsWith("https://")) return s;
        return null;
    }

    /**
     * Keys: duration (ms), title, artist, album, width, height, hasAudio, hasVideo ("yes"), cover
     * ("yes" when the video stream is an attached picture). Empty when the source can't be read.
     */
    public static Map<String, String> probe(String src) {
        if (src == null) return new HashMap<>();
        File f = new File(src);
        String key = src + "|" + f.lastModified() + "|" + f.length();
        return probes.computeIfAbsent(key, k -> readProbe(src));
    }

    private static Map<String, String> readProbe(String src) {
        Map<String, String> m = new HashMap<>();
        byte[] out = run(Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                "format=duration:format_tags=title,artist,album:stream=codec_type,width,height:stream_disposition=attached_pic",
                "-of", "json", src));
        if (out == null) return m;
        JsonObject o = JsonParser.parseString(new String(out, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject format = o.has("format") ? o.getAsJsonObject("format") : new JsonObject();
        if (format.has("duration")) m.put("duration", String.valueOf(Math.round(format.get("duration").getAsDouble() * 1000)));
        if (format.has("tags")) {
            for (Map.Entry<String, JsonElement> t : format.getAsJsonObject("tags").entrySet()) m.put(t.getKey().toLowerCase(), t.getValue().getAsString());
        }
        if (o.has("streams")) {
            for (JsonElement e : o.getAsJsonArray("streams")) {
                JsonObject s = e.getAsJsonObject();
                String type = s.get("codec_type").getAsString();
                boolean pic = s.has("disposition") && s.getAsJsonObject("disposition").get("attached_pic").getAsInt() == 1;
                if (type.equals("audio")) m.put("hasAudio", "yes");
                if (type.equals("video") && pic) m.put("cover", "yes");
                if (type.equals("video") && !pic && !m.containsKey("hasVideo")) {
                    m.put("hasVideo", "yes");
                    m.put("width", s.get("width").getAsString());
                    m.put("height", s.get("height").getAsString());
                }
            }
        }
        return m;
    }

    /** Length in ms, or -1 when the source can't be read. */
    public static long durationMs(String src) {
        String d = probe(src).get("duration");
        return d == null ? -1 : Long.parseLong(d);
    }

    /** One video frame at timeUs (negative: the first) as PNG bytes, scaled when w, h > 0; null when none. */
    public static byte[] frame(String src, long timeUs, int w, int h) {
        if (src == null || !probe(src).containsKey("hasVideo")) return null;
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-ss", String.valueOf(Math.max(timeUs, 0) / 1e6),
                "-i", src, "-map", "0:v:0", "-frames:v", "1"));
        if (w > 0 && h > 0) cmd.addAll(Arrays.asList("-vf", "scale=" + w + ":" + h + ":force_original_aspect_ratio=decrease"));
        cmd.addAll(Arrays.asList("-c:v", "png", "-f", "image2pipe", "-"));
        byte[] b = run(cmd);
        return b == null || b.length == 0 ? null : b;
    }

    /** The embedded cover picture as PNG bytes, or null. */
    public static byte[] cover(String src) {
        if (src == null || !probe(src).containsKey("cover")) return null;
        return run(Arrays.asList("ffmpeg", "-v", "error", "-i", src, "-an", "-map", "0:v:0", "-frames:v", "1",
                "-c:v", "png", "-f", "image2pipe", "-"));
    }

    /** The first encoder of the list that this ffmpeg has. */
    static synchronized String encoder(String... names) {
        if (encoders == null) {
            byte[] b = run(Arrays.asList("ffmpeg", "-hide_banner", "-encoders"));
            encoders = b == null ? "" : new String(b);
        }
        for (String n : names) if (encoders.contains(" " + n + " ")) return n;
        return names[names.length - 1];
    }

    /** Makes out with ffmpeg (written to a temporary name of this process, then renamed) unless it exists. */
    static synchronized File make(File out, String... args) throws IOException {
        if (out.length() > 0) return out;
        String name = out.getName();
        File tmp = new File(out.getParentFile(), "tmp-" + ProcessHandle.current().pid() + "-" + name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(tmp.getPath());
        if (run(cmd) == null || !tmp.renameTo(out)) throw new IOException("ffmpeg failed: " + cmd);
        return out;
    }
}
