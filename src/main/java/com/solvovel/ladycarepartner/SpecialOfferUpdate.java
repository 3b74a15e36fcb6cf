/*
 * Edits one existing special offer, the entry at SpecialOfferList.openIndex in
 * SpecialOfferList.offers. onCreateView fills the name, dates, active switch and image from that
 * entry. It then starts AsyncCallWS, which runs onProcess on a background thread to fetch the
 * offer's service rows by SOAP. FillList then builds registeredOfferes and the static checkbox and
 * price arrays on OfferServicesAdapter, whose indexes match row for row. Saving runs AsyncCallWS2:
 * prepareJSONs splits the rows into insert and update JSON, onProcess2 sends everything to
 * Special_Offer_Update, and fetchData reads the reply and switches fragments on success.
 */
package com.solvovel.ladycarepartner;

import android.Manifest;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.kosalgeek.android.photoutil.GalleryPhoto;
import com.kosalgeek.android.photoutil.ImageBase64;
import com.kosalgeek.android.photoutil.ImageLoader;
import com.squareup.picasso.Picasso;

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

public class SpecialOfferUpdate extends Fragment {


    /**
     * Public static flags that each date field's click handler sets: start gives false/false, end
     * gives true/false, booking start gives true/true and booking end gives false/true, as
     * isEnd/isBookEnd.
     */
    public static boolean isEnd ,
            isBookEnd  ;
    ListView offerList;

    /**
     * Static so that code outside this instance can reach the four date fields; they hold
     * "yyyy-MM-dd" text that the save check parses and onProcess2 sends as typed.
     */
    public static TextView start , end , bookStart ,bookEnd;
    /**
     * registeredOfferes holds one entry per service row from the server, in server order, so index
     * i here matches index i in OfferServicesAdapter.checkBoxState and textState.
     */
    public ArrayList<OfferServices> insertOFFER , registeredOfferes;

    ImageView insertOffer;
    EditText name;
    Switch offerActive;
    public OfferServicesAdapter serviceAdapter;
    public OfferAdapter adapter;
    /**
     * One static dialog shared by both tasks; each task shows it in onPreExecute and dismisses it
     * in onPostExecute.
     */
    public static ProgressDialog dialog;
    String BusID , userID;
    String serviceResult;
    String JsonArray;
    /**
     * Set to false after a save starts; on success fetchData opens SpecialOfferFrag when true and
     * SpecialOfferList when false.
     */
    boolean another;


    /**
     * Both stay "" unless a gallery image was picked, and they are sent as they are; a successful
     * save resets both to "".
     */
    String encodedImage;
    String imageExt;
    String result;
    ImageView img;
    boolean Uploaded;
    GalleryPhoto galleryPhoto;
    final int GALLERY_REQUEST = 22131;
    /**
     * Built by prepareJSONs just before each save and sent as string values inside the update
     * request; both stay null until the first build succeeds.
     */
    String jsonInsert , jsonUpdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_special_offer_update, container, false);

        // Sets a static flag owned by SpecialOfferFrag before anything else runs.
        SpecialOfferFrag.isUpdate = true;
        JsonArray = "";
        imageExt = "";
        encodedImage = "";
        offerList = v.findViewById(R.id.offerLIST);
        insertOFFER = new ArrayList<OfferServices>();
        registeredOfferes = new ArrayList<OfferServices>();
        name = v.findViewById(R.id.name);
        start = v.findViewById(R.id.startdate);
        end = v.findViewById(R.id.enddate);
        bookStart = v.findViewById(R.id.bookingstartdate);
        bookEnd= v.findViewById(R.id.bookingenddate);
        offerActive =v.findViewById(R.id.offerActive);
        offerActive.setChecked(false);
        // Server state "1" means active; any other value leaves the switch off.
        if (SpecialOfferList.offers.get(SpecialOfferList.openIndex).state.equals("1"))
            offerActive.setChecked(true);
        name.setText(SpecialOfferList.offers.get(SpecialOfferList.openIndex).name);
        String startDate = SpecialOfferList.offers.get(SpecialOfferList.openIndex).start;
        // Keeps only the text before the first space, so a "date time" value shows its date part;
        // a value with no space makes indexOf return -1 and substring throw.
        start.setText(startDate.substring(0 , startDate.indexOf(" ")));
        String endDate = SpecialOfferList.offers.get(SpecialOfferList.openIndex).end;
        end.setText(endDate.substring(0 , endDate.indexOf(" ")));

        String bookstart = SpecialOfferList.offers.get(SpecialOfferList.openIndex).book_start;
        bookStart.setText(bookstart.substring(0 , bookstart.indexOf(" ")));
        String bookend = SpecialOfferList.offers.get(SpecialOfferList.openIndex).book_end;
        bookEnd.setText(bookend.substring(0 , bookend.indexOf(" ")));

        img = v.findViewById(R.id.offerIMG);
        Picasso.with(getContext())
                .load(SpecialOfferList.offers.get(SpecialOfferList.openIndex).image)
                .into(img);


        // Yesterday at the current time of day. A parsed day is midnight, so "today" gives
        // date.after(midnight today) false and passes, while "yesterday" gives true and is
        // rejected.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1); // yesterday date
        final Date date = cal.getTime();


        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");



        insertOffer = v.findViewById(R.id.insertOffer);
        insertOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A price is kept when its field loses focus, so the field being typed in lets go first.
                offerList.clearFocus();

                // Start at true, but a parse failure sets error, and error is checked before these
                // flags, so their stale values never decide the message.
                boolean isStartAfter = true, isEndAfter = true, isStartAfterEnd = true;
                boolean error=false;
                try {
                    isStartAfter = date.after(df.parse(start.getText().toString()));
                    isEndAfter = date.after(df.parse(end.getText().toString()));
                    // Equal start and end pass because after() is strict; the booking dates are
                    // not checked here.
                    isStartAfterEnd = df.parse(start.getText().toString()).after(df.parse(end.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    error=true;
                }



                // Checks run in order: empty name, unparseable date, a date before today, then
                // start later than end; only when all pass is the save started.
                if (name.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.Please_enter_offer_name, Toast.LENGTH_SHORT).show();
                else if (error)
                    Toast.makeText(getContext(), R.string.Please_select_start_and_end_date, Toast.LENGTH_SHORT).show();
                else if (isStartAfter || isEndAfter)
                    Toast.makeText(getContext(), R.string.Date_cant_be_before_today, Toast.LENGTH_SHORT).show();
                else if (isStartAfterEnd)
                    Toast.makeText(getContext(), R.string.Start_date_cant_be_before_End_date, Toast.LENGTH_SHORT).show();
                else {
                    AsyncCallWS2 task = new AsyncCallWS2();
                    task.execute();
                    // execute returns at once, but fetchData runs later on the UI thread, so it
                    // always sees this false.
                    another = false;
                }
            }

        });

        galleryPhoto = new GalleryPhoto(getContext());

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datepicker");
                // Each date field shows its own picker and records which field it is through
                // isEnd/isBookEnd.
                isEnd = false;
                isBookEnd = false;
            }
        });
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datepicker");
                isEnd = true;
                isBookEnd = false;
            }
        });

        bookStart.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datepicker");
                isEnd = true;
                isBookEnd = true;
            }
        });
        bookEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datepicker");
                isEnd = false;
                isBookEnd = true;
            }
        });
        TextView upload = v.findViewById(R.id.upload);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery if storage permission is already granted; otherwise it asks
                // for it with request code 101 and continues in onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                    startActivityForResult(galleryPhoto.openGalleryIntent(), GALLERY_REQUEST);
                else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            }
        });
        // Ids saved under "id" and "bid"; if either key is missing, "" is sent to the server.
        SharedPreferences pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");
        // Created before the task starts because AsyncCallWS.onPreExecute shows it at once.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        AsyncCallWS task = new AsyncCallWS();
        task.execute();

        return v;
    }

    /**
     * Sizes a ListView to show every row at once. It measures each row through the adapter,
     * reusing one view, and adds 30 plus the dividers. Example: 3 rows of 100 px with a 2 px
     * divider give 300 + 30 + 2 × 2 = 334. With no rows the divider term goes negative, so a 2 px
     * divider gives 30 − 2 = 28.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The list's current width with mode UNSPECIFIED, passed as the width spec for every row.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // Layout params are set only on the first row; later calls pass that view back to
            // getView for reuse.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (30) + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Re-checks the permission instead of reading grantResults, so any request code ends
        // either in the gallery or in the toast.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            startActivityForResult(galleryPhoto.openGalleryIntent(), GALLERY_REQUEST);
        else
            Toast.makeText(getContext(), R.string.Storage_permission_needed, Toast.LENGTH_SHORT).show();

    }

    /**
     * Only GALLERY_REQUEST is handled, and resultCode is not checked; a null intent leaves the
     * current image and encoding unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Drawable d;
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case GALLERY_REQUEST:
                if (data != null) {

                    Uri uri = data.getData();
                    galleryPhoto.setPhotoUri(uri);
                    String photoPath = galleryPhoto.getPath();

                    try {
                        // The file is loaded twice at a requested 512×512: once as a Base64 bitmap
                        // for the upload and once as a drawable for the preview.
                        encodedImage = ImageBase64.encode(ImageLoader.init().from(photoPath).requestSize(512, 512).getBitmap());
                        // The extension keeps its dot, e.g. "/x/photo.jpg" gives ".jpg".
                        imageExt = Utility.imageExtension(photoPath);
                        d = ImageLoader.init().from(photoPath).requestSize(512, 512).getImageDrawable();
                        img.setImageDrawable(d);
                        Uploaded = true;
                    } catch (FileNotFoundException e) {
                        // If the file cannot be read, the fields keep whatever values they already
                        // had.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Runs on the background thread. On any exception it only logs, leaving serviceResult "",
     * which FillList reports as the connection error.
     */
    public void onProcess() {
        serviceResult = "";
        String SOAP_ACTION = main.NAMESPACE + "#Business_GetService_ForUpdate_offers";
        String METHOD_NAME = "Business_GetService_ForUpdate_offers";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            object.put("user_id", userID);
            // Asks for the services of the offer being edited, identified by its id from the
            // shared list.
            object.put("offer_master_id", SpecialOfferList.offers.get(SpecialOfferList.openIndex).id);
            array.put(object);
            // The request's one property is a one-element JSON array serialised to a string.
            Request.addProperty("json_params", array.toString());
            Log.d("json_array", array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            serviceResult = (String) soapEnvelope.getResponse();
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs on the UI thread after onProcess. An empty or non-array reply throws JSONException and
     * shows the connection-error toast, leaving the list without an adapter.
     */
    private void FillList() {
        try {
            Log.d("reqresult for", serviceResult);
            JSONArray mainObject = new JSONArray(serviceResult);
            int n = mainObject.length();
            // Replaces the adapter's static arrays with ones sized to this reply, so their indexes
            // line up with registeredOfferes.
            OfferServicesAdapter.checkBoxState = new boolean[n];
            OfferServicesAdapter.textState = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject jb = mainObject.getJSONObject(i);
                String service_id = jb.getString("service_id");
                String service_name = jb.getString("service_name");
                String duration_id = jb.getString("duration_id");
                String service_duration_name = jb.getString("service_duration_name");
                String service_category_id = jb.getString("service_category_id");
                String service_category_name = jb.getString("service_category_name");
                String service_notes = jb.getString("service_notes");
                String service_price = jb.getString("service_price");


                String special_offer_details_id = jb.getString("special_offer_details_id");
                String special_offer_details_state = jb.getString("special_offer_details_state");
                String special_offer_details_new_price = jb.getString("special_offer_details_new_price");

                // A new price of "0" is shown as a blank field, so prepareJSONs sees "" for that
                // row unless the user types a price.
                if (special_offer_details_new_price.equals("0"))
                    special_offer_details_new_price = "";

                registeredOfferes.add(new OfferServices(
                        service_id,
                        service_name,
                        duration_id,
                        service_duration_name,
                        service_category_id,
                        service_category_name,
                        service_notes,
                        service_price,
                        special_offer_details_id,
                        special_offer_details_state,
                        special_offer_details_new_price));

                // The checkbox starts ticked only when the row's detail state is "1".
                OfferServicesAdapter.checkBoxState[i] = false;
                if (special_offer_details_state.equals("1"))
                    OfferServicesAdapter.checkBoxState[i] = true;
                OfferServicesAdapter.textState[i] = special_offer_details_new_price;
                Log.d("reqresult", "inside for");
            }

            serviceAdapter = new OfferServicesAdapter(getContext(),
                    registeredOfferes);
            offerList.setAdapter(serviceAdapter);

            // Called after setAdapter, because the sizing reads rows from the list's adapter.
            setListViewHeightBasedOnChildren(offerList);

        } catch (JSONException e) {
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Fetches the service rows: shows the dialog, runs onProcess off the UI thread, then dismisses
     * the dialog and calls FillList back on the UI thread, where views may be touched.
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
            FillList();
            super.onPostExecute(result);

        }
    }

    /**
     * Sorts each row by its details id and the adapter's tick and price state. A row with id "0",
     * ticked, price "50", goes into insert as {service_id, new_price:"50"}. An existing row that
     * is ticked with a price goes into update with sod_state 1. An existing row that is unticked
     * or has a blank price goes into update with sod_state 0 and its current text. New rows that
     * are unticked or have no price are left out. An empty list gives "[]" for both.
     */
    void prepareJSONs() {

        try {
            JSONArray insert = new JSONArray();
            JSONArray update = new JSONArray();

            for (int i =0 ;  i < registeredOfferes.size() ;i++){
                if (registeredOfferes.get(i).special_offer_details_id.equals("0")) {
                    if (OfferServicesAdapter.checkBoxState[i] && !"".equals(OfferServicesAdapter.textState[i])) {
                        JSONObject object = new JSONObject();
                        object.put("service_id" , registeredOfferes.get(i).service_id);
                        object.put("new_price" , OfferServicesAdapter.textState[i]);
                        insert.put(object);
                    }
                } else {
                    if (OfferServicesAdapter.checkBoxState[i] && !"".equals(OfferServicesAdapter.textState[i])) {
                        JSONObject object = new JSONObject();
                        object.put("sod_id" , registeredOfferes.get(i).special_offer_details_id);
                        object.put("sod_state" , 1);
                        object.put("new_price" , OfferServicesAdapter.textState[i]);
                        update.put(object);


                    }else {
                        JSONObject object = new JSONObject();
                        object.put("sod_id" , registeredOfferes.get(i).special_offer_details_id);
                        object.put("sod_state" , 0);
                        object.put("new_price" , OfferServicesAdapter.textState[i]);
                        update.put(object);

                    }
                }

            }
            jsonInsert = insert.toString();
            jsonUpdate =update.toString();

        } catch (Exception e) {
        }



    }

    /**
     * Runs on the background thread; on any exception it only logs, leaving result "", which
     * fetchData reports as the connection error.
     */
    public void onProcess2() {
        result = "";
        String SOAP_ACTION = main.NAMESPACE + "#Special_Offer_Update";
        String METHOD_NAME = "Special_Offer_Update";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {

            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("so_id" , SpecialOfferList.offers.get(SpecialOfferList.openIndex).id);
            object.put("so_name" , name.getText().toString());
            object.put("image_encoded" , encodedImage);
            object.put("image_ext" , imageExt);
            object.put("so_booking_startdate" , bookStart.getText().toString());
            object.put("so_booking_enddate" , bookEnd.getText().toString());
            object.put("so_startdate" , start.getText().toString());
            object.put("so_enddate" , end.getText().toString());
            object.put("user_id" , userID);
            // The active switch is sent as 1 or 0.
            if (offerActive.isChecked())
                object.put("so_state" , 1);
            else
                object.put("so_state" , 0);

            // The service changes travel as JSON text nested inside the one request object, not as
            // nested arrays.
            object.put("insert_Services_json" , jsonInsert);
            object.put("update_Services_json" , jsonUpdate);
            array.put(object);

            Request.addProperty("json_params", array.toString());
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
            Log.d("reqresult", result);
        } catch (Exception e) {
        }
        try {
            // Only the first element's error_msg is read; the value "true" means success, and any
            // other text is shown as the error. An empty array makes getJSONObject(0) throw and
            // shows the connection-error toast.
            JSONArray mainObject = new JSONArray(result);
            int n = mainObject.length();
            String msg = mainObject.getJSONObject(0).getString("error_msg");
            if (msg.equals("true")) {

                // Clears the picked image so it is not sent again.
                imageExt = "";
                encodedImage = "";
                Toast.makeText(getContext(), R.string.Updated_Succefuly, Toast.LENGTH_SHORT).show();
                Fragment fragment = null;
                Class fragmentClass;
                if (another)
                    fragmentClass = SpecialOfferFrag.class;
                else
                    fragmentClass = SpecialOfferList.class;
                try {
                    // Creates the destination fragment by reflection; on failure the exception is
                    // only printed.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager =getActivity(). getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

            } else {
                // When the app is not in English, any message containing "date" is replaced with a
                // fixed localized sentence, and other messages are shown unchanged. In English,
                // underscores become spaces, so "Some_error" shows as "Some error".
                if (!Splash.isEnglish) {
                    if (msg.contains("date"))
                        msg = "ميعاد نهاية الحجز يجب ان يكون مساوى او اكبر من معاد بدء الحجز";
                } else
                    msg = msg.replace('_', ' ');
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Saves the offer. prepareJSONs runs first in onPreExecute on the UI thread, so the request
     * carries the tick and price state at the moment of the click. onProcess2 then runs in the
     * background, and fetchData runs after the dialog is dismissed.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            prepareJSONs();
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
            fetchData();
        }
    }
}
