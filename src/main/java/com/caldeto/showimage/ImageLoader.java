/*
 * Loads bitmaps for image views off the main thread and posts them back to the UI thread. display
 * records the latest path for a view and queues a LoadRunnable on a five-thread pool. The runnable
 * fetches bytes over HTTP, from a content resolver or from a file, decodes them with optional
 * downsampling, and hands the result to a DisplayRunnable. That final step drops any result whose
 * path is no longer the one recorded for the view. The remote and content flags are copied into
 * each runnable when it is built, so display must set them before queueing.
 */
package com.caldeto.showimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    public boolean isRemote = false;
    public boolean isContentUri = false;
    public ContentResolver contentResolver = null;
    /**
     * Latest requested path per view. Weak keys let a view be collected while a load for it is
     * still queued, and the synchronized wrapper guards access from the pool and UI threads.
     */
    private final Map pathByView = Collections.synchronizedMap(new WeakHashMap());
    private int placeholderResId = 2131755008;
    /**
     * At most five loads run at once; further submissions wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Returns the largest power of two that keeps both halved sides above the request. Example:
     * 4000x3000 with 512x512 halves to 2000x1500; 2000 and 1500 both exceed 512, giving 2, then
     * 1000 and 750 give 4, then 500 fails, so 4 is returned and the decode is 1000x750. An image
     * already within the request returns 1.
     */
    public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads the entire stream into memory, then uses the byte array for both bounds
     * probing and decoding, downsampling large images.
     */
    private Bitmap decodeStreamToBitmap(InputStream in) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf;
        try {
            byte[] tmp = new byte[2048];
            int n;
            // read returns -1 at end of stream, which ends the loop; any exception while reading
            // gives null, which the display step turns into the placeholder.
            while ((n = in.read(tmp)) > 0) {
                bos.write(tmp, 0, n);
            }
            bos.close();
            buf = bos.toByteArray();
        } catch (Exception ignored) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buf, 0, buf.length, options);

        final int height = options.outHeight;
        final int width = options.outWidth;
        // Only data over 2 MiB, or with a side of 2048 or more, is sampled toward 512x512 and
        // decoded as RGB_565 (two bytes per pixel instead of four). A 1500x1000 image of 1 MiB
        // decodes at full size in ARGB_8888.
        if (buf.length > 2 * 1024 * 1024 || height >= 2048 || width >= 2048) {
            options.inSampleSize = calculateInSampleSize(options, 512, 512);
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        // Must be cleared, or the second decode would again return only bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
    }

    /** Loads the bitmap over HTTP, from a content URI or from the local file system. */
    private Bitmap loadBitmap(String uri, boolean isRemote, boolean isContentUri) {
        Bitmap bitmap = null;
        if (isRemote) {
            try {
                URL url = new URL(uri);
                // Uses 30-second connect and read timeouts; any failure, including an HTTP error
                // status thrown by getInputStream, returns null.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                InputStream inputStream = connection.getInputStream();
                bitmap = decodeStreamToBitmap(inputStream);
                connection.disconnect();
            } catch (Exception e) {
                return null;
        }
    }   else if (!isRemote)  {
        // Content URIs go through the loader's contentResolver field; any other local path is
        // treated as a file path.
        if (isContentUri) {
            bitmap = decodeContentUri(uri);
        } else {
            bitmap = decodeFile(uri);
        }
    }
    return bitmap;
}

    /**
     * The runnable is built here on the calling thread, so its field initializers capture the
     * flags that display has just stored.
     */
    private void submitLoad(String path, ImageView imageView) {
        ImageTarget target = new ImageTarget(path, imageView);
        executor.submit(new LoadRunnable(target));
    }

    /**
     * The resolver and placeholder are stored on the loader, not per request. Each queued load
     * keeps the flags it was given.
     */
    public void display(String path, int placeholderResId, ImageView imageView, boolean isRemote, boolean isContentUri, ContentResolver contentResolver) {
        this.isRemote = isRemote;
        this.isContentUri = isContentUri;
        this.contentResolver = contentResolver;
        this.placeholderResId = placeholderResId;
        // Recorded before queueing so that a result arriving for an earlier path of the same view
        // is discarded.
        pathByView.put(imageView, path);
        submitLoad(path, imageView);
    }

    /** Decodes image and scales it to reduce memory consumption. */
    public Bitmap decodeFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        final int height = options.outHeight;
        final int width = options.outWidth;
        File imageFile = new File(filePath);
        // length is 0 for a missing file; the final decode then returns null and the placeholder
        // is shown.
        long fileSize = imageFile.length();
        if (fileSize > 2 * 1024 * 1024 || height >= 2048 || width >= 2048) {
            options.inSampleSize = calculateInSampleSize( options, 512, 512);
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Decodes the whole stream at full size, with no sampling. A FileNotFoundException leaves the
     * stream null, so the result is null.
     */
    public Bitmap decodeContentUri(String uri) {
        Uri uriAddress = Uri.parse(uri);
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = contentResolver.openInputStream(uriAddress);
    } catch (FileNotFoundException e) {}
    if (inputStream != null) {
        bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {}
    }
    return bitmap;
}

    /**
     * Package-private, so loaders are created only within this package.
     */
    ImageLoader() {}

    private static class ImageTarget {
        public String path;
        public ImageView imageView;
        public ImageTarget(String p, ImageView i) {
        this.path = p;
        this.imageView = i;
    }
}

    /**
     * Runs on a pool thread. The view's context must be an Activity, because the result is posted
     * with runOnUiThread and views may only be changed on the UI thread.
     */
    class LoadRunnable implements Runnable {
        ImageTarget target;
        /**
         * Copied when the runnable is constructed, so a later display call with other flags does
         * not change how this load fetches.
         */
        final boolean remote = isRemote, contentUri = isContentUri;
        LoadRunnable(ImageTarget target) {
        this.target = target;
    }
        @Override
        public void run() {
            Bitmap bmp = loadBitmap(target.path, remote, contentUri);
            DisplayRunnable displayRunnable = new DisplayRunnable(bmp, target);
            Activity a = (Activity) target.imageView.getContext();
            a.runOnUiThread(displayRunnable);
        }
    }

    /**
     * Runs on the UI thread and applies the result of one finished load.
     */
    class DisplayRunnable implements Runnable {
        Bitmap bitmap;
        ImageTarget target;
        public DisplayRunnable(Bitmap b, ImageTarget t) {
        this.bitmap = b;
        this.target = t;
    }
        @Override
        public void run() {
            // A view given a newer path since then waits for that load. A failed load shows the
            // placeholder instead.
            if (!Objects.equals(pathByView.get(target.imageView), target.path)) {
                return;
            }
            if (bitmap != null) {
                target.imageView.setImageBitmap(bitmap);
            } else {
                target.imageView.setImageResource(placeholderResId);
            }
        }
    }
}
