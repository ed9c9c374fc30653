package com.lantalix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.lantalix.util.LogUtils.LOGD;
import static com.lantalix.util.LogUtils.makeLogTag;

/**
 * Loads images into views off the main thread. A url is either a remote http(s) url, fetched as
 * is, or a local file url that may carry "s" (the size to decode to) and PARAM_ALTERNATIVE (the
 * encoded remote url to load when the file cannot be read). Only the last url asked for a view is
 * set on it, so a late result never replaces a newer one on a recycled view. A failed load leaves
 * the view as it is.
 */
public class ImageLoader {
    private static final String TAG = makeLogTag(ImageLoader.class);

    public static final String PARAM_ALTERNATIVE = "alt";
    private static final String PARAM_SIZE = "s";

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * At most three loads run at once; the rest wait in the queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    // The url last asked for each view; touched on the main thread only.
    private static final Map<ImageView, String> sRequests = new WeakHashMap<>();

    public static void load(String url, ImageView view) {
        load(url, view, false);
    }

    /**
     * The flag is passed as true for photos and previews, never for avatars; the callers do not
     * say what it changes, and loading is the same either way.
     */
    public static void load(final String url, final ImageView view, boolean photo) {
        // Clearing the entry means a load still pending for this view is never set on it.
        if (TextUtils.isEmpty(url)) {
            sRequests.remove(view);
            view.setImageDrawable(null);
            return;
        }
        // Registered before the work starts, so a later call for the same view overrides this one.
        sRequests.put(view, url);
        // Read on the calling thread; it is 0 before layout, and the display size is then used.
        final int viewSize = Math.max(view.getWidth(), view.getHeight());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(Uri.parse(url), viewSize);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, where sRequests is read. A null bitmap leaves
                        // the view unchanged.
                        if (bitmap != null && url.equals(sRequests.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap loadBitmap(Uri uri, int viewSize) {
        // Every url that is not a file url is fetched over the network.
        if (!"file".equals(uri.getScheme())) {
            return loadRemoteImage(uri);
        }
        String size = uri.getQueryParameter(PARAM_SIZE);
        // "s" takes precedence over the view size, which takes precedence over the display size.
        int target = !TextUtils.isEmpty(size) ? Integer.parseInt(size)
                : viewSize > 0 ? viewSize : getDisplaySize();
        File file = new File(uri.getPath());
        Bitmap bitmap = file.canRead() ? decodeFile(file.getPath(), target) : null;
        String alternative = uri.getQueryParameter(PARAM_ALTERNATIVE);
        // The alternative is tried only when the file gave no bitmap, whether it was unreadable or
        // undecodable.
        if (bitmap == null && !TextUtils.isEmpty(alternative)) {
            bitmap = loadRemoteImage(Uri.parse(alternative));
        }
        return bitmap;
    }

    private static Bitmap decodeFile(String path, int target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size is known before any pixels
        // are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = getSampleSize(options, target);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of two that keeps the longer side at or above the target size.
     */
    private static int getSampleSize(BitmapFactory.Options options, int target) {
        int longer = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // For example, with a longer side of 4000 and a target of 1080: 2000 ≥ 1080 gives 2, and
        // 1000 stops the loop, so the decode is 2000 px. A target of 0 keeps 1.
        while (target > 0 && longer / (sampleSize * 2) >= target) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static int getDisplaySize() {
        // System resources need no Context and give the full display in pixels.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Fetches the image over HTTP on the calling thread; null when it cannot be fetched or read.
     */
    public static Bitmap loadRemoteImage(Uri uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Connecting and reading each time out after 15 s.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status but 200 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOGD(TAG, "status " + connection.getResponseCode() + " for " + uri);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            LOGD(TAG, "cannot load " + uri + ": " + e);
            return null;
        } finally {
            // Disconnects on every path, including the early return.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Decodes a local image (file or content uri) on the calling thread, scaled down to about the
     * display size; null when it cannot be read.
     */
    public static Bitmap loadLocalImage(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            options.inSampleSize = getSampleSize(options, getDisplaySize());
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            LOGD(TAG, "cannot load " + uri + ": " + e);
            return null;
        }
    }
}
