/*
 * Holds one drawable per media id. A ConcurrentHashMap allows access from several threads at once,
 * but it accepts no null keys or values.
 */
package cache;

import android.graphics.drawable.Drawable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thumbnails of the file lists by media id; the list adapters read it on worker threads.
 */
public class ImageCache {
    public final Map<String, Drawable> drawables = new ConcurrentHashMap<>();
}
