// Takes a full-size photo with the camera app into a file.
package com.solvovel.ladycarepartner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Starts the camera app with a new .jpg file as output. The result comes back with request code 1
 * to the Activity or Fragment given to the constructor; the file's path is in mCurrentPhotoPath.
 */
public class CameraUtil {
    Context context;
    Activity activity;
    Fragment fragment;
    String mCurrentPhotoPath;

    public CameraUtil(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public CameraUtil(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Does nothing when no camera app can take the request.
     */
    public void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
            Log.d("camera", "no camera app");
            return;
        }
        try {
            File photoFile = createImageFile();
            Uri photoURI = FileProvider.getUriForFile(context, "com.solvovel.ladycarepartner.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (fragment != null) {
                fragment.startActivityForResult(takePictureIntent, 1);
            } else {
                activity.startActivityForResult(takePictureIntent, 1);
            }
        } catch (Exception e) {
            Log.d("camera", e.toString());
        }
    }

    /**
     * Creates an empty file such as JPEG_20240305_101500_123.jpg in the app's pictures folder.
     */
    private File createImageFile() throws Exception {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            storageDir = new File(context.getFilesDir(), "Pictures");
        }
        storageDir.mkdirs();
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Asks the media scanner to add the taken photo to the device gallery.
     */
    public void galleryAddPic() {
        if (mCurrentPhotoPath == null) {
            return;
        }
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(mCurrentPhotoPath)));
        context.sendBroadcast(mediaScanIntent);
    }
}
