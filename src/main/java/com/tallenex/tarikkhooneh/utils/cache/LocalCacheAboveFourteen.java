package com.tallenex.tarikkhooneh.utils.cache;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

/**
 * The cache sits in a static field, so the most recently constructed instance decides which cache
 * every static method uses.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LocalCacheAboveFourteen implements ComponentCallbacks2 {
    private static MemoryLruCache cacheMap = null;
    private static int appDetailsCount = 0;
    public LocalCacheAboveFourteen(MemoryLruCache cacheMap) {

        LocalCacheAboveFourteen.cacheMap = cacheMap;
    }
    /**
     * get record from cache map
     * @param key String
     * @param <T> Object Type
     * @return convert result as Object otherwise return null
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(final String key) {
        return (T) cacheMap.get(key);
    }

    /**
     * put new record into cache map
     * @param key String
     * @param value Object
     * @param <T> Object Type
     */
    public static <T> void put(final String key, final T value) {
        Log.v("LocalCache > put: ", "key; " + key);
        // LruCache.put throws NullPointerException for a null key or value.
        cacheMap.put(key, value);
    }

    /**
     * remove record from cache map
     * @param key String
     * @param <T> Object Type
     * @return Object T, otherwise return null
     */
    @SuppressWarnings("unchecked")
    public static <T> T remove(final String key) {
        return (T) cacheMap.remove(key);
    }

    /**
     * determine items exist in cacheMap
     * @param key String
     * @param <T> Object Type
     * return boolean result
     */
    public static <T> boolean containsKey(final String key) {
        // Uses get, so a hit also marks the entry as most recently used.
        return cacheMap.get(key) != null;
    }

    /**
     * clear items from cacheMap
     */
    public static void clear() {
        cacheMap.evictAll();
        Log.v("LocalCache > clear: ", "all items cleared ");
    }

    /**
     * clear items to size
     * @param maxSize int
     */
    public static void trimToSize(int maxSize) {

        cacheMap.trimToSize(maxSize);
        Log.v("LocalCache > trimToSize: ", "to maxSize cleared ");
    }

    /**
     * get size of cacheMap items
     * @return int size
     */
    public static int getSize() {
        return cacheMap.size();
    }

    /**
     * Levels compare numerically: MODERATE (60) is above BACKGROUND (40), so the checks must stay
     * in this order; lower levels such as UI_HIDDEN (20) change nothing.
     */
    @Override
    public void onTrimMemory(int level) {
        // evict everything under heavy pressure, halve the cache when in background
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            cacheMap.evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            // Integer division: 10 entries trim to 5, and a single entry trims to 0, emptying the
            // cache.
            cacheMap.trimToSize(cacheMap.size() / 2);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // nothing to do here.
    }

    @Override
    public void onLowMemory() {
        // Same as clear(): everything is evicted.
        clear();
    }
}
