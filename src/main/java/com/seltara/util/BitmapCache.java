/*
 * Image memory cache for Volley's ImageLoader. Every instance reads and writes one static LruCache
 * keyed by the string Volley passes, so cached images outlive any single loader.
 */
package com.seltara.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley 图片缓存，所有实例共用一个内存缓存
 */
public class BitmapCache implements ImageCache {

    /**
     * Capacity is one eighth of the VM's maximum heap in bytes, and sizeOf counts each bitmap's
     * bytes, so the limit and the sizes share units. With a 256 MB heap the cache holds up to 32
     * MB, evicting the least recently used entries first.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
