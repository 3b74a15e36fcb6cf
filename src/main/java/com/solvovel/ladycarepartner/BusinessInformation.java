/*
 * Collects a business's website, phone number, description and one photo, and submits them to the
 * Business_InsertInformation SOAP service. showDialog asks for storage and camera permissions,
 * then offers camera capture through CameraUtil or the gallery picker. onActivityResult loads the
 * chosen picture, Base64-encodes it into encodedImage and sets extension. openGallery checks the
 * photo and phone, then starts AsyncCallWS. That task runs onProcess off the UI thread to fill
 * result, and fetchData then parses the reply and opens BusinessGallery on success.
 */
package com.solvovel.ladycarepartner;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kosalgeek.android.photoutil.CameraPhoto;
import com.kosalgeek.android.photoutil.GalleryPhoto;
import com.kosalgeek.android.photoutil.ImageBase64;
import com.kosalgeek.android.photoutil.ImageLoader;

import java.io.FileNotFoundException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BusinessInformation extends AppCompatActivity {

    EditText website, phone, about;
    CameraPhoto cameraPhoto;
    GalleryPhoto galleryPhoto;
    CameraUtil cu;
    /**
     * Request code that opengall passes to startActivityForResult and onActivityResult matches to
     * tell gallery picks from camera captures.
     */
    final int GALLERY_REQUEST = 22131;
    /**
     * File path of the last photo that loaded. Its file name is shown in the profilepicture view
     * and extension is derived from it.
     */
    String selectedPhoto = "";
    /**
     * Holds the file suffix including the dot. It stays empty until onActivityResult has loaded a
     * picked or captured photo, and openGallery refuses to submit while it is empty.
     */
    String extension = "";
    /**
     * Base64 text of the photo, loaded with requestSize(512, 512). Only onActivityResult sets it,
     * and onProcess sends it as image_encoded.
     */
    String encodedImage;
    /**
     * Written by onProcess on the background thread and read by fetchData on the UI thread.
     * AsyncTask runs onPostExecute only after doInBackground returns, so the read always sees the
     * finished value.
     */
    String result;
    /**
     * Read from the MyPref preferences in onCreate. They are "" when the keys are absent and are
     * sent to the service unchanged.
     */
    String BusID, userID;
    /**
     * One progress dialog, shown in AsyncCallWS.onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Changes the process-wide default locale, so any locale-sensitive formatting in the app
        // uses English rules from here on.
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_business_information);

        galleryPhoto = new GalleryPhoto(getApplicationContext());
        cameraPhoto = new CameraPhoto(getApplicationContext());

        dialog = new ProgressDialog(BusinessInformation.this);
        dialog.setMessage("Loading ...");

        website = (EditText) findViewById(R.id.website);
        phone = (EditText) findViewById(R.id.phone);
        about = (EditText) findViewById(R.id.about);

        cu = new CameraUtil(this, this);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");
    }

    public void back(View view) {
        finish();
    }

    public void openGallery(View view) {

        // The photo check comes first, so the phone is only validated once a picture has loaded.
        if (extension.equals("")) {

            if (Splash.isEnglish) {
                Toast.makeText(this, "Please Choose Picture", Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(this, "برجاء اختيار صورة", Toast.LENGTH_SHORT).show();

            }

        } else {
            // Only the length is checked. A 10-character entry is rejected, while any 11
            // characters pass, digits or not.
            if (phone.getText().toString().length() < 11) {

                if (Splash.isEnglish) {
                    Toast.makeText(this, "Please enter valid phone number", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "برجاء ادخال رقم هاتف صحيح", Toast.LENGTH_SHORT).show();
                }
            } else {

                // A fresh task is created on each tap because an AsyncTask instance can be
                // executed only once.
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }

        }
    }

    public void opengall() {

        // The picked image comes back to onActivityResult under GALLERY_REQUEST.
        Intent galleryIntent = galleryPhoto.openGalleryIntent();
        startActivityForResult(galleryIntent, GALLERY_REQUEST);
    }

    public void openCam() {

        // The captured file's path is later read from cu.mCurrentPhotoPath in onActivityResult.
        cu.takePicture();

    }

    public void showDialog(View view) {

        // The menu is shown only when both permissions are already granted. Otherwise they are
        // requested under code 101, and onRequestPermissionsResult shows the same menu after a
        // grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            Utility.checkPermission(BusinessInformation.this);

            final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

            AlertDialog.Builder builder = new AlertDialog.Builder(BusinessInformation.this);
            builder.setTitle("Profile Photo");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    // Items are matched by their label text, so renaming a label means changing
                    // these comparisons too.
                    if (items[item].equals("Take Photo")) {

                        openCam();
                    } else if (items[item].equals("Choose from Library")) {

                        opengall();

                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();

        } else {

            // Code 101 is the value onRequestPermissionsResult checks before showing the photo
            // menu.
            ActivityCompat.requestPermissions(this,
                    new String[]{  Manifest.permission. WRITE_EXTERNAL_STORAGE, Manifest.permission. CAMERA},
                    101);

        }


    }

    /**
     * Runs on AsyncCallWS's background thread and sends a one-element JSON array as the
     * json_params string. Any failure is only logged, and result stays "", which fetchData reports
     * as a connection error.
     */
    public void onProcess() {
        String SOAP_ACTION = main.NAMESPACE + "#Business_InsertInformation";
        String METHOD_NAME = "Business_InsertInformation";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        // Cleared before every call, so a failed request never leaves the previous submission's
        // reply to be parsed again.
        result = "";

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            // The fields go out as one JSON object inside an array, serialized into the single
            // json_params SOAP property.
            object.put("b_id", BusID);
            object.put("image_encoded", encodedImage);
            object.put("image_ext", extension);
            object.put("b_website", website.getText().toString());
            object.put("b_phonenumber", phone.getText().toString());
            object.put("b_about", about.getText().toString());
            object.put("user_id", userID);
            array.put(object);

            Request.addProperty("json_params", array.toString());
            // Logs the whole payload, including the Base64 image text.
            Log.d("jsonarray",array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            // A response that is not a String throws ClassCastException, which is caught below, so
            // result keeps "". A null response stores null, which fetchData maps back to "".
            result = (String) soapEnvelope.getResponse();

        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs one submission: shows the dialog, calls onProcess in the background, then hands the
     * reply to fetchData on the UI thread.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            onProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            super.onPostExecute(result);
            // Runs after the dialog is gone, on the UI thread, so fetchData can show toasts and
            // start activities.
            fetchData();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture changes nothing, so the earlier photo stays selected.
        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_REQUEST) {
                Uri uri = data.getData();

                galleryPhoto.setPhotoUri(uri);
                selectedPhoto = galleryPhoto.getPath();

                try {
                    encodedImage = ImageBase64.encode(ImageLoader.init().from(selectedPhoto).requestSize(512, 512).getBitmap());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Something Wrong while loading photos", Toast.LENGTH_SHORT).show();
                    // Returning here skips the extension update and the label below, so
                    // encodedImage and extension still describe the earlier photo.
                    return;
                }


            }
            // request code 1 is the camera capture started by CameraUtil
            if (requestCode == 1) {

                cu.galleryAddPic();

                selectedPhoto = cu.mCurrentPhotoPath;

                Bitmap pic = null;
                try {
                    pic = ImageLoader.init().from(selectedPhoto).requestSize(512, 512).getBitmap();
                    encodedImage = ImageBase64.encode(pic);
                } catch (FileNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Something Wrong while loading photos", Toast.LENGTH_SHORT).show();
                    return;
                }

            }
            // Both sources reach this line once their photo loaded; one that can't be loaded keeps
            // the earlier choice. Everything from the last dot is kept, so "IMG_1.jpg" gives
            // ".jpg".
            extension = Utility.imageExtension(selectedPhoto);

            TextView pp = (TextView) findViewById(R.id.profilepicture);
            // Shows only the text after the last '/'. For example "/sdcard/DCIM/IMG_1.jpg" shows
            // as "IMG_1.jpg". A path with no slash gives lastIndexOf -1, so the whole string is
            // shown.
            pp.setText(selectedPhoto.substring(selectedPhoto.lastIndexOf('/') + 1));
        }

    }

    /**
     * Checks the live permission state rather than grantResults. A denial, or any other request
     * code, shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 101 && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Same menu as in showDialog; both item arrays and their label checks must be kept in
            // step.
            final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

            AlertDialog.Builder builder = new AlertDialog.Builder(BusinessInformation.this);
            builder.setTitle("Profile Photo");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    if (items[item].equals("Take Photo")) {

                        openCam();
                    } else if (items[item].equals("Choose from Library")) {

                        opengall();

                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();

        }

    }

    public void fetchData() {

        try {


            // Log.d rejects a null message, which is why the catch is empty.
            Log.d("reqresult", result);
        } catch (Exception e) {

        }

        try {
            // a failed request or a null reply leaves result ""; it parses as empty so the
            // connection error is shown
            JSONArray mainObject = new JSONArray(result == null ? "" : result);

            int length = mainObject.length();

            // Only the first element is read. An empty array "[]", an empty reply or a missing
            // error_msg key all throw JSONException and land in the connection-error branch.
            JSONObject jb = mainObject.getJSONObject(0);
            // The literal "true" means success; any other value is the error text.
            String msg = jb.getString("error_msg");

            if (msg.equals("true")) {
                startActivity(new Intent(BusinessInformation.this, BusinessGallery.class));
            } else {

                // In the non-English case, known messages are swapped for fixed texts by keyword.
                // The checks run in order and later matches overwrite earlier ones, so a message
                // containing both "website" and "mobile" ends up with the phone text. Messages
                // matching no keyword are shown unchanged.
                if (!Splash.isEnglish) {

                    if (msg.contains("website")) {
                        msg = "برجاء ادخال موقع الكترونى صحيح";
                    }

                    if (msg.contains("mobile")) {
                        msg = "برجاء ادخال رقم هاتف صحيح";
                    }

                    if (msg.contains("select")) {
                        msg = "برجاء اختيار منزل او صالون";
                    }

                } else {
                    // Turns server keys into readable text, for example "invalid_phone" into
                    // "invalid phone".
                    msg = msg.replace('_', ' ');
                }

                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

            }


        } catch (JSONException e) {

            if (Splash.isEnglish) {
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }

            Log.d("reqresult", e.toString());
        }

    }


}
