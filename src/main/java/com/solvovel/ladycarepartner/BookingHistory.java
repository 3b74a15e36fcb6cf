/*
 * Loads a user's booking history from a SOAP service and lists each booking as a collapsible row
 * with its state shown as a word. onCreateView reads the stored ids and starts AsyncCallWS2;
 * onProcess2 sends user_id in the background, and fetchData parses the shared result field on the
 * UI thread. A row in state "1" gets an End button that runs AsyncCallWS: onProcess sends the end
 * call, and fetchData2 replaces the fragment with a new instance on success. The dialog and result
 * field are shared by both tasks, and the tapped booking's id is passed through the static bm_id.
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
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BookingHistory extends Fragment {
    ProgressDialog dialog;
    LinearLayout parent;
    /**
     * Static and recreated in each onCreateView; entries follow the row order in parent.
     */
    public static ArrayList<Booking> booking;
    public static String openID;
    public static int openIndex;
    SharedPreferences pref;
    String userID, type, BusID;
    String result;
    /**
     * Static id of the booking whose End button was tapped; read by onProcess on the background
     * thread.
     */
    static String bm_id;
    /**
     * Reassigned for every row, so after the loop it points at the last row's section.
     */
    LinearLayout visibility;
    LinearLayout clientBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_booking_history, container, false);

        parent = (LinearLayout) v.findViewById(R.id.bookingParent);
        clientBack = (LinearLayout) v.findViewById(R.id.bookingback);

        // A new list per view creation, so history from an earlier instance does not stay in the
        // static field.
        booking = new ArrayList<>();

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");

        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");
        type = pref.getString("type", "");

        // Returns the view before the data arrives; fetchData fills parent later on the UI thread.
        AsyncCallWS2 task = new AsyncCallWS2();
        task.execute();
        return v;
    }

    String SOAP_ACTION2 = "urn:LadyCare_Class_wsdl#Booking_Partner_History";
    String METHOD_NAME2 = "Booking_Partner_History";
    String NAMESPACE2 = main.NAMESPACE;
    String URL2 = main.URL;


    public void onProcess2() {
        // Cleared first: a failed call leaves "", which fetchData shows as a connection error.
        result = "";
        try {
            SoapObject Request = new SoapObject(NAMESPACE2, METHOD_NAME2);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();

            // Only user_id is sent, as the one-element array [{"user_id":…}] in the json_params
            // property.
            object.put("user_id", userID);
            array.put(object);
            Request.addProperty("json_params", array.toString());
            Log.d("bookingJson", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL2);

            transport.call(SOAP_ACTION2, soapEnvelope);

            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs on the UI thread after the load task. A result of "" from a failed call fails new
     * JSONArray with JSONException, which shows the connection toast.
     */
    public void fetchData() {
        try {
            Log.d("reqresult", result);
        } catch (Exception e) {
        }

        // Only a response that is exactly "[]" shows the localized no-history background and adds
        // no rows.
        if (result.equals("[]")) {
            if (Splash.isEnglish)
                clientBack.setBackgroundResource(R.drawable.nohistory);
            else
                clientBack.setBackgroundResource(R.drawable.arabicnohistory);
        }
        else
            try {
                booking.clear();
                JSONArray mainObject = new JSONArray(result);

                int n = mainObject.length();
                for (int i = 0; i < n; i++) {
                    JSONObject jb = mainObject.getJSONObject(i);

                    // A missing key throws JSONException: the loop stops, rows already added
                    // remain, and the error toast appears.
                    final String id = jb.getString("bm_id");
                    String clientname = jb.getString("client_name");
                    String date = jb.getString("booking_date");
                    String time = jb.getString("booking_time");
                    // For example "09:05" becomes "09:05 AM"; text that does not start with HH:mm
                    // becomes null.
                    time = format12(time);
                    String type = jb.getString("booking_type");
                    String address = jb.getString("client_address");
                    String list = jb.getString("services_list");
                    // History always reads bm_state, whatever the user type.
                    final String state = jb.getString("bm_state");

                    // The row is inflated with no root and gets its params from parent.addView.
                    View child = getLayoutInflater().inflate(R.layout.booking_layout, null);

                    // Each history row turns this section on, which also holds the state label set
                    // below.
                    visibility = (LinearLayout) child.findViewById(R.id.Visibility);
                    visibility.setVisibility(View.VISIBLE);

                    Booking book = new Booking(id, clientname, list, date, time, type, address, state);
                    booking.add(book);

                    parent.addView(child);
                    final LinearLayout item = (LinearLayout) child.findViewById(R.id.ex);
                    TextView nam = (TextView) child.findViewById(R.id.clientName);
                    nam.setText(clientname);
                    final TextView approve = (TextView) child.findViewById(R.id.approveBtn);
                    approve.setVisibility(View.GONE);

                    // Only state "1", labelled "Started", gets the End button; no date is checked
                    // here.
                    if (state.equals("1")) {
                        approve.setVisibility(View.VISIBLE);
                        approve.setBackgroundResource(R.color.golden);
                        approve.setText("End");
                        approve.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bm_id = id;
                                // A new task is made on each tap because an AsyncTask runs only
                                // once.
                                AsyncCallWS task = new AsyncCallWS();
                                task.execute();
                            }
                        });
                    }


                    TextView listText = (TextView) child.findViewById(R.id.serviceList);
                    listText.setText(list);
                    TextView stateText = (TextView) child.findViewById(R.id.state);
                    // The numeric state is replaced by an English word; unknown codes give empty
                    // text.
                    stateText.setText(getState(state));
                    TextView dateText = (TextView) child.findViewById(R.id.date);
                    dateText.setText(date);
                    TextView timeText = (TextView) child.findViewById(R.id.time);
                    timeText.setText(time);
                    TextView typeText = (TextView) child.findViewById(R.id.type);
                    typeText.setText(type);
                    TextView locatiion = (TextView) child.findViewById(R.id.location);
                    locatiion.setText(address);

                    item.setVisibility(View.GONE);
                    final ImageView img1 = (ImageView) child.findViewById(R.id.indicator);
                    // Every history row uses the gray icons, whatever its state.
                    img1.setImageResource(R.drawable.grayadd);


                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The current visibility decides the toggle: visible details collapse
                            // with the add icon, hidden ones expand with the minus icon.
                            if (item.getVisibility() == View.VISIBLE) {
                                img1.setImageResource(R.drawable.grayadd);
                                item.setVisibility(View.GONE);
                            } else {
                                item.setVisibility(View.VISIBLE);
                                img1.setImageResource(R.drawable.graysub);
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                // Covers bad or non-array JSON and missing keys; the message language follows
                // Splash.isEnglish.
                if (Splash.isEnglish)
                    Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                Log.d("reqresult", "hereeeee" + e.toString());
            }
    }
    //------------------------------------------------------------------------ convert time from 24 hr to 12 hr

    private String format12(String time) {
        // Parses HH:mm and formats hh:mm a with English AM/PM; a leading match is enough, so
        // "18:45:00" gives "06:45 PM". On failure, null is returned.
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

    String SOAP_ACTION2end = "urn:LadyCare_Class_wsdl#Booking_End_By_Partner";
    String METHOD_NAME2end = "Booking_End_By_Partner";
    String NAMESPACE = main.NAMESPACE;
    String URL = main.URL;

    /**
     * Runs on the background thread and always sends the end-by-partner call for the static bm_id,
     * as [{"bm_id":…,"user_id":…}].
     */
    public void onProcess() {
        result = "";
        try {


            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME2end);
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

            transport.call(SOAP_ACTION2end, soapEnvelope);


            // On a failed call, result stays "" and fetchData2 shows the connection error.
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    public void fetchData2() {
        try {
            Log.d("reqresult", result);
        } catch (Exception e) {
        }

        // On success, a new BookingHistory replaces this one and reloads the list. An empty
        // response (the call failed) shows the connection error; any other is shown as it is.
        if (result.contains("true")) {
            Fragment fragment = null;
            Class fragmentClass = BookingHistory.class;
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
     * Maps codes "0" to "4" to English labels, for example "3" gives "Canceled"; any other code,
     * including null-free unknown text, falls through and returns "".
     */
    String getState(String state) {
        String bookState = "";
        switch (state) {
            case "0":
                bookState = "Opened";
                break;
            case "1":
                bookState = "Started";
                break;
            case "2":
                bookState = "Ended";
                break;
            case "3":
                bookState = "Canceled";
                break;
            case "4":
                bookState = "Confirmed";
                break;
        }
        return bookState;
    }


    /**
     * Sends the end call: the dialog is shown, onProcess runs in the background, and then the
     * dialog is dismissed before fetchData2 runs on the UI thread.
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
            // Exceptions in the UI step are logged; for a detached fragment, getActivity() in
            // fetchData2 returns null.
            try {
                dialog.dismiss();
                fetchData2();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }


    /**
     * Loads the history: the dialog is shown, onProcess2 runs in the background, and fetchData
     * builds the rows afterwards on the UI thread.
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
            try {
                dialog.dismiss();
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }
}
