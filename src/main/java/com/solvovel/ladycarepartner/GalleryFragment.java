/*
 * Shows a business's photo gallery in a grid and uploads new photos to it. On creation it reads
 * the user and business ids from shared preferences and starts AsyncCallWS, which fetches the
 * gallery over SOAP in onProcess and fills galleryList and the adapter in fetchData. Tapping
 * upload checks storage permission and opens a multi-picker capped so the gallery holds at most 20
 * images. Picked files already near a 2:1 width-to-height shape are queued in fullPathes; others
 * are cropped to 2:1 first. Once no crop is pending, AsyncCallWS2 encodes the queue (prepareJson),
 * posts it (onProcess2) and on success swaps in a fresh GalleryFragment, which reloads the
 * gallery.
 */
package com.solvovel.ladycarepartner;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.kosalgeek.android.photoutil.ImageBase64;
import com.kosalgeek.android.photoutil.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import static android.content.Context.MODE_PRIVATE;
import static android.widget.Toast.LENGTH_SHORT;

public class GalleryFragment extends Fragment {

    public GridView gridview ;
    static final int OPEN_MEDIA_PICKER = 1;  // The request code
    public NetworkImageAdapter imageAdapter;
    String BusID , userID;
    /**
     * result holds the text of the latest SOAP response and is shared by both request paths;
     * JsonArray holds the upload payload that prepareJson builds and onProcess2 sends.
     */
    String result , JsonArray;
    /**
     * Static, so all instances share one dialog; each onCreateView replaces it with a new one for
     * the current context.
     */
    public  static  ProgressDialog dialog;
    /**
     * Set by fetchData to whether any loaded image has bg_selected "1".
     */
    public  static boolean imageSelected = false;
    /**
     * filePaths holds the picker's raw selection; fullPathes is the queue of files ready to
     * upload, either accepted as picked or produced by the cropper.
     */
    public ArrayList<String> filePaths;
    public ArrayList<String> fullPathes;
    /**
     * Number of crop activities started whose result has not come back yet; the upload waits until
     * it drops to zero.
     */
    int filesCount = 0;
    public ArrayList<GalleryList> galleryList ;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Both ids fall back to "" when the preference has not been stored.
        SharedPreferences pref = getContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        userID = pref.getString("id","");
        BusID = pref.getString("bid","");
        // Not cancelable, so the user cannot dismiss it while a request runs.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        gridview = (GridView) v.findViewById(R.id.networkgridview);

        // The adapter gets its context here but its galleryList only in fetchData, after the first
        // fetch succeeds.
        imageAdapter = new NetworkImageAdapter();
        imageAdapter.context = getContext();
        filePaths = new ArrayList<>();
        fullPathes = new ArrayList<>();
        galleryList = new ArrayList<>();


        TextView upload = (TextView)v.findViewById(R.id.upload);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int permissionCheck = ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                    // Remaining slots under the cap of 20, e.g. 15 loaded images let the picker
                    // select at most 5.
                    int maxFiles = 20 - galleryList.size();
                    Intent intent = new Intent(getContext(), Gallery.class);
                    intent.putExtra("title", "Select Gallery Images");
                    intent.putExtra("mode", 2);
                    intent.putExtra("maxSelection", maxFiles);
                    if (galleryList.size() != 20){
                        startActivityForResult(intent, OPEN_MEDIA_PICKER);
                    }else {
                        if (Splash.isEnglish)
                            Toast.makeText(getContext(), "Maximum 20 photos , long click to delete from them",LENGTH_SHORT).show();
                    }

                }
                else {
                    // The grant comes back in onRequestPermissionsResult, which opens the picker
                    // itself if storage access is now allowed.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            }
        });


        ImageView update = (ImageView) v.findViewById(R.id.update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the adapter's selection update for the grid.
                imageAdapter.updateSelected();
            }
        });

        // The gallery is fetched on every view creation, including after the reload that follows a
        // successful upload.
        AsyncCallWS task = new AsyncCallWS();
        task.execute();

        return  v;
    }

    /**
     * The progress dialog belongs to this view's activity, so it is closed with the view, e.g. when
     * a rotation recreates the activity while a request runs.
     */
    @Override
    public void onDestroyView() {
        dialog.dismiss();
        // The adapter's own dialog, shown while a delete or selection request runs; it is built
        // when the first row is bound.
        if (imageAdapter.dialog != null)
            imageAdapter.dialog.dismiss();
        super.onDestroyView();
    }






       @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks the permission directly instead of reading requestCode or grantResults, so any
        // permission callback to this fragment leads here.
        int permissionCheck = ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            // Same cap and picker setup as the upload click handler.
            int maxFiles = 20 - galleryList.size();
            Intent intent = new Intent(getContext(), Gallery.class);
            intent.putExtra("title", "Select Gallery Images");
            intent.putExtra("mode", 2);
            intent.putExtra("maxSelection", maxFiles);
            if (galleryList.size() !=20){
                startActivityForResult(intent, OPEN_MEDIA_PICKER);

            }else {

                if (Splash.isEnglish)
                    Toast.makeText(getContext(), "Maximum 20 photos , long click to delete from them",LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), "لا يمكن رفع اكتر من 20 صورة , اضغط مطولاً لحذف احداهما",LENGTH_SHORT).show();
            }

        }else {
            if (Splash.isEnglish)
                Toast.makeText(getContext(),"Storage permission needed",LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), "اذن الوصول للملفات مطلوب",LENGTH_SHORT).show();
        }

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_MEDIA_PICKER ) {
            if ( resultCode == Activity.RESULT_OK
                    && data != null) {
                // fullPathes is reset here, so paths queued for an earlier upload that failed are
                // not sent again; galleryList keeps the loaded images for the grid and the cap.
                filePaths.clear();
                fullPathes.clear();
                JsonArray = "";
                result = "";
                // Replaces the list with the picker's paths, one entry per selected file.
                filePaths = data.getStringArrayListExtra("result");
                for (int i= 0 ; i < filePaths.size(); i++){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the image bounds are decoded, so no pixel memory is used for this size
                    // check.
                    options.inJustDecodeBounds=true;
                    BitmapFactory.decodeFile(filePaths.get(i),options);
                    int imageHeight=options.outHeight;
                    int imageWidth=options.outWidth;
                    // Integer height as a percentage of width: 1000x500 gives 50 and is queued as
                    // is, while a square 1080x1080 gives 100 and goes to the cropper.
                    int ratio =(imageHeight*100)/imageWidth;
                    if (ratio>44 && ratio<56){
                        fullPathes.add(filePaths.get(i));
                    }else {
                        //start cropping activity for pre-acquired image saved on the device
                        Uri uri = Uri.fromFile(new File(filePaths.get(i)));
                        // Opens the cropper with a fixed 2:1 frame; start with this fragment
                        // routes its result back to onActivityResult under
                        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                        CropImage.activity(uri)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setBorderLineColor(Color.parseColor("#db9c22"))
                                .setGuidelinesColor(Color.parseColor("#99DA9C21"))
                                .setBackgroundColor(Color.parseColor("#44DA9C21"))
                                .setAspectRatio(2,1)
                                .setFixAspectRatio(true)
                                .start(getContext(),GalleryFragment.this);
                        filesCount ++ ;
                    }
                }
            }

        }else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            // Every crop result, successful or not, ends one pending crop.
            filesCount -- ;
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
           if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                String path = resultUri.getPath();
                // The cropped file's path joins the upload queue.
                fullPathes.add(path);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
        // Uploads once nothing is left to crop: with one file accepted and two sent to crop,
        // filesCount is 2 after the picker loop, and the upload starts when the second crop result
        // brings it to 0.
        if (filesCount == 0 && fullPathes.size()>0){
            AsyncCallWS2 task2 = new AsyncCallWS2();
            task2.execute();
        }

    }


    /**
     * Runs on the background thread of AsyncCallWS; it only fills result and touches no views.
     */
    public void onProcess() {
        result = "";
        String SOAP_ACTION = main.NAMESPACE + "#Business_GetGallery";
        String METHOD_NAME = "Business_GetGallery";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            // The service takes its parameters as a one-element JSON array serialized into the
            // json_params string property.
            object.put("business_id",BusID);
            object.put("user_id",userID);
            array.put(object);
            Request.addProperty("json_params",array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            // Blocking network call, which is why this runs off the UI thread.
            transport.call(SOAP_ACTION, soapEnvelope);
            // On failure the exception is logged and result stays empty, which fetchData reports
            // as a connection error.
            result =  (String)soapEnvelope.getResponse();

        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs on the UI thread after the fetch finishes.
     */
    public void fetchData(){
        try{
            Log.d("reqresult",result);
            // Expects an array of objects with bg_id, full_image_path and bg_selected; an empty or
            // non-JSON result throws and ends in the connection-error toast.
            JSONArray mainObject = new JSONArray(result);
            int n = mainObject.length();
            // Reset before the loop so the flag reflects only this response.
            imageSelected = false ;
            for (int i = 0; i < n; i++) {

                JSONObject jb = mainObject.getJSONObject(i);
                String id = jb.getString("bg_id");
                String url = jb.getString("full_image_path");
                String selected = jb.getString("bg_selected");
                if (selected.equals("1"))
                    imageSelected = true ;
                // Each entry keeps its position in the response as its index.
                galleryList.add(new GalleryList(i, id ,url , selected));
            }
            // The adapter gets the same list object, so later changes to galleryList show in the
            // grid.
            imageAdapter.galleryList = galleryList;
            gridview.setAdapter(imageAdapter);
        }catch (Exception e){
            if (Splash.isEnglish)
                Toast.makeText(getContext() , "Connection error , please try again" , LENGTH_SHORT).show();
            else
                Toast.makeText(getContext() , "تعذر الاتصال بالانترنت" , LENGTH_SHORT).show();
            Log.d("reqresult",e.toString());
        }
    }

    /**
     * Called from AsyncCallWS2.onPreExecute, so the encoding runs on the UI thread before the
     * request starts.
     */
    public void prepareJson(){
        JSONArray array = new JSONArray();
        for (int i= 0 ; i < fullPathes.size(); i++){
            String path = fullPathes.get(i);
            String encodedImage="" ;
            String ect = "";
            try {
                // Loads the file at a requested size of 512 by 512 and Base64-encodes the bitmap.
                encodedImage = ImageBase64.encode(ImageLoader.
                        init().
                        from(path).
                        requestSize(512, 512).
                        getBitmap());
                ect = Utility.imageExtension(path);
                try {
                    JSONObject object = new JSONObject();
                    object.put("image_encoded",encodedImage);
                    object.put("image_ext",ect);
                    // Every new image is sent as not selected.
                    object.put("bg_selected",0);
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Stored as a string and later put into json_images as a string value, so the images
        // arrive as JSON nested inside the json_params JSON.
        JsonArray = array.toString() ;
    }

    /**
     * Runs on the background thread of AsyncCallWS2. result was emptied in onActivityResult, so a
     * failed call leaves it empty and fetchData2 reports a connection error.
     */
    public void onProcess2() {
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_InsertGallery";
        String METHOD_NAME = "Business_InsertGallery";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id",BusID);
            object.put("json_images",JsonArray);
            object.put("user_id",userID);
            array.put(object);
            Request.addProperty("json_params",array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            result =  (String)soapEnvelope.getResponse();

        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }


    public void fetchData2(){
        try{
            Log.d("reqresult",result);
        }catch (Exception e){}
        try{
            // Only the first element's error_msg is read; "true" means the upload succeeded.
            JSONArray mainObject = new JSONArray(result);
            int n = mainObject.length();
            JSONObject jb = mainObject.getJSONObject(0);
            String msg = jb.getString("error_msg");
            // Any other error_msg value shows nothing.
            if (msg.equals("true")){
                if (Splash.isEnglish)
                    Toast.makeText(getContext() , "Uploaded Succefuly" , LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext() , "تم الرفع بنجاح" , LENGTH_SHORT).show();
                Fragment fragment = null;
                Class fragmentClass = GalleryFragment.class;
                try {
                    // A new instance is built by reflection and replaces this one in flContent,
                    // which makes the new view fetch the gallery again with the uploaded images.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
        }catch (JSONException e){
            if (Splash.isEnglish)
                Toast.makeText(getContext() , "Connection error , please try again" , LENGTH_SHORT).show();
            else
                Toast.makeText(getContext() , "تعذر الاتصال بالانترنت" , LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Fetches the gallery: onPreExecute and onPostExecute run on the UI thread, doInBackground
     * runs onProcess off it.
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
            // Dismisses the shared static dialog, that is the one built by the latest
            // onCreateView.
            dialog.dismiss();
            // Guarded because the fragment may have been left meanwhile, and then has no context.
            try {
                fetchData();
            }catch (Exception e){ Log.d("reqresult",e.toString());}
            super.onPostExecute(result);
        }


    }


    /**
     * Uploads the queued images: the payload is built before the background step starts, so
     * JsonArray is ready when onProcess2 reads it.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            prepareJson();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            onProcess2();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed before fetchData2, which may replace this fragment. Guarded because the
            // fragment may have been left or its activity stopped meanwhile (no activity, or no
            // fragment change allowed after the state is saved).
            dialog.dismiss();
            super.onPostExecute(result);
            try {
                fetchData2();
            }catch (Exception e){ Log.d("reqresult",e.toString());}
        }


    }




}
