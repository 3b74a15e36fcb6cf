// Stand-in for kosalgeek PhotoUtil (GalleryPhoto): the gallery pick intent and the picked image's file path.
package com.kosalgeek.android.photoutil;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GalleryPhoto {
    private final Context context;
    private Uri photoUri;

    public GalleryPhoto(Context context) {
        this.context = context;
    }

    public Intent openGalleryIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * A file path for the picked image: the path of a file:// uri, the MediaStore DATA column of a
     * content:// uri, or else a copy of its content in the cache dir. Null when none can be had.
     */
    public String getPath() {
        Uri uri = photoUri;
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String displayName = null;
        try {
            Cursor c = resolver.query(uri, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int data = c.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (data >= 0 && !c.isNull(data)) {
                            String path = c.getString(data);
                            if (path != null && new File(path).canRead()) return path;
                        }
                        int name = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (name >= 0 && !c.isNull(name)) displayName = c.getString(name);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (RuntimeException ignored) {
            // no such column or provider: fall back to copying the content
        }
        // The copy to the cache dir is an extra fallback of this stub. The library only resolves a
        // real path through the MediaStore and does not copy content.
        return copyToCache(resolver, uri, displayName);
    }

    private String copyToCache(ContentResolver resolver, Uri uri, String displayName) {
        String name = displayName == null ? "" : displayName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.lastIndexOf('.') <= 0) {
            String ext = null;
            String type = resolver.getType(uri);
            if (type != null) ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            name = (name.isEmpty() ? "picked" : name) + "." + (ext == null ? "jpg" : ext);
        }
        File out = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + name);
        try {
            InputStream in = resolver.openInputStream(uri);
            if (in == null) return null;
            try {
                OutputStream os = new FileOutputStream(out);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
                } finally {
                    os.close();
                }
            } finally {
                in.close();
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            out.delete();
            return null;
        }
    }
}
