/*
 * Shows and edits a business profile: name, website, phone, about text, three service switches and
 * a picture. Creating the view starts AsyncCallWS, which fetches the stored details from a SOAP
 * service and fills the form. The submit button starts AsyncCallWS2, which sends the form back. A
 * new picture, from the camera or the gallery once storage and camera permissions are held, is
 * encoded in onActivityResult and waits in encodedimage and imgEXT until a save sends it. Replies
 * land in result and Sresult on a background thread and are read after each task ends. A
 * successful save puts in a fresh copy of the fragment.
 */
package com.solvovel.ladycarepartner;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.kosalgeek.android.photoutil.GalleryPhoto;
import com.kosalgeek.android.photoutil.ImageBase64;
import com.kosalgeek.android.photoutil.ImageLoader;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BusinessInfoFrag extends Fragment {


    EditText name, site, phone, about;
    Switch home, salon, visible;
    CircleImageView profile;
    String userID;
    String BusID;
    ProgressDialog dialog;
    String result;
    /**
     * Reply of the save call, kept apart from result so that a load reply and a save reply never
     * overwrite each other.
     */
    String Sresult;
    ImageView submit;
   /**
    * Base64 of a newly chosen picture; null means none is pending, and onProcess2 then sends empty
    * image fields.
    */
   String encodedimage=null;
    public BusinessInfoFrag() {
        // Required empty public constructor
    }
    GalleryPhoto galleryPhoto;
    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    final int GALLERY_REQUEST = 22131;
    CameraUtil cu;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_business_info, container, false);
        // One dialog shared by the load and save tasks; it cannot be dismissed by the user, so
        // only the tasks close it.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The user and business ids are stored under id and bid; missing ones come back as empty
        // strings.
        SharedPreferences pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE); // 0 - for private mode
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        cu=new CameraUtil(getContext(),this);
        name = (EditText) v.findViewById(R.id.name);
        site = (EditText) v.findViewById(R.id.site);
        phone = (EditText) v.findViewById(R.id.phone);
        about = (EditText) v.findViewById(R.id.about);

        home = (Switch) v.findViewById(R.id.home);
        salon = (Switch) v.findViewById(R.id.salon);
        visible = (Switch) v.findViewById(R.id.visible);
        profile = (CircleImageView) v.findViewById(R.id.profile);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with ppPick below: without storage and camera access both are asked for under
                // code 101, and onRequestPermissionsResult offers the dialog once they are granted.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
                    return;
                }
                // The choice is made by comparing label text, so these labels and the checks below
                // must stay in step.
                final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Change Profile Picture");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals("Take Photo")) {
                            openCam();
                        } else if (items[item].equals("Choose from Library")) {
                            Intent intent = galleryPhoto.openGalleryIntent();
                            startActivityForResult(intent, GALLERY_REQUEST);

                        } else if (items[item].equals("Cancel")) {

                            dialog.dismiss();
                        }
                    }
                });

                builder.show();
            }
        });
        TextView picPP = (TextView) v.findViewById(R.id.ppPick);
        picPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    final CharSequence[] items={"Take Photo","Choose from Library","Cancel"};
                    android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(getContext());
                    builder.setTitle("Change Profile Picture");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if(items[item].equals("Take Photo")) {
                                openCam();
                            }else if(items[item].equals("Choose from Library")){
                                Intent intent = galleryPhoto.openGalleryIntent();
                                startActivityForResult(intent,GALLERY_REQUEST);
                            }else if(items[item].equals("Cancel")) {
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.show();

                } else {
                    // Asked through the fragment, so that its own onRequestPermissionsResult gets the answer.
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);

                }
            }
        });
        submit = (ImageView) v.findViewById(R.id.submit);
        // Each tap starts a save; the form fields are read later, inside onProcess2.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncCallWS2 task = new AsyncCallWS2();
                task.execute();
            }
        });
        // The load starts each time the view is created, including for the copy put in after a
        // save.
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
        // Assigned after the tasks start but before any tap can reach the listeners above, because
        // taps are only handled after onCreateView returns.
        galleryPhoto = new GalleryPhoto(getContext());
        return v;
    }

    /**
     * The progress dialog belongs to this view's activity, so it is closed with the view, e.g. when
     * a rotation recreates the activity while a request runs; the task's later dismiss then does
     * nothing.
     */
    @Override
    public void onDestroyView() {
        dialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks the permissions again instead of reading grantResults. The picture dialog appears
        // only when both are now held; otherwise, and for other request codes, nothing happens.
        if (requestCode == 101 && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            final CharSequence[] items={"Take Photo","Choose from Library","Cancel"};
            android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(getContext());
            builder.setTitle("Change Profile Picture");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if(items[item].equals("Take Photo")) {
                        openCam();
                    }
                    else if(items[item].equals("Choose from Library")){
                        Intent intent = galleryPhoto.openGalleryIntent();
                        startActivityForResult(intent,GALLERY_REQUEST);
                    }
                    else if(items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    private void openCam() {
        cu.takePicture();
    }

    String imgEXT;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves encodedimage and the preview as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_REQUEST) {
                // The gallery URI is turned into a file path, which ImageLoader reads from.
                Uri uri = data.getData();
                galleryPhoto.setPhotoUri(uri);
                String photoPath = galleryPhoto.getPath();

                try {
                    // The same file is loaded twice, both times scaled toward 512x512: the bitmap
                    // becomes the upload data and the drawable becomes the preview.
                    Bitmap bitmap = ImageLoader.init().from(photoPath).requestSize(512, 512).getBitmap();
                     encodedimage = ImageBase64.encode(bitmap);
                    Drawable drawable = ImageLoader.init().from(photoPath).requestSize(512, 512).getImageDrawable();
                    profile.setImageDrawable(drawable);
                    // imgEXT is paired with encodedimage and sent with it in onProcess2.
                    imgEXT=Utility.imageExtension(photoPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // camera capture result
            if (requestCode == 1) {
                Log.d("request 1", "called");
                cu.galleryAddPic();
                String photoPath = cu.mCurrentPhotoPath;

                try {
                    Bitmap bitmap = ImageLoader.init().from(photoPath).requestSize(512, 512).getBitmap();
                    encodedimage  = ImageBase64.encode(bitmap);
                    Drawable drawable = ImageLoader.init().from(photoPath).requestSize(512, 512).getImageDrawable();
                    profile.setImageDrawable(drawable);
                    // Keeps the extension with its dot: /a/IMG_1.jpg gives .jpg.
                    imgEXT=photoPath.substring(photoPath.lastIndexOf('.'));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Fetches the stored details for BusID and userID; runs on the background thread of
     * AsyncCallWS.
     */
    public void onProcess() {

        // Cleared first, so a failed call cannot leave an earlier reply behind.
        result = "";
        String SOAP_ACTION =main.NAMESPACE + "#Business_GetInfo";
        String METHOD_NAME = "Business_GetInfo";
        String NAMESPACE1 = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE1, METHOD_NAME);

            JSONArray mainArray = new JSONArray();
            JSONObject mainObject = new JSONObject();

            mainObject.put("business_id", BusID);
            mainObject.put("user_id", userID);
            mainArray.put(mainObject);

            Request.addProperty("json_params", mainArray.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);

            transport.call(SOAP_ACTION, soapEnvelope);
            // result changes only when a response arrives. Otherwise it stays empty, which
            // fetchData reports as a connection error.
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }


        } catch (Exception ee) {
            Log.d("reqresult", ee.toString());
        }
    }

    /**
     * Fills the form from the first object of the reply. Only JSONException is caught here; other
     * exceptions reach the catch in onPostExecute.
     */
    public void fetchData() {
        try {

            Log.d("reqresult", result);
        } catch (Exception ee) {
        }
        try {
            // An empty result throws JSONException and shows the connection error below.
            JSONArray jsonMainNode = new JSONArray(result);
            JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
           // getString returns the text null for a JSON null, so such fields are left empty
           // instead of showing that word.
           if(!jsonChildNode.getString("b_name").equals("null")){
               name.setText(jsonChildNode.getString("b_name"));

           }
            if(!jsonChildNode.getString("b_website").equals("null")){
                site.setText(jsonChildNode.getString("b_website"));

            }
            if(!jsonChildNode.getString("b_phonenumber").equals("null")){
                phone.setText(jsonChildNode.getString("b_phonenumber"));

            }
            if(!jsonChildNode.getString("b_about").equals("null")){
                about.setText(jsonChildNode.getString("b_about"));

            }
            // Switches are only turned on here; any value other than 1 leaves a switch as the
            // layout set it.
            if(jsonChildNode.getString("b_salonservice").equals("1"))
                salon.setChecked(true);

            if(jsonChildNode.getString("b_homeservice").equals("1"))
                home.setChecked(true);

            if(jsonChildNode.getString("b_visibletoclient").equals("1"))
                visible.setChecked(true);

            // A null picture path, matched regardless of case, falls back to the built-in business
            // image.
            if (!jsonChildNode.getString("full_profileimage_path").equalsIgnoreCase("null")) {
                Picasso.with(getContext())
                        .load(jsonChildNode.getString("full_profileimage_path"))
                        .into(profile);
            } else {
                Picasso.with(getContext())
                        .load(R.drawable.businessinfo)
                        .into(profile);
            }

        } catch (JSONException e) {
            // A missing key also lands here, so one absent field shows the connection message and
            // stops the filling of the fields after it.
            if(Splash.isEnglish)
                Toast.makeText(getContext(),"Connection error , please try again",Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(),"تعذر الاتصال بالانترنت",Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }
    /**
     * Loads the details: the dialog shows on the UI thread, the call runs off it, and the form is
     * filled back on it after the dialog closes.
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
            try {
                // Wrapped so that exceptions other than JSONException thrown by fetchData are only
                // logged.
                fetchData();
            } catch (Exception ee) {
                Log.d("reqresult", "error here" + ee.toString());
            }
        }


    }

    /**
     * Sends every form field for BusID and userID. Switches go as the strings 1 or 0, and the
     * picture goes only when one is pending; otherwise both image keys are sent as empty strings,
     * so they are always present.
     */
    public void onProcess2() {

        // Cleared first, like result in onProcess.
        Sresult = "";
        String SOAP_ACTION =main.NAMESPACE + "#Business_UpdateInformation";
        String METHOD_NAME = "Business_UpdateInformation";
        String NAMESPACE1 = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE1, METHOD_NAME);

            JSONArray mainArray = new JSONArray();
            JSONObject mainObject = new JSONObject();

            // This call names the ids b_id and b_user_id, unlike business_id and user_id in the
            // load.
            mainObject.put("b_id", BusID);
            mainObject.put("b_name", name.getText().toString());
            if(encodedimage!=null) {
                mainObject.put("image_encoded", encodedimage);
                mainObject.put("image_ext", imgEXT);
            }else{
                mainObject.put("image_encoded", "");
                mainObject.put("image_ext", "");
            }
            mainObject.put("b_website", site.getText().toString());
            mainObject.put("b_phonenumber", phone.getText().toString());
            mainObject.put("b_about", about.getText().toString());
            if(salon.isChecked())
            mainObject.put("b_salonservice", "1");
            else
                mainObject.put("b_salonservice", "0");


            if(home.isChecked())
                mainObject.put("b_homeservice", "1");
            else
                mainObject.put("b_homeservice", "0");

            if(visible.isChecked())
                mainObject.put("b_visibletoclient", "1");
            else
                mainObject.put("b_visibletoclient", "0");


                mainObject.put("b_user_id",userID);



            mainArray.put(mainObject);

            String b = mainArray.toString();
            Log.d("json_params", b);

            Request.addProperty("json_params", b);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);

            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null) {
                // As with result, Sresult changes only when a response arrives, else stays empty.
                Sresult = soapEnvelope.getResponse().toString();
            }


        } catch (Exception ee) {
            Log.d("reqresult", ee.toString());
        }
    }

    /**
     * Reads the save reply: an error_msg of true means saved, and any other text is shown with
     * underscores turned into spaces.
     */
    public void fetchData2() {
        try {

            Log.d("reqresult", result);
        } catch (Exception ee) {
        }
        try {
            JSONArray jsonMainNode = new JSONArray(Sresult);
            JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
            String e_msg = jsonChildNode.getString("error_msg");
            if (e_msg.equals("true")) {
                // Cleared so that the next save does not send the same picture again unless a new
                // one is chosen.
                encodedimage=null;
                if(Splash.isEnglish)
                    Toast.makeText(getContext(),"Changed Successfully",Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(),"تم التحديث بنجاح",Toast.LENGTH_SHORT).show();
                // reload the fragment to show the saved data
                Fragment fragment = null;
                Class fragmentClass = BusinessInfoFrag.class;
                try {
                    // newInstance relies on the public no-argument constructor; the fresh
                    // fragment's onCreateView then runs the load again.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Needs the fragment to still be attached, since the manager comes from
                // getActivity.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            } else {
                // For example, Name_taken is shown as Name taken.
                e_msg = e_msg.replace('_', ' ');
                Toast.makeText(getContext(), e_msg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            if(Splash.isEnglish)
                Toast.makeText(getContext(),"Connection error , please try again",Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(),"تعذر الاتصال بالانترنت",Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs the save with the same steps and the same dialog as AsyncCallWS, but it reads and
     * writes Sresult instead of result.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            dialog.show();
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            onProcess2();
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            dialog.dismiss();
            super.onPostExecute(result);
            try {
                fetchData2();
            } catch (Exception ee) {
                Log.d("reqresult", "error here" + ee.toString());
            }
        }


    }
}
