/*
 * Collects up to 20 photos, lets one be marked as the background image, and uploads the set to a
 * SOAP service. Picked photos are checked for shape. Those already about twice as wide as tall go
 * straight into the grid; the rest open one by one in a 2:1 cropper and are added as each crop
 * returns. app_icon and fullPathes grow together, so a grid position and adapter.selectedimg point
 * at the same photo in both. AsyncCallWS builds the JSON on the UI thread and posts it on a
 * background thread. It then reads the reply back on the UI thread and moves to BusinessLocation
 * on success.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.kosalgeek.android.photoutil.ImageBase64;
import com.kosalgeek.android.photoutil.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BusinessGallery extends AppCompatActivity {
    public ArrayList<String> filePaths;
    /**
     * Static, so it is shared by every instance of this activity; onCreate replaces it with an
     * empty list each time the activity is created.
     */
    public static ArrayList<String> fullPathes;
    static final int OPEN_MEDIA_PICKER = 1;
    /**
     * Previews shown by the grid, kept in the same order as fullPathes.
     */
    private ArrayList<Drawable> app_icon;
    public GridView gridview;
    ImageAdapter adapter;
    ProgressDialog dialog;
    String BusID;
    String userID;
    /**
     * Images JSON written by prepareJson and read by onProcess, so it must be built before the
     * background call starts.
     */
    String JsonArray;
    /**
     * Raw reply of the web call, written on the background thread and parsed by fetchData after
     * the task finishes.
     */
    String result;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Sets English as the default locale for the whole process, not just for this screen.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);

        setContentView(R.layout.activity_business_gallery);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading ...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        filePaths = new ArrayList<>();
        fullPathes = new ArrayList<>();
        gridview = (GridView) findViewById(R.id.networkgridview);

       app_icon = new ArrayList<>();

       adapter = new ImageAdapter();
        adapter.context = this;
        // Missing ids come back as empty strings and are sent to the service that way.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE); // 0 - for private mode
          userID = pref.getString("id", "");;
          BusID = pref.getString("bid", "");
        adapter.app_icon = app_icon;
        gridview.setAdapter(adapter);

    }
    /**
     * Crop results come back under the cropper library's own request code, which is how
     * onActivityResult tells them apart from picker results.
     */
    static final int PICK_IMAGE_REQUEST = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_MEDIA_PICKER) {
            if (resultCode == RESULT_OK && data != null) {
                // Holds only this pick; photos kept from earlier picks stay in fullPathes.
                filePaths = data.getStringArrayListExtra("result");

                try {
                    for (int iindex = 0; iindex < filePaths.size(); iindex++) {

                        Log.d("file path ", filePaths.get(iindex));
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Reads only the image size, without loading the pixels into memory.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePaths.get(iindex), options);
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;
                        // Height over width in percent, truncated by integer division: 1000x500
                        // gives 50 and is kept, while 1080x1920 gives 177 and goes to the cropper.
                        // Only 45 to 55 pass the test below.
                        int ratio= (imageHeight*100)/imageWidth;
                        // images already close to 2:1 are taken as they are, others go through the cropper
                        if(ratio>44&&ratio<56)
                        {
                            app_icon.add(Drawable.createFromPath(filePaths.get(iindex)));
                            fullPathes.add(filePaths.get(iindex));
                        }
                        else {
                            Uri imageUri = Uri.fromFile(new File(filePaths.get(iindex)));
                            // Each image that fails the test starts its own crop screen, so
                            // several crops can be pending at once, and each result arrives
                            // separately in the PICK_IMAGE_REQUEST branch.
                            CropImage.activity(imageUri)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setBorderLineColor(Color.parseColor("#db9c22"))
                                    .setGuidelinesColor(Color.parseColor("#99DA9C21"))
                                    .setBackgroundColor(Color.parseColor("#44DA9C21"))
                                   .setAspectRatio(2,1)
                                    .setFixAspectRatio(true)
                                    .start(this);

                        }
                    }
                    // Setting the adapter again makes the grid redraw from the grown list.
                    adapter.app_icon = app_icon;
                    gridview.setAdapter(adapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }else if (requestCode == PICK_IMAGE_REQUEST) {
            // This local holds the crop outcome and hides the String field of the same name inside
            // this branch.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The cropped file's path is stored instead of the original, so the upload sends
                // the cropped image.
                String imgPath = resultUri.getPath();
                app_icon.add(Drawable.createFromPath(imgPath));
                fullPathes.add(imgPath);
                adapter.app_icon = app_icon;
                gridview.setAdapter(adapter);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
    }
    public void openBisLoc(View v){
        // The checks run in this order, so an empty list is reported before a missing selection,
        // and both before the limit; a selectedimg of -1 means no photo is marked.
        if(fullPathes.size()==0){
            Toast.makeText(this,R.string.Please_upload_images,Toast.LENGTH_SHORT).show();
        }else if (adapter.selectedimg==-1){
            Toast.makeText(this,R.string.Please_Select_one_from_uploaded_images,Toast.LENGTH_SHORT).show();
        }
        else if(fullPathes.size()>20){

            Toast.makeText(this,R.string.Maximum_20_photos_long_click_to_delete_from_them,Toast.LENGTH_SHORT).show();
        }
        else{
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        }
    }

    public void pick(View v) {

        // Lets the picker take only what is left of the 20: with 7 photos kept, it allows 13 more.
        int maxSelection=20-fullPathes.size();
        Intent intent = new Intent(getApplicationContext(), Gallery.class);

        intent.putExtra("title", "Select Gallery Images");
        intent.putExtra("mode", 2);
        intent.putExtra("maxSelection", maxSelection);
        // The intent is built either way, but it is only started while fewer than 20 photos are
        // kept.
        if(fullPathes.size()<20) {
            startActivityForResult(intent, OPEN_MEDIA_PICKER);
        }else{
            Toast.makeText(this,R.string.Maximum_20_photos_long_click_to_delete_from_them,Toast.LENGTH_SHORT).show();
        }
    }
    public void ba(View v){
        finish();
    }
    /**
     * Turns each kept photo into an object holding its Base64 data, its extension and a
     * bg_selected flag, which is 1 only for the photo at adapter.selectedimg. Runs from
     * onPreExecute on the UI thread.
     */
    public void prepareJson() {
        JSONArray mainArray = new JSONArray();

        String selected_imagePath = "";
        for (int iindex = 0; iindex < fullPathes.size(); iindex++) {
            selected_imagePath = fullPathes.get(iindex);
            Bitmap bitmap;
            String encodedImage = "";
            try {
                // The image is loaded scaled toward 512x512 before encoding, so the upload is
                // smaller than the full file.
                bitmap = ImageLoader.init().from(selected_imagePath).requestSize(512, 512).getBitmap();
                encodedImage = ImageBase64.encode(bitmap);
                String imgExt = Utility.imageExtension(selected_imagePath);

                JSONObject mainObject = new JSONObject();
                try {
                    mainObject.put("image_encoded", encodedImage);
                    mainObject.put("image_ext", imgExt);
                    // Compared with the position in fullPathes, not in mainArray, so a skipped
                    // file does not move the mark onto another photo.
                    if(adapter.selectedimg!=iindex){
                        mainObject.put("bg_selected", 0);
                    }else{
                        mainObject.put("bg_selected", 1);
                    }

                    mainArray.put(mainObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


        }
        JsonArray = mainArray.toString();
    }
    public void onProcess() {

        String SOAP_ACTION = main.NAMESPACE + "#Business_ReinsertGallery";
        String METHOD_NAME = "Business_ReinsertGallery";
        String NAMESPACE1 = main.NAMESPACE;
        String URL = main.URL;
        result = "";
        try {
            SoapObject Request = new SoapObject(NAMESPACE1, METHOD_NAME);

            JSONArray mainArray = new JSONArray();
            JSONObject mainObject = new JSONObject();

            // Parameters go as one JSON object inside a one-element array; the images travel as a
            // JSON string value, not as a nested array.
            mainObject.put("business_id", BusID);
            mainObject.put("json_images", JsonArray);

            mainObject.put("user_id", userID);
            mainArray.put(mainObject);

            // The whole payload is sent as the single string property json_params.
            Request.addProperty("json_params", mainArray.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

             // Set only when the call succeeds. After a failed call, result stays "", which
             // fetchData reports as a connection error.
             result = (String) soapEnvelope.getResponse();



        } catch (Exception ee) {
            Log.d("reqresult", ee.toString());
        }
    }
    /**
     * Expects a JSON array whose first object has error_msg. The text true means the upload
     * succeeded and opens BusinessLocation; any other text is shown to the user.
     */
    public void fetchData() {
        try {
            Log.d("reqresult", result);
            // An empty result throws here and ends in the connection-error toast.
            JSONArray jsonMainNode = new JSONArray(result);
            int len = jsonMainNode.length();
            JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
            String e_msg = jsonChildNode.getString("error_msg");
            if (e_msg.equals("true")) {
                Intent intent = new Intent(this, BusinessLocation.class);
                startActivity(intent);
            } else {
                // Underscores become spaces for display, so Not_allowed shows as Not allowed.
                e_msg = e_msg.replace('_', ' ');
                Toast.makeText(BusinessGallery.this, e_msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ee) {
            Toast.makeText(BusinessGallery.this, R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", ee.toString());
        }
    }

    /**
     * Runs the upload: the dialog and JSON in onPreExecute, the SOAP call off the UI thread, then
     * the reply back on the UI thread, where toasts and starting an activity are allowed.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            dialog.show();
            prepareJson();
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            onProcess();
            return null;
        }



        @Override
        protected void onPostExecute(Void result) {

            // Dismissed before fetchData, so the dialog is already gone when the next screen opens
            // or a toast shows.
            dialog.dismiss();
            super.onPostExecute(result);
            fetchData();
        }


    }
}
