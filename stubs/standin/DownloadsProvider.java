// Stands in for the device's MediaStore provider (authority "media"): Downloads, Audio, Video and Files rows over the shared storage files.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Rows live in an in-memory SQLite table; files live under the external storage root
 * (RELATIVE_PATH "Download/" is Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS)).
 * Before every call the Download folder is scanned as the system's media scanner would: new files
 * get rows (type, size, length and tags read with ffprobe), rows of vanished files go, and a file
 * renamed in place keeps its row, as the system's rename tracking does. Pending rows
 * are hidden from queries; delete removes the file; a new DISPLAY_NAME or RELATIVE_PATH moves it.
 */
public class DownloadsProvider extends ContentProvider {
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, "
            + "relative_path TEXT, title TEXT, mime_type TEXT, _size INTEGER, is_pending INTEGER DEFAULT 0, media_type INTEGER DEFAULT 0, "
            + "is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, "
            + "is_download INTEGER DEFAULT 0, artist TEXT, album TEXT, album_id INTEGER, duration INTEGER, width INTEGER, height INTEGER, "
            + "date_added INTEGER, date_modified INTEGER";
    private static final Set<String> AUDIO = Set.of("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac", "webm"),
            VIDEO = Set.of("mp4", "mkv", "3gp"), IMAGE = Set.of("jpg", "jpeg", "png", "gif", "webp");
    private SQLiteDatabase db;
    private List<String> columns;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        columns = new ArrayList<>();
        for (String c : COLUMNS.split(", ")) columns.add(c.split(" ")[0]);
        return true;
    }

    private static File root() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
    }

    /** [collection, id or null]; collection is downloads, audio, video, images, file, or null when not served. */
    private static String[] parse(Uri uri) {
        List<String> s = uri.getPathSegments();
        // The first path segment, the volume name, is never checked, so every volume reaches the
        // same table; MediaStore rejects a volume name it does not know.
        if (s.size() >= 2 && (s.get(1).equals("downloads") || s.get(1).equals("file")))
            return new String[]{s.get(1), s.size() > 2 ? s.get(2) : null};
        if (s.size() >= 3 && s.get(2).equals("media") && (s.get(1).equals("audio") || s.get(1).equals("video") || s.get(1).equals("images")))
            return new String[]{s.get(1), s.size() > 3 ? s.get(3) : null};
        return new String[]{null, null};
    }

    private static String where(String[] target, String selection, boolean pending) {
        String w;
        switch (target[0]) {
            case "downloads": w = "relative_path LIKE 'Download/%'"; break;
            case "audio": w = "media_type = 2"; break;
            case "video": w = "media_type = 3"; break;
            case "images": w = "media_type = 1"; break;
            default: w = "1";
        }
        if (target[1] != null) w += " AND _id = " + Long.parseLong(target[1]);
        // Pending rows are left out of every query, with no way to ask for them, whereas
        // MediaStore includes them when QUERY_ARG_MATCH_PENDING asks for them.
        if (!pending) w += " AND is_pending = 0";
        return selection == null || selection.isEmpty() ? w : w + " AND (" + selection + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] target = parse(uri);
        // An unrecognized URI gives an empty cursor here (and null or 0 from insert, update and
        // delete), whereas MediaStore throws an exception for a URI it does not serve.
        if (target[0] == null) return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        scan();
        return db.query("files", projection, where(target, selection, false), args, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String[] target = parse(uri);
        if (target[0] == null) return null;
        scan();
        ContentValues row = known(values);
        File file;
        if (values.containsKey("_data")) {
            file = new File(values.getAsString("_data"));
        } else {
            String rel = values.containsKey("relative_path") ? values.getAsString("relative_path")
                    : target[0].equals("audio") ? "Music/" : target[0].equals("video") ? "Movies/" : "Download/";
            String name = values.containsKey("_display_name") ? values.getAsString("_display_name") : "file";
            file = unique(new File(root(), rel.endsWith("/") ? rel : rel + "/"), name);
        }
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        db.delete("files", "_data = ?", new String[]{file.getPath()});
        describe(row, file, values.containsKey("mime_type"));
        if (target[0].equals("downloads")) row.put("is_download", 1);
        row.put("date_added", file.lastModified() / 1000);
        long id = db.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] target = parse(uri);
        if (target[0] == null) return 0;
        scan();
        int n = 0;
        for (long id : ids(target, selection, args)) {
            ContentValues row = known(values);
            File file = file(id);
            String rel = row.containsKey("relative_path") ? row.getAsString("relative_path") : null;
            String name = row.containsKey("_display_name") ? row.getAsString("_display_name") : null;
            if (file != null && (rel != null || name != null)) {
                File to = new File(rel == null ? file.getParentFile() : new File(root(), rel), name == null ? file.getName() : name);
                to.getParentFile().mkdirs();
                if (!to.equals(file) && file.renameTo(to)) file = to;
            }
            if (file != null) describe(row, file, true);
            n += db.update("files", row, "_id = " + id, null);
        }
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        String[] target = parse(uri);
        if (target[0] == null) return 0;
        scan();
        int n = 0;
        for (long id : ids(target, selection, args)) {
            File file = file(id);
            if (file != null) file.delete();
            n += db.delete("files", "_id = " + id, null);
        }
        return n;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] target = parse(uri);
        File file = target[1] == null ? null : file(Long.parseLong(target[1]));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized String getType(Uri uri) {
        String[] target = parse(uri);
        // A collection URI gives null here, where MediaStore answers with a vnd.android.cursor.dir
        // type.
        if (target[1] == null) return null;
        try (Cursor c = db.query("files", new String[]{"mime_type"}, "_id = " + Long.parseLong(target[1]), null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private List<Long> ids(String[] target, String selection, String[] args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query("files", new String[]{"_id"}, where(target, selection, true), args, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    private File file(long id) {
        try (Cursor c = db.query("files", new String[]{"_data"}, "_id = " + id, null, null, null, null)) {
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }

    private ContentValues known(ContentValues values) {
        ContentValues row = new ContentValues();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            if (columns.contains(e.getKey().toLowerCase(Locale.ROOT)) && !e.getKey().equals("_id")) {
                Object v = e.getValue();
                row.put(e.getKey().toLowerCase(Locale.ROOT), v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v == null ? null : String.valueOf(v));
            }
        }
        return row;
    }

    private static File unique(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; f.exists(); i++) f = new File(dir, stem + " (" + i + ")" + ext);
        return f;
    }

    /** Path, name, folder, size and what the file holds, as the media scanner would put them. */
    private static void describe(ContentValues row, File file, boolean keepMime) {
        String root = root().getPath() + "/", parent = file.getParent() + "/";
        row.put("_data", file.getPath());
        row.put("_display_name", file.getName());
        row.put("relative_path", parent.startsWith(root) ? parent.substring(root.length()) : parent);
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        String name = file.getName().toLowerCase(Locale.ROOT);
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        Map<String, String> probe = file.length() > 0 && (AUDIO.contains(ext) || VIDEO.contains(ext)) ? Ffmpeg.probe(file.getPath()) : Map.of();
        boolean video = probe.containsKey("hasVideo") || (probe.isEmpty() && VIDEO.contains(ext));
        boolean audio = !video && (probe.containsKey("hasAudio") || (probe.isEmpty() && AUDIO.contains(ext)));
        boolean image = IMAGE.contains(ext);
        row.put("media_type", audio ? 2 : video ? 3 : image ? 1 : 0);
        row.put("is_music", audio ? 1 : 0);
        if (!keepMime || !row.containsKey("mime_type")) {
            String sub = ext.equals("mp3") ? "mpeg" : ext.equals("m4a") ? "mp4" : ext.equals("jpg") ? "jpeg" : ext;
            row.put("mime_type", audio ? "audio/" + sub : video ? "video/" + sub : image ? "image/" + sub : "application/octet-stream");
        }
        String stem = file.getName().contains(".") ? file.getName().substring(0, file.getName().lastIndexOf('.')) : file.getName();
        if (!row.containsKey("title")) row.put("title", probe.getOrDefault("title", stem));
        if (audio || video) {
            row.put("artist", probe.getOrDefault("artist", "<unknown>"));
            row.put("album", probe.getOrDefault("album", file.getParentFile().getName()));
            row.put("album_id", Math.abs((long) String.valueOf(row.get("album")).hashCode()));
            if (probe.containsKey("duration")) row.put("duration", Long.parseLong(probe.get("duration")));
            if (probe.containsKey("width")) row.put("width", Integer.parseInt(probe.get("width")));
            if (probe.containsKey("height")) row.put("height", Integer.parseInt(probe.get("height")));
        }
    }

    /** Brings the rows in line with the Download folder: new or changed files are described, vanished ones dropped. */
    private void scan() {
        List<File> files = new ArrayList<>();
        // Only the Download folder is walked, so a file placed elsewhere, such as under Music/ or
        // Movies/, gets a row only when it is inserted through this provider; the system's media
        // scanner covers all of shared storage.
        walk(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), files);
        for (File f : files) {
            try (Cursor c = db.query("files", new String[]{"_id", "_size", "date_modified", "is_pending"}, "_data = ?", new String[]{f.getPath()}, null, null, null)) {
                if (!c.moveToFirst()) {
                    ContentValues row = new ContentValues();
                    describe(row, f, false);
                    long from = renamedFrom(f);
                    if (from >= 0) {
                        db.update("files", row, "_id = " + from, null);
                        continue;
                    }
                    row.put("is_download", 1);
                    row.put("date_added", f.lastModified() / 1000);
                    db.insert("files", null, row);
                } else if (c.getInt(3) == 0 && (c.getLong(1) != f.length() || c.getLong(2) != f.lastModified() / 1000)) {
                    ContentValues row = new ContentValues();
                    describe(row, f, false);
                    db.update("files", row, "_id = " + c.getLong(0), null);
                }
            }
        }
        List<Long> gone = new ArrayList<>();
        try (Cursor c = db.query("files", new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) if (!new File(c.getString(1)).exists()) gone.add(c.getLong(0));
        }
        for (long id : gone) db.delete("files", "_id = " + id, null);
    }

    /** The row of a vanished file of the same size and time, which f was renamed from; -1 if none. */
    private long renamedFrom(File f) {
        try (Cursor c = db.query("files", new String[]{"_id", "_data"}, "_size = ? AND date_modified = ?",
                new String[]{String.valueOf(f.length()), String.valueOf(f.lastModified() / 1000)}, null, null, null)) {
            while (c.moveToNext()) if (!new File(c.getString(1)).exists()) return c.getLong(0);
        }
        return -1;
    }

    private static void walk(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) walk(f, out);
            else if (!f.getName().startsWith(".")) out.add(f);
        }
    }
}
