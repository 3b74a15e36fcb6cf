/*
 * Loads the signed-in user's bookings from a SOAP service, keeps only those dated today, and
 * builds one expandable row per booking inside the bookingParent layout. onCreateView reads the
 * ids from shared preferences and starts AsyncCallWS2, whose background step onProcess2 fills
 * result and whose UI-thread step fetchData parses it into rows. For non-partner users each row
 * has a Start/End button that sets the static bm_id and isStart, then runs AsyncCallWS, whose
 * background step is onProcess (Booking_Start or Booking_End) and whose UI-thread step is
 * fetchData2. On success fetchData2 swaps in a new instance of this fragment so the list reloads.
 * Tapping a client name hands the list and position to BookingFrag's static fields and opens
 * OrderDetails for partners or BookingDetailsFrag otherwise.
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
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TodayAppointFrag extends Fragment {
    /**
     * Set only by non-partner row taps, to the loop index in the JSON array rather than the
     * position in booking; rows for other dates are skipped, so if item 0 is another day and item
     * 1 is today, tapping the only row sets 1 here while booking.indexOf gives 0.
     */
    public static int openIndex;
    ProgressDialog dialog;
    String result, BusID;
    /**
     * Id of the booking whose Start/End button was tapped; written on the UI thread before
     * AsyncCallWS runs and read by onProcess on its background thread.
     */
    static String bm_id;
    /**
     * Written only when a partner taps a client name.
     */
    public static String openID;
    LinearLayout parent;
    /**
     * Holds only today's bookings, in the order they appear in the response; cleared at the start
     * of each parse in fetchData.
     */
    public ArrayList<Booking> booking;
    String userID,type;
    SharedPreferences pref;
    /**
     * isPartner picks which state field is read (bm_state or bd_state) and which details screen
     * opens; isStart picks Booking_Start (true) or Booking_End (false) in onProcess.
     */
    private boolean isPartner,isStart;
    /**
     * Raw response of the last Start/End call, or "" when that call failed or returned nothing.
     */
    private String startResult;
    LinearLayout bookBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_today_appoint, container, false);
        parent = (LinearLayout) v.findViewById(R.id.bookingParent);
        bookBack = (LinearLayout) v.findViewById(R.id.todaybookBack);
        booking = new ArrayList<>();
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        MainMenu.todayOpened = true;
        // Missing keys read as "", so a user with no stored type is treated as a non-partner.
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");
        type = pref.getString("type","");
        if(type.equalsIgnoreCase("partner")){
            isPartner = true;
        }
        else{
            isPartner = false;
        }

        // A new task is created on every view creation because an AsyncTask instance can be
        // executed only once.
        AsyncCallWS2 task = new AsyncCallWS2();
        //Call execute
        task.execute();
        return v;
    }

    /**
     * Start/End request task: the progress dialog is shared with the list task, onProcess does the
     * network call, and fetchData2 handles the reply on the UI thread.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            onProcess();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Exceptions thrown while handling the reply are logged instead of crashing the app.
            try {
                dialog.dismiss();
                fetchData2();
            }catch (Exception e){
                Log.d("reqresult", e.toString());
            }
        }
    }

    /**
     * List-loading task started from onCreateView; onProcess2 runs in the background and fetchData
     * runs on the UI thread after the dialog closes.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            onProcess2();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);
            // A missing response shows the connection error. Any other exception while building
            // the rows is only logged. The list then stays empty.
            try {
                fetchData();
            }catch (Exception e){
                Log.d("reqresult", e.toString());
            }
        }
    }

    /**
     * Runs on the background thread. It sends json_params as a one-element JSON array, e.g.
     * [{"business_id":…,"user_id":…,"user_type":…}]. If the call fails or returns nothing, result
     * stays "", which fetchData shows as a connection error.
     */
    public void onProcess2(){
        // Cleared first so that a failed call leaves "", which fetchData treats as a connection
        // error.
        result = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_GetBooking";
        String METHOD_NAME = "Business_GetBooking";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request=new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            object.put("user_id", userID);
            object.put("user_type", type);
            array.put(object);
            Request.addProperty("json_params", array.toString());
            SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult",e.toString());
        }
    }

    /**
     * Runs on the UI thread. It turns result into rows, adds a view to parent for each booking
     * dated today, and wires that row's click handlers.
     */
    public void fetchData(){
        try{
           // Log.d rejects a null message, so the log call has its own try.
           Log.d("reqresult",result);
        }catch (Exception e){

        }
        // Only a response that is exactly "[]" counts as no bookings, and then only the placeholder
        // background is shown.
        if(result.equals("[]")){
            if(Splash.isEnglish){
                bookBack.setBackgroundResource(R.drawable.nobooking);
            }else{
                bookBack.setBackgroundResource(R.drawable.arabicnobooking);
            }

        }else{
            try{

                booking.clear();
                JSONArray mainObject = null;
                mainObject = new JSONArray(result);
                // The array is walked in response order; a missing key in any item throws
                // JSONException, which ends the loop but keeps the rows already added.
                int n = mainObject.length();
                for (int i = 0; i < n; i++) {
                    final int index = i;
                    JSONObject jb = mainObject.getJSONObject(i);
                    final String id = jb.getString("bm_id");
                    final String clientname = jb.getString("client_name");
                    String date = jb.getString("booking_date");
                    // For example "14:30" becomes "02:30 PM"; a time that cannot be parsed gives
                    // null.
                    String time = format12(jb.getString("booking_time"));
                    String type = jb.getString("booking_type");
                    String address = jb.getString("client_address");
                    String list = jb.getString("services_list");
                    String statee;
                    // Partners read the booking's bm_state; everyone else reads bd_state. The
                    // value drives the button, the indicator and the Start/End choice.
                    if(isPartner){
                        statee = jb.getString("bm_state");
                    }else{
                        statee = jb.getString("bd_state");
                    }
                    final String state = statee;
                    // Today's date is formatted as yyyy-MM-dd with an English locale and compared
                    // as a string, so booking_date must use exactly that form or the row is
                    // skipped.
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                    if(timeStamp.equals(date)){
                        Log.d("dateEquals",date);
                        // book is captured by the click listeners so its position can be looked up
                        // at tap time.
                        final Booking book = new Booking(id,clientname,list,date,time,type,address,state);
                        booking.add(book);
                        View child = getLayoutInflater().inflate(R.layout.booking_layout, null);
                        parent.addView(child);
                        final LinearLayout item = (LinearLayout) child.findViewById(R.id.ex);
                        final TextView nam = (TextView)child.findViewById(R.id.clientName);
                        nam.setText(clientname);
                        final TextView approve = (TextView)child.findViewById(R.id.approveBtn);
                        // Partner rows only open the order details; the Start/End button is
                        // hidden.
                        if(isPartner){
                            nam.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The booking is stored in the static fields that OrderDetails
                                    // reads before the details screen replaces this one.
                                    openID = id;
                                    BookingFrag.openID = id;
                                    BookingFrag.booking = booking;
                                    BookingFrag.openIndex = booking.indexOf(book);
                                    Fragment fragment = null;
                                    Class fragmentClass = OrderDetails.class;
                                    try {
                                        fragment = (Fragment) fragmentClass.newInstance();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                                }
                            });
                            approve.setVisibility(View.GONE);
                        }else {
                            nam.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BookingDetailsFrag.detailsLAST ="today";
                                    openIndex = index;
                                    // BookingDetailsFrag reads the booking from BookingFrag's fields.
                                    BookingFrag.booking = booking;
                                    BookingFrag.openIndex = booking.indexOf(book);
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
                            // State "0" shows Start, "1" shows End, and any other state hides the
                            // button.
                            if(state.equals("0")){
                                approve.setBackgroundResource(R.color.black);
                                approve.setText("Start");
                            }else if(state.equals("1")) {
                                approve.setBackgroundResource(R.color.golden);
                                approve.setText("End");
                            }
                            else{
                                approve.setVisibility(View.GONE);
                            }
                            approve.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The id goes into a static field because onProcess reads it
                                    // on the background thread.
                                    TodayAppointFrag.bm_id = id;
                                    // Only state "1" sends Booking_End; every other state sends
                                    // Booking_Start.
                                    if(state.equals("1")) {
                                        isStart = false;
                                    }else {
                                        isStart = true;
                                    }
                                    // Each tap runs a new task, since one AsyncTask cannot be
                                    // executed twice.
                                    AsyncCallWS task = new AsyncCallWS();
                                    //Call execute
                                    task.execute();
                                }
                            });
                        }
                        TextView listText = (TextView)child.findViewById(R.id.serviceList);
                        listText.setText(list);
                        TextView dateText = (TextView)child.findViewById(R.id.date);
                        dateText.setText(date);
                        TextView timeText = (TextView)child.findViewById(R.id.time);
                        timeText.setText(time);
                        TextView typeText = (TextView)child.findViewById(R.id.type);
                        typeText.setText(type);
                        TextView locatione = (TextView)child.findViewById(R.id.location);
                        locatione.setText(address);


                        // Each row starts collapsed; the indicator image toggles the details
                        // section.
                        item.setVisibility(View.GONE);
                        final ImageView img1 = (ImageView) child.findViewById(R.id.indicator);
                        // States "0" and "1" keep the indicator image from the layout; any other
                        // state gets the gray variant.
                        if(state.equals("0") ||  state.equals("1")){

                        }else{
                            img1.setImageResource(R.drawable.grayadd);
                        }
                        img1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Collapses an open row and restores the plus icon, or expands it
                                // and shows the minus icon; the gray icons are used for states
                                // other than "0" and "1".
                                if(item.getVisibility() == View.VISIBLE){
                                    if(state.equals("0") ||  state.equals("1")){
                                        img1.setImageResource(R.drawable.addcircle);
                                    }else{
                                        img1.setImageResource(R.drawable.grayadd);
                                    }

                                    item.setVisibility(View.GONE);
                                }else{
                                    item.setVisibility(View.VISIBLE);
                                    if(state.equals("0") ||  state.equals("1")){
                                        img1.setImageResource(R.drawable.removecircle);
                                    }else{
                                        img1.setImageResource(R.drawable.graysub);
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                if(Splash.isEnglish){
                    Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                }
                Log.d("reqresult","hereeeee"+e.toString());
            }
        }
    }

    /**
     * Parses from the start of the text using HH:mm, so trailing seconds are ignored: "14:30:00"
     * gives "02:30 PM" and "09:05" gives "09:05 AM". On a parse failure it returns null.
     */
    private String format12(String time) {
        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm" , Locale.ENGLISH);
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String _24HourTime = time;
        Date _24HourDt = null;
        try {
            _24HourDt = _24HourSDF.parse(_24HourTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return _12HourSDF.format(_24HourDt);
    }

    /**
     * Runs on the background thread. It sends [{"bm_id":…,"user_id":…}] to Booking_Start when
     * isStart is true and to Booking_End otherwise, and stores the reply text in startResult.
     */
    public void onProcess(){
        // Reset so that a failed or empty call leaves "", which fetchData2 shows as a connection
        // error.
        startResult = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Booking_Start";
        String METHOD_NAME = "Booking_Start";
        String SOAP_ACTION2 = "urn:LadyCare_Class_wsdl#Booking_End";
        String METHOD_NAME2 = "Booking_End";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request;
            if(isStart) {
                Request = new SoapObject(NAMESPACE, METHOD_NAME);
            }else{
                Request = new SoapObject(NAMESPACE, METHOD_NAME2);
            }
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("bm_id", bm_id);
            object.put("user_id", userID);
            array.put(object);
            Request.addProperty("json_params", array.toString());
            Log.d("bookingJson",array.toString());
            SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            // The SOAP action sent must match the method chosen for Request above, so both use the
            // same isStart test.
            if(isStart){
                transport.call(SOAP_ACTION, soapEnvelope);
            }else{
                transport.call(SOAP_ACTION2, soapEnvelope);
            }

            // A null response leaves startResult as "".
            if (soapEnvelope.getResponse() != null) {
                startResult = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult",e.toString());
        }
    }

    /**
     * Runs on the UI thread after the Start/End call and picks one of three outcomes from
     * startResult.
     */
    public void fetchData2(){
        try{
            Log.d("reqresult",startResult);
        }catch (Exception e){

        }
        // Any response containing "true" counts as success. The screen is then replaced with a
        // fresh TodayAppointFrag, which loads the list again. An empty response (the call failed)
        // shows the connection error; otherwise the raw response is shown in a toast.
        if(startResult.contains("true")){
            Fragment fragment = null;
            Class fragmentClass = TodayAppointFrag.class;
            try {
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The replacement goes into the same flContent container used by the row taps.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
        }else if(startResult.equals("")){
            if(Splash.isEnglish){
                Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
        }else{
            // Any other non-empty reply is shown to the user exactly as the server returned it.
            Toast.makeText(getContext(), startResult, Toast.LENGTH_SHORT).show();
        }
    }

}
