/*
 * Memory cache of Bitmaps for Volley's ImageLoader, built on Android's LruCache. Both its capacity
 * and each entry's size are counted in kilobytes, so eviction follows bitmap memory rather than
 * the number of entries.
 */
package fr.quamedex.patv_mobile.http_requests;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

import fr.quamedex.patv_mobile.App;

public class LruBitmapCache extends LruCache<String, Bitmap>
        implements ImageLoader.ImageCache {
    public static int getDefaultLruCacheSize(App app) {
        // Example: a 256 MB heap limit gives 262144 KB, and an eighth of that makes a 32768 KB
        // cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use an eighth of the available memory, in kilobytes.
        maxMemory = maxMemory / 8;

        return maxMemory;
    }

    public LruBitmapCache(App app) {
        this(getDefaultLruCacheSize(app));
    }

    public LruBitmapCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    /**
     * The integer division means a bitmap under 1 KB counts as 0 toward the limit.
     */
    @Override
    protected int sizeOf(String key, Bitmap value) {
        //Measure cache size in kilobytes rather than number of items.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    public Bitmap getCachedBitmap(String url) {
        return get(url);
    }

    /**
     * Builds a key of the form "#W0#H0#S<ordinal>url", the form ImageLoader uses for an unsized
     * request with CENTER_INSIDE scaling; the 12 is only a capacity hint.
     */
    public String getCachedKey(String url) {
        return new StringBuilder(url.length() + 12).append("#W").append(0)
                .append("#H").append(0).append("#S")
                .append(ImageView.ScaleType.CENTER_INSIDE.ordinal()).append(url)
                .toString();
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }

    @Override
    public Bitmap getBitmap(String key) {
        return null;
    }
}
