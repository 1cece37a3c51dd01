package com.galmevan.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;

import com.galmevan.android.R;

/**
 * Bitmap helpers: unit conversion, drawing resources to bitmaps, round crops and blur.
 */
public class Image {

    /** Size in dp of a drawable that has no size of its own, e.g. a shape. */
    private static final int DEFAULT_SIZE_DP = 100;

    /** Placeholder backgrounds for contacts without a photo; an address always gets the same one. */
    private static final int[] CONTACT_BACKGROUNDS = {
            R.drawable.contact_bg,
            R.drawable.contact_bg_blue,
            R.drawable.contact_bg_green,
            R.drawable.contact_bg_orange,
            R.drawable.contact_bg_purple
    };

    public static int convertDiptoPix(final Context context, final float dp) {
        return Math.round(convertDpToPixel(dp, context));
    }

    public static Float convertDpToPixel(final float dp, final Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Draws any drawable resource, bitmap or XML, to a bitmap.
     */
    public static Bitmap getResourceBitmap(final Resources resources, final int resId) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, resId, null);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int defaultSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP,
                resources.getDisplayMetrics()));
        return drawToBitmap(drawable, defaultSize);
    }

    public static Bitmap getBitmapFromXmlResource(final Context context, final int resId) {
        return getResourceBitmap(context.getResources(), resId);
    }

    /**
     * With useCache the bitmap is kept in {@link Cache}, for lists that draw the same resource
     * on every row.
     */
    public static Bitmap getBitmapFromXmlResource(final Context context, final int resId, final boolean useCache) {
        if (!useCache) {
            return getBitmapFromXmlResource(context, resId);
        }
        String key = "xml_resource_" + resId;
        Bitmap bitmap = Cache.getBitmapFromMemCache(key);
        if (bitmap == null) {
            bitmap = getBitmapFromXmlResource(context, resId);
            Cache.addBitmapToMemoryCache(key, bitmap);
        }
        return bitmap;
    }

    private static Bitmap drawToBitmap(final Drawable drawable, final int defaultSize) {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the drawable id of the placeholder background for this address.
     */
    public static int getContactBackground(final String address) {
        if (address == null) {
            return CONTACT_BACKGROUNDS[0];
        }
        return CONTACT_BACKGROUNDS[(address.hashCode() & 0x7fffffff) % CONTACT_BACKGROUNDS.length];
    }

    /**
     * The default header background, used when there is no contact photo to blur.
     */
    public static Bitmap getBackGroundImage(final Context context) {
        return getBitmapFromXmlResource(context, R.drawable.yelo_bg);
    }

    /**
     * Returns a new, mutable bitmap with the image cropped to a centred circle.
     */
    public static Bitmap getRoundedShape(final Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }

    /**
     * Draws the mask over the target in place, stretched to size by size pixels (the target's
     * own size when size is 0 or less).
     */
    public static void overlay(final Bitmap target, final Bitmap mask, final int size) {
        int width = size > 0 ? size : target.getWidth();
        int height = size > 0 ? size : target.getHeight();
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(mask, null, new Rect(0, 0, width, height), paint);
    }

    /**
     * Box blur, three passes each way, which comes close to a gaussian blur.
     */
    public static class Blur {

        private static final int PASSES = 3;

        /**
         * Returns a blurred copy of the bitmap; the source is not changed.
         */
        public static Bitmap fastblur(final Context context, final Bitmap source, final int radius) {
            Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
            if (radius < 1) {
                return bitmap;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            int[] buffer = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int pass = 0; pass < PASSES; pass++) {
                blurPass(pixels, buffer, width, height, radius);
                blurPass(buffer, pixels, height, width, radius);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }

        /**
         * Averages each row of in over a window of 2 * radius + 1 pixels (edges clamped) and
         * writes the result transposed into out, so calling it twice blurs both directions.
         */
        private static void blurPass(final int[] in, final int[] out, final int width, final int height, final int radius) {
            int window = radius * 2 + 1;
            for (int y = 0; y < height; y++) {
                int row = y * width;
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = -radius; i <= radius; i++) {
                    int p = in[row + clamp(i, width)];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                for (int x = 0; x < width; x++) {
                    out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                    int pOut = in[row + clamp(x - radius, width)];
                    int pIn = in[row + clamp(x + radius + 1, width)];
                    a += (pIn >>> 24) - (pOut >>> 24);
                    r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                    g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                    b += (pIn & 0xff) - (pOut & 0xff);
                }
            }
        }

        private static int clamp(final int i, final int length) {
            return i < 0 ? 0 : (i >= length ? length - 1 : i);
        }
    }
}
