// Stand-in for kosalgeek PhotoUtil (ImageLoader): decodes an image file, scaled down by a power of two near the requested size.
package com.kosalgeek.android.photoutil;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageLoader {
    private String path;
    private int width = 512;
    private int height = 512;

    private ImageLoader() {
    }

    public static ImageLoader init() {
        return new ImageLoader();
    }

    public ImageLoader from(String path) {
        this.path = path;
        return this;
    }

    public ImageLoader requestSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Throws FileNotFoundException when the file is missing or is not a decodable image. */
    public Bitmap getBitmap() throws FileNotFoundException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No image file: " + path);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new FileNotFoundException("Not an image: " + path);
        }
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new FileNotFoundException("Cannot decode image: " + path);
        }
        return bitmap;
    }

    public Drawable getImageDrawable() throws FileNotFoundException {
        return new BitmapDrawable(Resources.getSystem(), getBitmap());
    }
}
