/*
 * Holds one shared instance, created when the class loads, alongside a static LRU cache of
 * String-keyed objects with capacity 60.
 */
package app.core;

public final class SingletonCache {
    private static final SingletonCache instance = new SingletonCache();
    private static final androidx.collection.LruCache<String, Object> cache = new androidx.collection.LruCache<>(60);
    private final String tag = SingletonCache.class.getSimpleName();

    private SingletonCache() {
    }

    public static SingletonCache getInstance() {
        return instance;
    }
}
