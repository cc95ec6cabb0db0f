// Stands in for the outside servers the app calls: config server, chart site, album-art search, search suggestions, video service.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * One HTTP server on 127.0.0.1 that answers every outside request of the app from the plain files
 * in stubs/standin/data (or the folder named by the system property standin.data).
 */
public final class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Map<String, JsonElement> configOverrides = new ConcurrentHashMap<>();
    private static final Set<String> failures = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> slowQueries = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private static StandInServer shared;

    final Path data = Paths.get(System.getProperty("standin.data", "stubs/standin/data"));
    private HttpServer http;
    private String base;

    /** A reply: status, content type and either bytes or a file. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final File file;

        Reply(int code, String type, byte[] body, File file) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.file = file;
        }

        static Reply text(String type, String s) {
            return new Reply(200, type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** Starts on a free port and returns the base URL, e.g. http://127.0.0.1:40123 (no trailing slash). */
    public synchronized String start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts it: a daemon, so the JVM can end.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return base;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Starts the one shared server the first time and returns its base URL. */
    public static synchronized String startOnce() throws IOException {
        if (shared == null) {
            shared = new StandInServer();
            shared.start();
        }
        return shared.base;
    }

    /** Replaces a config value: key is a dotted path ("update", "popup.used"); value is a string or JSON text ({...} / [...]). */
    public static void setConfigOverride(String key, String value) {
        String v = value.trim();
        configOverrides.put(key, v.startsWith("{") || v.startsWith("[") ? JsonParser.parseString(v) : new JsonPrimitive(value));
    }

    /** Every request whose path starts with prefix answers 500 until reset(). */
    public static void failPath(String prefix) {
        failures.add(prefix);
    }

    /** Every request whose q parameter is q answers after ms milliseconds (a slow network), until reset(). */
    public static void slowQuery(String q, long ms) {
        slowQueries.put(q, ms);
    }

    /** Drops the config overrides, failing paths and slow queries. */
    public static void reset() {
        configOverrides.clear();
        failures.clear();
        slowQueries.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Thread.sleep(slowQueries.getOrDefault(q.getOrDefault("q", ""), 0L));
            r = failures.stream().anyMatch(path::startsWith) ? new Reply(500, "text/plain", "failing".getBytes(), null) : route(path, q);
        } catch (RuntimeException | IOException | InterruptedException e) {
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
        if (r == null) r = new Reply(404, "text/plain", "not found".getBytes(), null);
        long length = r.file != null ? r.file.length() : r.body.length;
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(r.code, -1);
        } else {
            ex.sendResponseHeaders(r.code, length == 0 ? -1 : length);
            try (OutputStream out = ex.getResponseBody()) {
                if (r.file != null) Files.copy(r.file.toPath(), out);
                else out.write(r.body);
            }
        }
        ex.close();
    }

    private Reply route(String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/admin/api/getAppSet.php": return config();
            case "/chart/day/index.htm": return dayChart(q.getOrDefault("classCd", ""));
            case "/new/listPaging.htm": return newReleases(q);
            case "/artistplus/artistchart/artistchartTotal.htm": return artistChart(num(q, "pageIndex", 0));
            case "/artist/songPaging.htm": return artistSongs(q);
            case "/vibeWeb/musicapiweb/v3/search/album": return albumSearch(q);
            case "/complete/search": return suggestions(q.getOrDefault("q", ""));
            default:
        }
        if (path.startsWith("/app/tube/downpop/")) return imageReply(path, 600, 300);
        if (path.startsWith("/album/") && path.endsWith(".jpg")) return imageReply(path, 300, 300);
        if (path.startsWith("/video/")) return new VideoService(this).handle(path, q);
        return null;
    }

    // ---- config server

    private Reply config() throws IOException {
        JsonObject config = JsonParser.parseString(read("config.json").replace("{base}", base)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> o : configOverrides.entrySet()) {
            String[] keys = o.getKey().split("\\.");
            JsonObject at = config;
            for (int i = 0; i < keys.length - 1; i++) at = at.getAsJsonObject(keys[i]);
            at.add(keys[keys.length - 1], o.getValue());
        }
        JsonObject row = new JsonObject();
        row.addProperty("setjson", GSON.toJson(config));
        JsonArray reply = new JsonArray();
        reply.add(row);
        return Reply.text("application/json", GSON.toJson(reply));
    }

    // ---- chart site

    private Reply dayChart(String classCd) throws IOException {
        List<Map<String, String>> rows = rows("chart.tsv");
        List<Map<String, String>> genre = filter(rows, r -> r.get("genre").equals(classCd));
        StringBuilder b = new StringBuilder("<div id=\"tb_list\"><table><thead><tr><th>순위</th><th>곡정보</th></tr></thead><tbody>\n");
        int rank = 1;
        for (Map<String, String> r : genre.isEmpty() ? rows : genre) b.append(chartRow(rank++, r));
        return html(b.append("</tbody></table></div>").toString());
    }

    private Reply newReleases(Map<String, String> q) throws IOException {
        String area = q.getOrDefault("areaFlg", "I");
        List<Map<String, String>> rows = page(filter(rows("new.tsv"), r -> r.get("area").equals(area)), num(q, "startIndex", 1) - 1, num(q, "pageSize", 50));
        StringBuilder b = new StringBuilder("<table><tbody>\n");
        int rank = num(q, "startIndex", 1);
        for (Map<String, String> r : rows) b.append(chartRow(rank++, r));
        return html(b.append("</tbody></table>").toString());
    }

    private static String chartRow(int rank, Map<String, String> r) {
        return "<tr><td><span class=\"rank\">" + rank + "</span></td><td><div class=\"wrap\">"
                + "<div class=\"ellipsis rank01\"><a href=\"javascript:;\">" + esc(r.get("title")) + "</a></div>"
                + "<div class=\"ellipsis rank02\"><span>" + esc(r.get("artist")) + "</span></div></div></td></tr>\n";
    }

    /** The site menu (an li with no artist link), then li rows, ten a page; pageIndex counts from 0 as the app asks for it. */
    private Reply artistChart(int pageIndex) throws IOException {
        StringBuilder b = new StringBuilder("<ul class=\"gnb\"><li><a href=\"/chart/index.htm\">차트</a></li></ul>\n");
        for (Map<String, String> r : page(rows("artists.tsv"), pageIndex * 10, 10)) {
            b.append("<li><dl><dt><a class=\"ellipsis\" href=\"javascript:goArtist('").append(r.get("id")).append("');\">")
                    .append(esc(r.get("name"))).append("</a></dt><dd class=\"gubun\">").append(esc(r.get("category"))).append("</dd></dl></li>\n");
        }
        return Reply.text("text/html", b.toString());
    }

    private Reply artistSongs(Map<String, String> q) throws IOException {
        String id = q.getOrDefault("artistId", "");
        String name = filter(rows("artists.tsv"), r -> r.get("id").equals(id)).stream().map(r -> r.get("name")).findFirst().orElse("");
        List<Map<String, String>> rows = page(filter(rows("artist_songs.tsv"), r -> r.get("artistId").equals(id)), num(q, "startIndex", 1) - 1, num(q, "pageSize", 50));
        StringBuilder b = new StringBuilder("<table><tbody>\n");
        for (Map<String, String> r : rows) {
            b.append("<tr><td class=\"t_left\"><a class=\"btn btn_icon_detail\" href=\"javascript:;\">").append(esc(r.get("title"))).append("</a></td>")
                    .append("<td class=\"t_left\"><span class=\"checkEllipsis\">").append(esc(name)).append("</span></td>")
                    .append("<td class=\"t_left\"><div class=\"ellipsis\"><a class=\"fc_mgray\" href=\"javascript:;\">").append(esc(r.get("album")))
                    .append("</a></div></td></tr>\n");
        }
        return html(b.append("</tbody></table>").toString());
    }

    // ---- album-art search

    private Reply albumSearch(Map<String, String> q) throws IOException {
        List<String> words = words(q.getOrDefault("query", ""));
        List<Map<String, String>> all = rows("albums.tsv");
        for (int i = 0; i < all.size(); i++) all.get(i).put("n", String.valueOf(i + 1));
        List<Map<String, String>> found = filter(all, r -> words.isEmpty() || matches(words, r.get("title") + " " + r.get("artist")));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><result><albumTotalCount>")
                .append(found.size()).append("</albumTotalCount><albums>\n");
        for (Map<String, String> r : page(found, num(q, "start", 1) - 1, num(q, "display", 20))) {
            b.append("<album><albumId>").append(r.get("n")).append("</albumId><albumTitle>").append(esc(r.get("title")))
                    .append("</albumTitle><artistName>").append(esc(r.get("artist"))).append("</artistName><imageUrl>")
                    .append(base).append("/album/").append(r.get("n")).append(".jpg</imageUrl></album>\n");
        }
        return Reply.text("application/xml", b.append("</albums></result></response>").toString());
    }

    // ---- search suggestions

    private Reply suggestions(String q) throws IOException {
        String p = q.toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (String s : read("suggestions.txt").split("\n")) {
            if (!s.isBlank() && !p.isEmpty() && s.toLowerCase(Locale.ROOT).startsWith(p) && list.size() < 10) {
                JsonArray item = new JsonArray();
                item.add(s.trim());
                item.add(0);
                item.add(GSON.toJsonTree(new int[]{512}));
                list.add(item);
            }
        }
        JsonArray reply = new JsonArray();
        reply.add(q);
        reply.add(list);
        JsonObject extra = new JsonObject();
        extra.addProperty("k", 1);
        reply.add(extra);
        return Reply.text("text/javascript", "window.google.ac.h(" + GSON.toJson(reply) + ")");
    }

    // ---- helpers shared with VideoService

    String base() {
        return base;
    }

    String read(String name) throws IOException {
        return Files.readString(data.resolve(name), StandardCharsets.UTF_8);
    }

    /** Rows of a tab-separated file with a header line; a "copies" column makes n rows, titles 2..n suffixed " (k)". */
    List<Map<String, String>> rows(String name) throws IOException {
        List<String> lines = Arrays.stream(read(name).split("\n")).filter(l -> !l.isBlank()).collect(Collectors.toList());
        String[] head = lines.get(0).trim().split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.trim().split("\t");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i], i < cells.length ? cells[i] : "");
            int copies = row.containsKey("copies") ? Integer.parseInt(row.remove("copies")) : 1;
            for (int k = 1; k <= copies; k++) {
                Map<String, String> copy = new LinkedHashMap<>(row);
                if (k > 1) copy.put("title", row.get("title") + " (" + k + ")");
                rows.add(copy);
            }
        }
        return rows;
    }

    static <T> List<T> filter(List<T> rows, Predicate<T> p) {
        return rows.stream().filter(p).collect(Collectors.toList());
    }

    static <T> List<T> page(List<T> rows, int from, int size) {
        from = Math.max(from, 0);
        return from >= rows.size() ? new ArrayList<>() : rows.subList(from, Math.min(rows.size(), from + Math.max(size, 0)));
    }

    static List<String> words(String q) {
        return Arrays.stream(q.toLowerCase(Locale.ROOT).split("[\\s\\-_()\\[\\]]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    static boolean matches(List<String> words, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        return words.stream().anyMatch(t::contains);
    }

    static int num(Map<String, String> q, String key, int dflt) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply html(String body) {
        return Reply.text("text/html", "<!DOCTYPE html>\n<html lang=\"ko\"><head><meta charset=\"UTF-8\"><title>chart</title></head><body>\n" + body + "\n</body></html>");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** An image in the format of the path's extension (png or jpg), one solid colour picked from the path. */
    static Reply imageReply(String path, int w, int h) throws IOException {
        String format = path.endsWith(".png") ? "png" : "jpg";
        return new Reply(200, format.equals("png") ? "image/png" : "image/jpeg", image(path, format, w, h), null);
    }

    static byte[] image(String key, String format, int w, int h) throws IOException {
        byte[] cached = images.get(key);
        if (cached != null) return cached;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        images.put(key, out.toByteArray());
        return out.toByteArray();
    }
}
