/*
 * Loads an image from a URL into an ImageView on a background thread, using an in-memory bitmap
 * cache and a view tag that records which URL the view already shows. onPreExecute skips the work
 * when the tag matches, or applies a cached bitmap and cancels. Otherwise doInBackground downloads
 * through the client singleton, checks the bytes by decoding them, writes them to a file and
 * compresses that file to at most 1024 by 1024. updateImageView then rounds and caches a fresh
 * result, sets it, optionally fades it in and tags the view. The view and activity are held
 * weakly, so a finished screen is not kept alive.
 */
package com.galmevan.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

public class BitmapFromUrlTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private final String url;
    private final WeakReference<Activity> activityWeakReference;
    private final boolean rounded;
    private final boolean useCache;
    /**
     * Set on the UI thread in onPreExecute and read again in doInBackground.
     */
    private boolean alreadyLoaded = false;
    /**
     * True when the bitmap came from the cache already processed, so updateImageView must not
     * round it or cache it again.
     */
    private boolean cached = false;
    private boolean fadeIn = true;

    public static class Builder {
        private final Activity activity;
        private final ImageView imageView;
        private final String url;
        /**
         * Builder fields default to false, so a built task does not fade in, round or use the
         * cache unless told to. The four-argument constructor, by contrast, turns the cache on.
         */
        private boolean fadeIn;
        private boolean rounded;
        private boolean useCache;

        public Builder(Activity activity, ImageView imageView, String url) {
            this.activity = activity;
            this.imageView = imageView;
            this.url = url;
        }

        public BitmapFromUrlTask build() {
            BitmapFromUrlTask task = new BitmapFromUrlTask(activity, imageView, url, rounded,
            useCache);
            task.setFadeIn(fadeIn);
            return task;
        }

        public Builder setFadeIn(boolean fadeIn) {
            this.fadeIn = fadeIn;
            return this;
        }

        public Builder setRounded(boolean rounded) {
            this.rounded = rounded;
            return this;
        }

        public Builder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }
    }

    public BitmapFromUrlTask(Activity activity, ImageView imageView, String url, boolean rounded, boolean useCache) {
        imageViewReference = new WeakReference<>(imageView);
        this.url = url;
        this.activityWeakReference = new WeakReference<>(activity);
        this.rounded = rounded;
        this.useCache = useCache;
    }

    public BitmapFromUrlTask(Activity activity, ImageView imageView, String url, boolean rounded) {
        this(activity, imageView, url, rounded, true);
    }

    public static String getCachedKey(String url, boolean rounded) {
        // Rounded and plain versions of the same URL are cached separately; for example, a.png
        // with rounded true gives the key a.png_true.
        return url + "_" + rounded;
    }

    public static boolean imageUrlLoaded(ImageView imageView, String url) {
        // A null or empty URL counts as already loaded, so no download is attempted; a missing
        // view counts as not loaded.
        if (url == null || url.isEmpty()) {
            return true;
        }

        if (imageView == null) {
            return false;
        }

        Object previousUrl = imageView.getTag(R.id.loadedUrl);
        return url.equals(previousUrl);
    }

    public static void resetUrlLoaded(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Clears the tag so the next task for the same URL loads again instead of being skipped.
        imageView.setTag(R.id.loadedUrl, null);
    }

    private void updateImageView(Bitmap bitmap) {
        try {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (cached) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    if (rounded) {
                        bitmap = Image.getRoundedShape(bitmap);
                    }
                    // The rounded bitmap is the one cached, matching the key that includes the
                    // rounded flag.
                    Cache.addBitmapToMemoryCache(getCachedKey(url, rounded), bitmap);
                    imageView.setImageBitmap(bitmap);
                }
                if(fadeIn) {
                    AnimationUtils.applyFadeInAnimation(imageView);
                }
                // The tag is set last, after the bitmap, so a failed update leaves the view able
                // to be reloaded.
                imageView.setTag(R.id.loadedUrl, url);
            }
        } catch(Throwable e) {
            Utils.events.logError("updateImageView Error", e);
            Log.e("BitmapFromUrlTask", "updateImageView Error", e);
        }
    }

    public Activity getActivity() {
        return activityWeakReference.get();
    }

    @Override
    protected void onPreExecute() {
        ImageView imageView = imageViewReference.get();
        alreadyLoaded = imageUrlLoaded(imageView, url);
        if (alreadyLoaded) {
            // cancel(false) makes the task skip onPostExecute; the alreadyLoaded check in
            // doInBackground covers a background run that starts anyway.
            this.cancel(false);
        } else if (useCache) {
            Bitmap bitmap = Cache.getBitmapFromMemCache(getCachedKey(url, rounded));
            if (bitmap != null) {
                Log.i("BitmapFromUrlTask", "onPreExecute: image loaded from cache " + url);
                cached = true;
                // The cached bitmap is applied right away on the UI thread, so no background work
                // is needed.
                updateImageView(bitmap);
                this.cancel(false);
            }
        }
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    @Override
    protected Bitmap doInBackground(Void... ignore) {
        if (url == null) {
            Log.e("BitmapFromUrlTask", "doInBackground: invalid url");
            return null;
        }
        ImageView imageView = imageViewReference.get();

        if (imageView == null) {
            Log.e("BitmapFromUrlTask", "doInBackground: invalid imageview");
            return null;
        }
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        if (alreadyLoaded) {
            Log.w("BitmapFromUrlTask", "doInBackground: image already loaded");
            return null;
        }

        // Second cache check, since another task may have filled the entry after onPreExecute ran.
        if (useCache) {
            Bitmap bitmap = Cache.getBitmapFromMemCache(getCachedKey(url, rounded));
            if (bitmap != null) {
                Log.i("BitmapFromUrlTask", "doInBackground: image loaded from cache " + url);
                cached = true;
                return bitmap;
            }
        }

        try {
            File file;
            byte [] arr;
            // 24 × 60 × 60000 ms = 86,400,000 ms. A fresh download is used while cached is false
            // or in debug builds; otherwise a copy up to that age is accepted.
            final long expiration = 24 * 60 * 60000L; // 1 day
            if (!cached || Utils.isDebug(activity)) {
                arr = GalmeVanClient.getInstance().getUrl(new URL(url));
            } else {
                arr = GalmeVanClient.getInstance().getCachedUrl(url, expiration);
            }
            if (arr != null && arr.length > 0) {
                // The decoded bitmap only checks that the bytes are an image; bytes that cannot be
                // decoded lead to null, and no file is written.
                Bitmap temp = BitmapFactory.decodeByteArray(arr, 0, arr.length);
                if (temp != null) {
                    // The file name comes from the URL's hash code, so the same URL always maps to
                    // the same file name.
                    file = FileUtils.writeStreamData(activity, arr, "bitmap_" + url.hashCode());
                    file.deleteOnExit();

                    Compressor compressor = new Compressor(activity);
                    compressor.setMaxHeight(1024);
                    compressor.setMaxWidth(1024);

                    // The bitmap returned is the compressed decode of the file, not temp.
                    return compressor.compressToBitmap(file);
                }
            }
        } catch (Throwable e) {
            Log.e("BitmapFromUrlTask", "unexpected error: " + url , e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // Nothing is applied if the activity is gone or no bitmap was produced, so the view is
        // left as it was.
        if (getActivity() == null || bmp == null) {
            return;
        }

        updateImageView(bmp);
    }
}
