/*
 * An LruCache from String keys to any objects, sized from the device's per-app memory class. The
 * constructor computes the capacity with getCacheSize before super runs. It then stores the
 * context in a static field that getMemoryClassSize reads later. sizeOf defers to LruCache's
 * default, which counts each entry as one.
 */
package com.tallenex.tarikkhooneh.utils.cache;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

public class MemoryLruCache extends LruCache<String,Object> {
    //mem size ratio
    private static Context context = null;
    /**
     * Read only by getSafeMemoryCacheSize; getCacheSize divides by 8 directly.
     */
    private static final float MEMORY_SIZE_RATIO = 1f / 8;

    public MemoryLruCache(Context context) {
        super(getCacheSize(context));
        MemoryLruCache.context = context;
    }

    @Override
    protected int sizeOf(String key, Object value) {
        return super.sizeOf(key, value);
    }

    /**
     * Depends on a MemoryLruCache having been constructed already, since it reads the static
     * context.
     */
    public static int getMemoryClassSize() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getMemoryClass();
    }

    /**
     * @param context Context
     * @return set cache memory capacity based on clients mobile device
     */
    public static int getCacheSize(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int cacheSize = activityManager.getMemoryClass();
        Log.v("getCacheSize > getMemoryClass: ", "" + cacheSize);

        // Example: a memory class of 64 MB gives 1024 * 1024 * 64 / 8 = 8388608. The product uses
        // int arithmetic, so a memory class of 2048 or more overflows.
        cacheSize = (1024 * 1024 * cacheSize) / 8; // we'll allowed to 1/8 of our app's available RAM
        Log.v("getCacheSize > calculated cacheSize for device: ", "" + cacheSize);

        return cacheSize;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getSafeMemoryCacheSize(Context context){
        int memClass;

        ActivityManager activityManager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // The larger heap figure is used only when the manifest enables a large heap.
        boolean largeHeap = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memClass = activityManager.getLargeMemoryClass();
        } else {
            memClass = activityManager.getMemoryClass();
        }
        return (int)(1024 * 1024 * memClass * MEMORY_SIZE_RATIO);
    }
}
