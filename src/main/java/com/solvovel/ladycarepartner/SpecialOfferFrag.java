/*
 * Lets a business build a special offer: it loads the business's services from a SOAP web service
 * into a list, where rows are ticked and given a new price, and collects a name, offer and booking
 * dates and a gallery image before sending everything in one insert call. Both web calls run in
 * AsyncTasks that share one progress dialog, with network work in doInBackground and parsing in
 * onPostExecute on the main thread. The load leaves its raw reply in serviceResult for FillList,
 * and the insert sends JsonArray built by prepareJSON and leaves its reply in result for
 * fetchData. After a successful insert the content area is replaced by a fresh form or by the
 * offer list, depending on which button was used.
 */
package com.solvovel.ladycarepartner;

import android.Manifest;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kosalgeek.android.photoutil.GalleryPhoto;
import com.kosalgeek.android.photoutil.ImageBase64;
import com.kosalgeek.android.photoutil.ImageLoader;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SpecialOfferFrag extends Fragment {

    /**
     * Reset to false each time the view is created; nothing else in this class reads or sets it.
     */
    public static boolean isUpdate = false;
    public OfferAdapter adapter;
    /**
     * offers holds every service row loaded from the server in list order, so index i matches
     * adapter row i; insertOFFER holds only the ticked rows with their new prices, from validation
     * until prepareJSON empties it.
     */
    public ArrayList<OfferItem> offers, insertOFFER;

    /**
     * Request code that onActivityResult matches to recognise the gallery result.
     */
    final int GALLERY_REQUEST = 22131;
    GalleryPhoto galleryPhoto;
    ListView offerList;
    ImageView insertOffer, img;
    Button anotherOffer;
    /**
     * Public and static, so they can be reached without an instance of this fragment; each
     * onCreateView points them at the newly inflated views.
     */
    public static TextView start, end, bookStart, bookEnd;
    EditText name;
    /**
     * Stays empty until a picked image loads; it is sent as image_encoded.
     */
    String encodedImage;
    boolean Uploaded;
    /**
     * An empty imageExt is how both submit buttons detect that no image has been chosen yet.
     */
    String imageExt, serviceResult, result;

    String userID, BusID;
    /**
     * Text of the services array, rebuilt by prepareJSON before each insert and sent as
     * Services_json.
     */
    String JsonArray;
    public static ProgressDialog dialog;
    /**
     * Decides the screen after a successful insert: true reopens an empty form, false shows
     * SpecialOfferList.
     */
    boolean another;
    /**
     * Set by each date field just before the picker opens: start false/false, end true/false,
     * booking start true/true, booking end false/true.
     */
    public static boolean isEnd, isBookEnd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_special_offer, container, false);

        // Clears the image state, so a recreated view asks for a new image before it will send.
        isUpdate = false;
        JsonArray = "";
        imageExt = "";
        encodedImage = "";

        offerList = (ListView) v.findViewById(R.id.offerLIST);
        offers = new ArrayList<>();
        insertOFFER = new ArrayList<>();
        name = (EditText) v.findViewById(R.id.name);
        start = (TextView) v.findViewById(R.id.startdate);
        end = (TextView) v.findViewById(R.id.enddate);
        bookStart = (TextView) v.findViewById(R.id.bookingstartdate);
        bookEnd = (TextView) v.findViewById(R.id.bookingenddate);
        // Offer dates start empty, so submitting before picking them makes parse throw and shows
        // the select-dates toast.
        start.setText("");
        end.setText("");
        img = (ImageView) v.findViewById(R.id.offerIMG);

        // Yesterday at the current time of day, used as the cut-off that offer dates must not fall
        // before.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        final Date date = cal.getTime();
        // Dates are parsed in this pattern, and the field text is later sent to the service
        // unchanged.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");


        insertOffer = (ImageView) v.findViewById(R.id.insertOffer);
        insertOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A price is kept when its field loses focus, so the field being typed in lets go first.
                offerList.clearFocus();
                // Checks run in order and only the first failure shows its toast; the true
                // defaults never decide anything, because a parse failure sets PE, which is tested
                // before them.
                boolean s = true, e = true, s_e = true, PE = false;
                try {
                    // Parsed dates are at midnight; if now is day D at 14:00, date is D-1 at
                    // 14:00, so a start of D-1 (D-1 at 00:00) is refused, while a start of D
                    // passes.
                    s = date.after(df.parse(start.getText().toString()));
                    e = date.after(df.parse(end.getText().toString()));
                    // after is strict, so equal start and end dates are allowed.
                    s_e = df.parse(start.getText().toString()).after(df.parse(end.getText().toString()));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    PE = true;
                }
                if (name.getText().toString().equals("")) {
                    Toast.makeText(getContext(), R.string.Please_enter_offer_name, Toast.LENGTH_SHORT).show();
                } else if (PE) {
                    Toast.makeText(getContext(), R.string.Please_select_start_and_end_date, Toast.LENGTH_SHORT).show();
                } else if (s || e) {
                    Toast.makeText(getContext(), R.string.Date_cant_be_before_today, Toast.LENGTH_SHORT).show();
                } else if (s_e) {
                    Toast.makeText(getContext(), R.string.Start_date_cant_be_before_End_date, Toast.LENGTH_SHORT).show();
                } else if (imageExt.equals("")) {
                    Toast.makeText(getContext(), R.string.Please_Upload_Main_Image, Toast.LENGTH_SHORT).show();
                } else {
                    boolean price = false;
                    // start from a fresh selection on every attempt
                    insertOFFER.clear();
                    // Walks every list row and reads the adapter's static per-row arrays by the
                    // same index, so those arrays must hold at least offerList.getCount() entries.
                    for (int i = 0; i < offerList.getCount(); i++) {
                        if (OfferAdapter.checkBoxState[i]) {
                            // A ticked row is kept with only its id and new price; name and old
                            // price are left empty because the insert sends only these two.
                            if (OfferAdapter.textState[i] != null)
                                insertOFFER.add(new OfferItem(offers.get(i).id, "", "", OfferAdapter.textState[i]));
                            else {
                                price = true;
                            }
                        }
                        Log.d("offerList", "passed at index  >>>    " + i);
                    }
                    // One ticked row without a price blocks the whole send, even if other rows are
                    // complete.
                    if (price) {
                        Toast.makeText(getContext(), R.string.Please_enter_new_price, Toast.LENGTH_SHORT).show();
                    } else if (insertOFFER.size() == 0) {
                        Toast.makeText(getContext(), R.string.Please_select_service, Toast.LENGTH_SHORT).show();
                    } else {
                        AsyncCallWS2 task = new AsyncCallWS2();
                        task.execute();
                        // execute returns at once and onPostExecute runs later on the main thread,
                        // so this flag is already set when fetchData reads it.
                        another = false;
                    }
                }
            }
        });

        // Runs the same checks as insertOffer; it differs only in setting another to true, which
        // reopens a blank form after success.
        anotherOffer = (Button) v.findViewById(R.id.anotherOffer);
        anotherOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A price is kept when its field loses focus, so the field being typed in lets go first.
                offerList.clearFocus();
                boolean s = true, e = true, s_e = true, PE = false;
                try {
                    s = date.after(df.parse(start.getText().toString()));
                    e = date.after(df.parse(end.getText().toString()));
                    s_e = df.parse(start.getText().toString()).after(df.parse(end.getText().toString()));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    PE = true;
                }
                if (name.getText().toString().equals("")) {
                    Toast.makeText(getContext(), R.string.Please_enter_offer_name, Toast.LENGTH_SHORT).show();
                } else if (PE) {
                    Toast.makeText(getContext(), R.string.Please_select_start_and_end_date, Toast.LENGTH_SHORT).show();
                } else if (s || e) {
                    Toast.makeText(getContext(), R.string.Date_cant_be_before_today, Toast.LENGTH_SHORT).show();
                } else if (s_e) {
                    Toast.makeText(getContext(), R.string.Start_date_cant_be_before_End_date, Toast.LENGTH_SHORT).show();
                } else if (imageExt.equals("")) {
                    Toast.makeText(getContext(), R.string.Please_Upload_Main_Image, Toast.LENGTH_SHORT).show();
                } else {
                    boolean price = false;
                    // start from a fresh selection on every attempt
                    insertOFFER.clear();
                    for (int i = 0; i < offerList.getCount(); i++) {
                        if (OfferAdapter.checkBoxState[i]) {
                            if (OfferAdapter.textState[i] != null)
                                insertOFFER.add(new OfferItem(offers.get(i).id, "", "", OfferAdapter.textState[i]));
                            else {
                                price = true;
                            }
                        }
                        Log.d("offerList", "passed at index  >>>    " + i);
                    }
                    if (price) {
                        Toast.makeText(getContext(), R.string.Please_enter_new_price, Toast.LENGTH_SHORT).show();
                    } else if (insertOFFER.size() == 0) {
                        Toast.makeText(getContext(), R.string.Please_select_service, Toast.LENGTH_SHORT).show();
                    } else {
                        AsyncCallWS2 task = new AsyncCallWS2();
                        task.execute();
                        another = true;
                    }
                }
            }
        });


        galleryPhoto = new GalleryPhoto(getContext());

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four date fields open the same picker; only the two static flags tell them
                // apart.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datepicker");
                isEnd = false;
                isBookEnd = false;
            }
        });

        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datepicker");
                isEnd = true;
                isBookEnd = false;
            }
        });

        bookStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datepicker");
                isEnd = true;
                isBookEnd = true;
            }
        });

        bookEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datepicker");
                isEnd = false;
                isBookEnd = true;
            }
        });

        TextView upload = (TextView) v.findViewById(R.id.upload);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With storage permission granted the gallery opens at once; otherwise the request
                // is made and onRequestPermissionsResult opens the gallery once it is allowed.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(galleryPhoto.openGalleryIntent(), GALLERY_REQUEST);
                } else {

                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            }
        });

        // Missing ids come back as "", and those empty strings are still sent in both requests.
        SharedPreferences sp = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = sp.getString("id", "");
        BusID = sp.getString("bid", "");

        // A single non-cancellable dialog is shared by both tasks and by each view creation, so
        // the user waits for every call to finish.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Loads the business's services every time the view is created.
        AsyncCallWS task = new AsyncCallWS();
        task.execute();


        return v;
    }

    /**
     * Sets the ListView's height to the sum of its rows' measured heights, so the whole list shows
     * without scrolling inside a scrolling parent; a list with no adapter is left alone.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // The previous row view is passed back as the convertView, letting the adapter
                // reuse one view just to measure each row.
                view = listAdapter.getView(i, view, listView);
                if (i == 0) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds 30 pixels and one divider between each pair of rows: three 60-pixel rows with
            // 2-pixel dividers give 180 + 30 + 4 = 214; with no rows the divider term is minus one
            // divider height.
            params.height = totalHeight + 30 + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code and grantResults are not checked; the permission is read again, so any
        // answer that grants it opens the gallery.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(galleryPhoto.openGalleryIntent(), GALLERY_REQUEST);
        } else {
            Toast.makeText(getContext(), R.string.Storage_permission_needed, Toast.LENGTH_SHORT).show();
        }
    }


    /*------------------------------ Business_GetService ---------------------------*/


    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the network call begins.
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The SOAP call runs here, off the main thread.
            onProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            // Parsing and list building happen after the dialog closes, on the main thread, where
            // views may be touched.
            FillList();

            super.onPostExecute(result);
        }
    }

    public void onProcess() {

        // The SOAP action is the namespace, a '#', then the method name.
        String SOAP_ACTION = main.NAMESPACE + "#Business_GetService";
        String METHOD_NAME = "Business_GetService";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            // The service takes its parameters as the text of a one-element JSON array, passed in
            // the json_params property.
            JSONArray array = new JSONArray();

            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            object.put("user_id", userID);

            array.put(object);

            Request.addProperty("json_params", array.toString());
            Log.d("json_array", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            // Any exception is only logged, leaving serviceResult as it was, which FillList then
            // cannot parse.
            serviceResult = (String) soapEnvelope.getResponse();
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }

    }

    private void FillList() {
        try {
            // If serviceResult holds no JSON array, a step here throws and the catch shows the
            // connection-error toast instead of a list.
            Log.d("reqresult", serviceResult);

            JSONArray mainObject = new JSONArray(serviceResult);
            final int n = mainObject.length();
            for (int i = 0; i < n; i++) {
                JSONObject jb = mainObject.getJSONObject(i);

                String service_id, service_name, service_price;
                service_id = jb.getString("service_id");
                service_name = jb.getString("service_name");
                service_price = jb.getString("service_price");

                // Each row starts with an empty new price, to be filled in through the adapter.
                offers.add(new OfferItem(service_id, service_name, service_price, ""));
            }
            adapter = new OfferAdapter(getContext(), offers);
            offerList.setAdapter(adapter);
            // Sized only after the adapter is set, since the measuring reads rows from it.
            setListViewHeightBasedOnChildren(offerList);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }


    /*------------------------------ Special_Offer_Insert  ---------------------------*/

    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background call, turning the selection into
            // JsonArray and emptying insertOFFER.
            prepareJSON();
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
            // Reads result only after the background call has finished and the dialog is gone.
            fetchData();
        }
    }

    public void onProcess2() {
        // Cleared first, so a failed call leaves "" and fetchData cannot parse it.
        result = "";

        String SOAP_ACTION = main.NAMESPACE + "#Special_Offer_Insert";
        String METHOD_NAME = "Special_Offer_Insert";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray array = new JSONArray();

            JSONObject object = new JSONObject();
            // Reads the form fields as they are at send time; the booking dates are sent even
            // though the submit checks never validate them.
            object.put("so_name", name.getText().toString());
            object.put("business_id", BusID);
            object.put("image_ext", imageExt);
            object.put("so_startdate", start.getText().toString());
            object.put("so_enddate", end.getText().toString());
            object.put("so_booking_startdate", bookStart.getText().toString());
            object.put("so_booking_enddate", bookEnd.getText().toString());
            object.put("Services_json", JsonArray);
            object.put("user_id", userID);
            object.put("image_encoded", encodedImage);

            array.put(object);

            Request.addProperty("json_params", array.toString());
            Log.d("json_params", JsonArray);
            Log.d("json_params", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            result = (String) soapEnvelope.getResponse();
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }

    }

    public void fetchData() {
        try {
            // This only logs. A failed call leaves result "", which the parse below reports as the
            // connection error.
            Log.d("reqresult", result);


        } catch (Exception e) {
        }
        try {

            // The reply is expected as a JSON array; only its first object, and its error_msg
            // field, is read.
            JSONArray mainObject = new JSONArray(result);
            final int n = mainObject.length();

            JSONObject jb = mainObject.getJSONObject(0);

            String msg = jb.getString("error_msg");
            // The string "true" marks success; any other text is a message to show the user.
            if (msg.equals("true")) {
                // Clears the image state so it cannot be sent again with a later offer.
                imageExt = "";
                encodedImage = "";
                Toast.makeText(getContext(), R.string.Added_Succefuly, Toast.LENGTH_SHORT).show();
                Fragment fragment = null;
                Class fragmentClass;
                // Chooses the next screen from the button that started this insert.
                if(another){
                    fragmentClass = SpecialOfferFrag.class;
                }else {
                    fragmentClass = SpecialOfferList.class;
                }
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Replaces this fragment in the activity's flContent container with the chosen
                // one.
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

            } else {

                // When not in English, any message that mentions "date" is swapped for one fixed
                // localized sentence, and other messages are shown as sent.
                if (!Splash.isEnglish) {
                    if (msg.contains("date") ){
                        msg = "ميعاد نهاية الحجز يجب ان يكون مساوى او اكبر من معاد بدء الحجز";
                    }
                } else {
                    // In English, underscores become spaces, so "a_b_c" shows as "a b c".
                    msg = msg.replace('_', ' ');
                }
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Covers an empty or unparseable reply, an empty array or a missing error_msg field.
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }

    }

    /**
     * Builds [{"service_id":..., "new_price":...}, ...] from insertOFFER; a row whose put fails is
     * logged and left out.
     */
    private void prepareJSON() {
        JsonArray = "";
        JSONArray array = new JSONArray();
        for (int i = 0; i < insertOFFER.size(); i++) {
            try {
                JSONObject object = new JSONObject();
                object.put("service_id", insertOFFER.get(i).id);
                object.put("new_price", insertOFFER.get(i).newPrice);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Emptied once used, so the next submit builds its selection from scratch.
        insertOFFER.clear();
        JsonArray = array.toString();
        Log.d("jsonarray", JsonArray);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case GALLERY_REQUEST:
                // A null result (picker cancelled) leaves any earlier image in place.
                if (data != null) {
                    Uri uri = data.getData();
                    galleryPhoto.setPhotoUri(uri);
                    String photoPath = galleryPhoto.getPath();
                    try {
                        // The image is loaded at a requested 512x512 and encoded from that bitmap,
                        // so the size of the original file does not set what is sent.
                        Bitmap bitmap = ImageLoader.init().from(photoPath).requestSize(512, 512).getBitmap();
                        encodedImage = ImageBase64.encode(bitmap);
                        imageExt = Utility.imageExtension(photoPath);
                        // Loaded a second time as a Drawable just for the preview.
                        Drawable d = ImageLoader.init().from(photoPath).requestSize(512, 512).getImageDrawable();
                        img.setImageDrawable(d);
                        Uploaded = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
