/*
 * Keeps decoded bitmaps in one process-wide LRU cache, sized to an eighth of the app's memory
 * class and measured in kilobytes. init must run before the other methods, since they use the
 * cache field directly.
 */
package com.galmevan.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

public class Cache {

    private static LruCache<String, Bitmap> mMemoryCache;

    public static void init(Context context) {
        if (mMemoryCache == null) {
            ActivityManager am =  ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

            // For example, a memory class of 128 MB gives 16 MB, so the cache holds 16384 KB of
            // bitmaps.
            int cacheSize = am.getMemoryClass()*1024*1024/8;
            Log.w("Cache", "init: cache size MB:" + cacheSize/(1024*1024));
            // entries are measured in kilobytes
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize / 1024){
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Bitmaps smaller than 1 KB count as 0 toward the limit.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    public static void clear() {
        mMemoryCache.evictAll();
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (bitmap == null) { return; }
        mMemoryCache.put(key, bitmap);
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public static Bitmap getImageResourceFromCache(Context ctx, int resId) {
        String resourceKey = "resource_" + resId;
        Bitmap bmp =  mMemoryCache.get(resourceKey);

        // On a miss, the resource is decoded and cached under resource_ plus its id. Without a
        // context, only a cached copy can be returned.
        if (bmp == null && ctx != null) {
            try {
                bmp = BitmapFactory.decodeResource(ctx.getResources(), resId);
                if (bmp == null) {
                    return null;
                } else {
                    mMemoryCache.put(resourceKey, bmp);
                }
            } catch (Throwable e ) {
                Log.e("Cache", "getImageResourceFromCache", e);
                Utils.events.logError("getImageResourceFromCache", e);
            }
        }
        return bmp;
    }
}
