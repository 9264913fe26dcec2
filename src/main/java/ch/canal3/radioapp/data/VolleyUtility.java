/*
 * Builds one Volley request queue and one image loader on first use and hands out that same
 * instance afterwards. getInstance is synchronized, so two threads asking at once still get one
 * instance, and it is built from the application context, so it holds no activity. The image
 * loader keeps decoded bitmaps in memory, keyed by URL.
 */
package ch.canal3.radioapp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue and one image loader for the whole app.
 */
public class VolleyUtility {

    private static final int IMAGE_CACHE_ENTRIES = 20;

    private static VolleyUtility instance;

    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleyUtility(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts each entry as 1, so this holds 20 bitmaps whatever
            // their size; storing a 21st evicts the one used least recently.
            private final LruCache<String, Bitmap> cache = new LruCache<>(IMAGE_CACHE_ENTRIES);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleyUtility getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyUtility(context.getApplicationContext());
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
