package com.tallenex.tarikkhooneh.utils.cache;

import android.content.Context;
import android.os.Build;

/**
 * Static facade; every call is forwarded to the static cache held by LocalCacheAboveFourteen.
 */
public class LocalCache {

    private static LocalCacheAboveFourteen localCacheOld = null;

    private LocalCache() {
        // disable construction
    }
    /**
     * initialize the cache
     */
    public static void init(Context context) {
        // The LocalCacheAboveFourteen constructor is what installs memoryCache in its static
        // field, so init must run first.
        MemoryLruCache memoryCache = new MemoryLruCache(context);
        // determine which caching logic to use, based on the OS version
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT) {
            localCacheOld = new LocalCacheAboveFourteen(memoryCache);
        }
    }

    /**
     * get record from cache map
     *
     * @param key String
     * @param <T> Object Type
     * @return convert result as Object otherwise return null
     */
    public static <T> T get(final String key) {
        // The unchecked cast fails only at the caller's assignment, as a ClassCastException, if T
        // does not match the stored type.
        return LocalCacheAboveFourteen.get(key);
    }

    /**
     * put new record into cache map
     *
     * @param key   String
     * @param value Object
     * @param <T>   Object Type
     */
    public static <T> void put(final String key, final T value) {
        LocalCacheAboveFourteen.put(key, value);
    }

    /**
     * remove record from cache map
     *
     * @param key String
     * @param <T> Object Type
     * @return Object T, otherwise return null
     */
    public static <T> T remove(final String key) {
        return LocalCacheAboveFourteen.remove(key);
    }

    /**
     * determine items exist in cacheMap
     *
     * @param key String
     * @param <T> Object Type
     * @return boolean result
     */
    public static <T> boolean containsKey(final String key) {
        return LocalCacheAboveFourteen.containsKey(key);
    }

    /**
     * clear items from cacheMap
     */
    public static void clear() {
        LocalCacheAboveFourteen.clear();
    }

    /**
     * clear items to size
     *
     * @param maxSize int
     */
    public static void trimToSize(int maxSize) {
        // maxSize is measured in MemoryLruCache.sizeOf units, which count each entry as 1.
        LocalCacheAboveFourteen.trimToSize(maxSize);
    }

    /**
     * get size of cacheMap items
     *
     * @return int size
     */
    public static int getSize() {
        // Because each entry counts as 1, this is the number of entries.
        return LocalCacheAboveFourteen.getSize();
    }

}
