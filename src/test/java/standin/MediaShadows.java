// Stands in for the device's media decoders under Robolectric: MediaMetadataRetriever and MediaPlayer read lengths, tags and frames from the real file.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public final class MediaShadows {
    private MediaShadows() {}

    /** Per test (Robolectric resets both): MediaPlayer lengths from ffprobe; file descriptors named by their file's path. */
    public static void install() {
        // Registered for each test, because Robolectric clears the provider between tests.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            long ms = Ffmpeg.durationMs(source(ds));
            // A negative duration gives no MediaInfo; otherwise the milliseconds are narrowed to
            // int, with a preparation delay of 0.
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
        });
        // The offset is ignored, so a descriptor opened partway into a file is keyed by the whole
        // file's path, which source() later reads back.
        DataSource.setFileDescriptorTransform((fd, offset) -> path(fd));
    }

    /** The path or URL a DataSource was made from (a descriptor's file once install() ran). */
    static String source(DataSource ds) {
        // This reads the private string key by reflection; on failure it returns null, and
        // Retriever then answers only from the shadow's own tables.
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return Ffmpeg.source((String) f.get(ds));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * This reads the descriptor's int field and resolves the link /proc/self/fd/N, so descriptor
     * 42 names the file behind /proc/self/fd/42.
     */
    private static String path(FileDescriptor fd) {
        try {
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).toString();
        } catch (Exception e) {
            // On any failure, such as no /proc or denied reflection, this falls back to the
            // default object string, which is not a file path.
            return fd.toString();
        }
    }

    /** Listed in robolectric.properties (shadows=standin.MediaShadows$Retriever). Values given with addMetadata/addFrame still win. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Null until setDataSource runs, or when source() failed; while it is null, every fallback
         * below returns the shadow's own answer unchanged.
         */
        private String src;

        @Override
        public void setDataSource(DataSource ds) {
            // super runs first so the shadow records the source that its addMetadata and addFrame
            // tables are looked up by.
            super.setDataSource(ds);
            src = source(ds);
        }

        @Implementation
        @Override
        protected String extractMetadata(int key) {
            String v = super.extractMetadata(key);
            // A registered value or a missing source returns early, so ffprobe is asked only for
            // keys the test did not set.
            if (v != null || src == null) return v;
            // This probes on every lookup that reaches this line; keys outside the switch give
            // null even when the file has them.
            Map<String, String> p = Ffmpeg.probe(src);
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION: return p.get("duration");
                case MediaMetadataRetriever.METADATA_KEY_TITLE: return p.get("title");
                case MediaMetadataRetriever.METADATA_KEY_ARTIST: return p.get("artist");
                case MediaMetadataRetriever.METADATA_KEY_ALBUM: return p.get("album");
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return p.get("width");
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return p.get("height");
                case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO: return p.get("hasAudio");
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO: return p.get("hasVideo");
                default: return null;
            }
        }

        /**
         * Zero width and height ask for the frame at its own size; the option and params of the
         * callers are not passed on, so the frame depends only on time and size.
         */
        private Bitmap frame(Bitmap given, long timeUs, int w, int h) {
            if (given != null || src == null) return given;
            byte[] png = Ffmpeg.frame(src, timeUs, w, h);
            return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            return frame(super.getFrameAtTime(timeUs, option, params), timeUs, 0, 0);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            return frame(super.getFrameAtTime(timeUs, option), timeUs, 0, 0);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime() {
            // -1 matches the platform's no-argument getFrameAtTime, which passes -1 as the time.
            return frame(super.getFrameAtTime(), -1, 0, 0);
        }

        @Implementation
        @Override
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int w, int h) {
            return frame(super.getScaledFrameAtTime(timeUs, option, w, h), timeUs, w, h);
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int w, int h, MediaMetadataRetriever.BitmapParams params) {
            // This drops params and reuses the four-argument override, so registered frames still
            // win over ffmpeg.
            return getScaledFrameAtTime(timeUs, option, w, h);
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            // The cover always comes from ffmpeg, and the shadow's own table is never consulted.
            return src == null ? null : Ffmpeg.cover(src);
        }
    }
}
