/*
 * Loads the signed-in user's bookings from a SOAP service and builds one collapsible row per
 * booking inside the parent layout. onCreateView reads the user id, business id and user type from
 * shared preferences and starts AsyncCallWS2. That task's background step onProcess2 fills the
 * shared result field, and its UI step fetchData parses it into the static booking list and the
 * rows. Client rows dated today can show a Start or End button that runs AsyncCallWS; its
 * onProcess sends the matching call and fetchData2 replaces the fragment on success. The static
 * openIndex, openID and bm_id fields are set on a tap before the next screen or call runs.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Partner and client users share this screen; isPartner, set once in onCreateView, decides which
 * state key each row reads and which click handlers it gets.
 */
public class BookingFrag extends Fragment {
    /**
     * Shared by both tasks: each shows it in onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog dialog;
    LinearLayout parent;

    /**
     * Static and recreated in every onCreateView; entries are appended in the same order as the
     * rows, so a row's loop index is also its position here.
     */
    public static ArrayList<Booking> booking;
    /**
     * Set from the tapped row just before OrderDetails or BookingDetailsFrag replaces this
     * fragment; openID is set only by the partner handler.
     */
    public static int openIndex;
    public static String openID;
    SharedPreferences pref;
    String userID, type, BusID;

    private boolean isStart;
    /**
     * Static id of the booking whose Start or End button was tapped; written on the UI thread and
     * read by onProcess on the background thread.
     */
    static String bm_id;

    /**
     * Written by onProcess2 or onProcess in the background and read by fetchData or fetchData2
     * after onPostExecute, so the two request kinds overwrite the same value.
     */
    String result;
    private boolean isPartner;
    LinearLayout clientBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_booking, container, false);

        parent = (LinearLayout) v.findViewById(R.id.bookingParent);
        clientBack = (LinearLayout) v.findViewById(R.id.bookingback);

        MainMenu.bookingOpened = true;
        // A fresh list for each view creation, so entries from an earlier instance of this screen
        // do not stay in the static field.
        booking = new ArrayList<>();

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");

        // A missing key yields "", so an unsaved type is treated as a client below.
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");
        type = pref.getString("type", "");
        // Matching ignores case, so "Partner" and "PARTNER" both count; any other value, including
        // "", takes the client path.
        if (type.equalsIgnoreCase("partner"))
            isPartner = true;
        else
            isPartner = false;

        // The view is returned at once; the rows are added later, when fetchData runs on the UI
        // thread after the call finishes.
        AsyncCallWS2 task = new AsyncCallWS2();
        task.execute();
        return v;
    }

    /**
     * The action is the service URN, then "#", then the method name; the namespace and URL come
     * from main.
     */
    String SOAP_ACTION_BOOKINGS = "urn:LadyCare_Class_wsdl#Business_GetBooking";
    String METHOD_NAME_BOOKINGS = "Business_GetBooking";
    String NAMESPACE2 = main.NAMESPACE;
    String URL2 = main.URL;


    /**
     * Runs on the AsyncTask background thread, so it must not touch views. If the call throws or
     * the response is null, result stays "", which fetchData shows as a connection error.
     */
    public void onProcess2() {
        result = "";
        try {
            SoapObject Request = new SoapObject(NAMESPACE2, METHOD_NAME_BOOKINGS);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();

            // The payload is a one-element JSON array, sent as the string property json_params, in
            // the form [{"business_id":…,"user_id":…,"user_type":…}].
            object.put("business_id", BusID);
            object.put("user_id", userID);
            object.put("user_type", type);
            array.put(object);
            Request.addProperty("json_params", array.toString());
            Log.d("bookingJson", array.toString());

            // The request is wrapped in a SOAP 1.1 envelope and posted over HTTP by
            // HttpTransportSE.
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL2);

            transport.call(SOAP_ACTION_BOOKINGS, soapEnvelope);

            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs on the UI thread. A result of "" from a failed call is not "[]", so it reaches new
     * JSONArray, which throws JSONException and shows the connection toast.
     */
    public void fetchData() {
        // Log.d rejects a null message, so this catch keeps a null result from stopping the
        // method here.
        try {
            Log.d("reqresult", result);
        } catch (Exception e) {
        }

        // Only a response that is exactly "[]" counts as empty and shows the localized no-booking
        // background with no rows.
        if (result.equals("[]")) {
            if (Splash.isEnglish)
                clientBack.setBackgroundResource(R.drawable.nobooking);
            else
                clientBack.setBackgroundResource(R.drawable.arabicnobooking);
        }
        else
            try {
                // The list is cleared but parent is not. A fresh fragment starts with no rows, so
                // the two stay aligned.
                booking.clear();
                JSONArray mainObject = new JSONArray(result);

                int n = mainObject.length();
                for (int i = 0; i < n; i++) {
                    // Each listener captures its own copy of the loop index, and that index
                    // matches the booking's position in the list.
                    final int index = i;
                    JSONObject jb = mainObject.getJSONObject(i);

                    // getString throws JSONException when a key is missing. The loop then stops,
                    // and rows already added stay on screen while the error toast is shown.
                    final String id = jb.getString("bm_id");
                    String clientname = jb.getString("client_name");
                    String date = jb.getString("booking_date");
                    String time = jb.getString("booking_time");
                    // Converts 24-hour text to 12-hour text, for example "14:30" becomes "02:30
                    // PM"; unparseable text becomes null.
                    time = format12(time);
                    // This local holds the booking type from the response and hides the user-type
                    // field inside the loop.
                    String type = jb.getString("booking_type");
                    String address = jb.getString("client_address");
                    String list = jb.getString("services_list");
                    String NState;
                    // Partners read bm_state and clients read bd_state; in both, "0" and "1" are
                    // the states the code below acts on.
                    if (isPartner == true)
                        NState = jb.getString("bm_state");
                    else
                        NState = jb.getString("bd_state");

                    final String state = NState;

                    // Inflated with no root; the row gets its layout params when parent.addView
                    // attaches it.
                    View child = getLayoutInflater().inflate(R.layout.booking_layout, null);

                    // Added to the list before the row is attached, keeping list order and row
                    // order the same.
                    Booking book = new Booking(id, clientname, list, date, time, type, address, state);
                    booking.add(book);

                    parent.addView(child);
                    final LinearLayout item = (LinearLayout) child.findViewById(R.id.ex);
                    final TextView nam = (TextView) child.findViewById(R.id.clientName);
                    nam.setText(clientname);
                    final TextView approve = (TextView) child.findViewById(R.id.approveBtn);
                    // Hidden by default; only the client branch shows it, for a booking dated
                    // today.
                    approve.setVisibility(View.GONE);


                    // A partner row with state "0" or "1" opens OrderDetails when the name is
                    // tapped; a partner row in any other state gets no name handler.
                    if (isPartner && (state.equals("0") || state.equals("1"))) {
                        nam.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openIndex = index;
                                openID = id;
                                Fragment fragment = null;
                                Class fragmentClass = OrderDetails.class;
                                try {
                                    fragment = (Fragment) fragmentClass.newInstance();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                // The replace is not added to the back stack.
                                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                            }
                        });

                        approve.setVisibility(View.GONE);
                    } else if (!isPartner) {

                        // Today's date is formatted as yyyy-MM-dd with English digits and compared
                        // as text, so the button appears only when booking_date uses exactly that
                        // form.
                        String timeStamp = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                        if (timeStamp.equals(date)) {
                            approve.setVisibility(View.VISIBLE);
                            Log.d("reqresult", "visivle");

                        }


                        //------------------------------------------------------------ CLIENT CLICK => BOOKING DETAILS

                        nam.setOnClickListener(new View.OnClickListener() {
                            // Tapping a client's name sets BookingDetailsFrag.detailsLAST to
                            // "booking" and openIndex to this row, then shows BookingDetailsFrag
                            // in flContent.
                            @Override
                            public void onClick(View view) {
                                BookingDetailsFrag.detailsLAST = "booking";
                                openIndex = index;
                                Fragment fragment = null;
                                Class fragmentClass = BookingDetailsFrag.class;
                                try {
                                    fragment = (Fragment) fragmentClass.newInstance();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                            }
                        });


                        // The label and color are set even when the date check left the button
                        // hidden; every state other than "0" or "1" forces it hidden.
                        if (state.equals("0")) {
                            approve.setBackgroundResource(R.color.black);
                            approve.setText("Start");
                        } else if (state.equals("1")) {
                            approve.setBackgroundResource(R.color.golden);
                            approve.setText("End");
                        } else
                            approve.setVisibility(View.GONE);


                        approve.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // State "1" sends End and every other state sends Start; a hidden
                                // button cannot be tapped, so in practice only "0" reaches the
                                // Start path.
                                bm_id = id;
                                if (state.equals("1"))
                                    isStart = false;
                                else
                                    isStart = true;

                                // A new task is created on each tap because an AsyncTask instance
                                // can run only once.
                                AsyncCallWS task = new AsyncCallWS();
                                task.execute();
                            }
                        });

                    }


                    TextView listText = (TextView) child.findViewById(R.id.serviceList);
                    listText.setText(list);
                    TextView dateText = (TextView) child.findViewById(R.id.date);
                    dateText.setText(date);
                    TextView timeText = (TextView) child.findViewById(R.id.time);
                    timeText.setText(time);
                    TextView typeText = (TextView) child.findViewById(R.id.type);
                    typeText.setText(type);
                    TextView locatiion = (TextView) child.findViewById(R.id.location);
                    locatiion.setText(address);

                    // Details start collapsed, and the indicator icon toggles them.
                    item.setVisibility(View.GONE);
                    final ImageView img1 = (ImageView) child.findViewById(R.id.indicator);
                    // Rows outside states "0" and "1" use the gray icons, both collapsed and
                    // expanded.
                    if (!state.equals("0") && !state.equals("1"))
                        img1.setImageResource(R.drawable.grayadd);


                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The row's visibility decides the action: a visible section is hidden
                            // and shows the add icon, a hidden one is shown and shows the remove
                            // icon.
                            if (item.getVisibility() == View.VISIBLE) {
                                if (state.equals("0") || state.equals("1"))
                                    img1.setImageResource(R.drawable.addcircle);
                                else
                                    img1.setImageResource(R.drawable.grayadd);

                                item.setVisibility(View.GONE);
                            } else {
                                item.setVisibility(View.VISIBLE);
                                if (state.equals("0") || state.equals("1"))
                                    img1.setImageResource(R.drawable.removecircle);
                                else
                                    img1.setImageResource(R.drawable.graysub);
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                // Reached on malformed or non-array JSON, or on a missing key; the toast language
                // follows Splash.isEnglish.
                if (Splash.isEnglish)
                    Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                Log.d("reqresult", "hereeeee" + e.toString());
            }
    }
    //------------------------------------------------------------------------ convert time from 24 hr to 12 hr

    private String format12(String time) {
        // The formatters use English, so the AM/PM marker is always "AM" or "PM". parse reads only
        // a leading match, so "14:30:00" also gives "02:30 PM". When parsing fails, null is
        // returned.
        final SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        final SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String _24HourTime = time;
        String _12HourTime = null;
        try {
            Date _24HourDt = _24HourSDF.parse(_24HourTime);
            _12HourTime = _12HourSDF.format(_24HourDt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return _12HourTime;
    }

    ////////OnPROCESS///
    String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Booking_Start";
    /**
     * The start and end calls differ only in method name and action; the namespace and URL are the
     * same.
     */
    String METHOD_NAME = "Booking_Start";

    String SOAP_ACTION2 = "urn:LadyCare_Class_wsdl#Booking_End";
    String METHOD_NAME2 = "Booking_End";

    String NAMESPACE = main.NAMESPACE;
    String URL = main.URL;

    /**
     * Runs on the background thread. isStart selects both the method and the action, so the two
     * always name the same operation. The payload is [{"bm_id":…,"user_id":…}].
     */
    public void onProcess() {
        result = "";
        try {
            SoapObject Request;
            if (isStart == true)
                Request = new SoapObject(NAMESPACE, METHOD_NAME);
            else
                Request = new SoapObject(NAMESPACE, METHOD_NAME2);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();

            object.put("bm_id", bm_id);
            object.put("user_id", userID);

            array.put(object);
            Request.addProperty("json_params", array.toString());
            Log.d("bookingJson", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            if (isStart == true)
                transport.call(SOAP_ACTION, soapEnvelope);
            else
                transport.call(SOAP_ACTION2, soapEnvelope);

            // This overwrites the list response. On a failed call, result stays "" and fetchData2
            // shows the connection error.
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Any response containing "true" counts as success. The fragment is then replaced with a new
     * BookingFrag, which reloads the list from the service. An empty response (the call failed)
     * shows the connection error; any other is shown as it is.
     */
    public void fetchData2() {
        try {
            Log.d("reqresult", result);

        } catch (Exception e) {
        }

        if (result.contains("true")) {
            Fragment fragment = null;
            Class fragmentClass = BookingFrag.class;
            try {
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();


        } else if (result.equals("")) {
            if (Splash.isEnglish)
                Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
    }


    /**
     * Sends the start or end call: the dialog is shown on the UI thread, onProcess runs in the
     * background, and then the dialog is dismissed before fetchData2 runs.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            onProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An exception from the UI step is only logged. For example, if the fragment is no
            // longer attached, getActivity() returns null inside fetchData2.
            try {
                dialog.dismiss();
                fetchData2();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }

    /**
     * Loads the list: the dialog is shown, onProcess2 runs in the background, and then fetchData
     * builds the rows on the UI thread.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            onProcess2();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Exceptions from building the rows, such as a detached fragment's null context, are
            // logged instead of being thrown.
            try {
                dialog.dismiss();
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }
}
