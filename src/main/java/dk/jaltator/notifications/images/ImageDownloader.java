/*
 * Downloads an image from a URL on one background thread that all instances share, and decodes it
 * to a Bitmap. It then posts exactly one callback to the main looper: onSuccess with the bitmap,
 * or onFailure with the cause. Because the thread is shared, downloads run one after another.
 */
package dk.jaltator.notifications.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches and decodes a notification image off the main thread; the callback runs on the main thread. */
public class ImageDownloader {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface ImageDownloadCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure(Exception e);
    }

    public void downloadImage(Context context, final String url, final ImageDownloadCallback callback) {
        // The Handler is bound to the main looper, so the callbacks reach the main thread
        // whichever thread calls downloadImage.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception failure = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for bytes that are not an image. That case is
                    // turned into an IOException, so callers never get onSuccess with a null
                    // bitmap.
                    if (bitmap == null) failure = new IOException("Image does not decode: " + url);
                } catch (Exception e) {
                    // Catches bad URLs, I/O errors and runtime errors from decoding;
                    // try-with-resources has already closed the stream.
                    failure = e;
                }
                // These values are copied into final locals so the inner Runnable can capture
                // them.
                final Bitmap result = bitmap;
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(error);
                        }
                    }
                });
            }
        });
    }
}
