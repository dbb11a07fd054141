package com.adobe.target.mobile.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.adobe.target.mobile.core.util.MobileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Loads offer images: each URL is downloaded once into the app's cache directory, then decoded
 * scaled down to the requested size off the main thread and set on the view on the main thread.
 */
public class Storage {
    private static final String TAG = Storage.class.getSimpleName();
    private static final int TIMEOUT_MS = 10000;

    private final File cacheDirectory;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Storage(Context context) {
        cacheDirectory = new File(context.getCacheDir(), "target_images");
    }

    public void loadImage(final String url, final ImageView imageView, final int width,
                          final int height, final ImageLoaderCallback callback) {
        MobileUtils.primaryExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = decode(fetch(url), width, height);
                } catch (IOException | RuntimeException e) {
                    // Reported as a failure, so the offer still completes.
                    Log.e(TAG, "Unable to load image " + url + ": " + e.getMessage());
                }
                deliver(bitmap, imageView, callback);
            }
        });
    }

    private void deliver(final Bitmap bitmap, final ImageView imageView,
                         final ImageLoaderCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null) {
                    callback.onFailure();
                    return;
                }
                imageView.setImageBitmap(bitmap);
                callback.onSuccess();
            }
        });
    }

    /**
     * @return the cached file of the URL, downloaded first when it is not cached yet
     */
    private File fetch(String url) throws IOException {
        File file = new File(cacheDirectory, fileName(url));
        if (file.exists()) {
            return file;
        }
        if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
            throw new IOException("cannot create " + cacheDirectory);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Written under a temporary name, so an interrupted download is never taken as cached.
        File partial = new File(cacheDirectory, file.getName() + ".part");
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
        if (!partial.renameTo(file)) {
            throw new IOException("cannot store " + file);
        }
        return file;
    }

    /**
     * Decodes at the largest power-of-two reduction that still covers width x height; at full size
     * when either is 0.
     */
    private static Bitmap decode(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        options.inSampleSize = 1;
        while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            // Not an image: dropped, so a later load downloads it again.
            file.delete();
        }
        return bitmap;
    }

    private static String fileName(String url) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return Integer.toHexString(url.hashCode());
        }
    }
}
