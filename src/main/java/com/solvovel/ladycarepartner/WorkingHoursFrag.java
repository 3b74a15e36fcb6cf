/*
 * Shows and edits a business's weekly working hours: a start time, an end time and an off flag for
 * each of seven days, loaded from and saved to a SOAP service. Each time the view is created,
 * AsyncCallWS runs onProcess off the main thread. fetchData then turns the JSON reply into 12-hour
 * display text and 24-hour values in the static from, to, fromDisplay, toDisplay and off arrays.
 * If the reply does not hold exactly seven days, fetchData fills defaults and saves them instead.
 * Saving through AsyncCallWS2 runs prepareJson on the main thread, sends the result with
 * onProcess2, and on success fetchData2 reloads by replacing this fragment with a new instance.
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
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WorkingHoursFrag extends Fragment {

    /**
     * These view and array fields are static, so the public static fillArray and fillOffArray can
     * write edits without a fragment instance. They always refer to the widgets and arrays of the
     * most recently created view.
     */
    static TextView fromText0, fromText1, fromText2, fromText3, fromText4, fromText5, fromText6;
    static TextView toText0, toText1, toText2, toText3, toText4, toText5, toText6;
    static String from[], to[];
    static String fromDisplay[], toDisplay[];
    String result, JsonArray;
    String userID, BusID;
    /**
     * Entry i is sent as the day_id of array index i, so index 0 goes out as "1" and index 6 as
     * "7".
     */
    String day_id[] = {"1", "2", "3", "4", "5", "6", "7"};
    static ImageView offIcon0, offIcon1, offIcon2, offIcon3, offIcon4, offIcon5, offIcon6, updateHours;
    static String[] off;
    /**
     * Set by prepareJson and read by both AsyncCallWS2 callbacks to decide whether a save request
     * is sent at all.
     */
    boolean workFound = false;

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * A single dialog is shared by both tasks. Each task shows it in onPreExecute and dismisses it
     * in onPostExecute.
     */
    ProgressDialog dialog;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Set Progress Dailog ...
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        /////////////////// Get Business ID and User ID /////////////////

        SharedPreferences pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE); // 0 - for private mode
        // A missing preference gives an empty string, and that empty value is still sent in every
        // request.
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");


        /////////////////// Initialize arrays ////////////////

        from = new String[7];
        // The static arrays are reallocated on every view creation, so values from an earlier view
        // are dropped. Later writes from fillArray land in these new arrays.
        to = new String[7];

        fromDisplay = new String[7];
        toDisplay = new String[7];

        off = new String[7];


        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View v = inflater.inflate(R.layout.fragment_working_hours, container, false);


        fromText0 = (TextView) v.findViewById(R.id.f0);
        fromText1 = (TextView) v.findViewById(R.id.f1);
        fromText2 = (TextView) v.findViewById(R.id.f2);
        fromText3 = (TextView) v.findViewById(R.id.f3);
        fromText4 = (TextView) v.findViewById(R.id.f4);
        fromText5 = (TextView) v.findViewById(R.id.f5);
        fromText6 = (TextView) v.findViewById(R.id.f6);

        toText0 = (TextView) v.findViewById(R.id.t0);
        toText1 = (TextView) v.findViewById(R.id.t1);
        toText2 = (TextView) v.findViewById(R.id.t2);
        toText3 = (TextView) v.findViewById(R.id.t3);
        toText4 = (TextView) v.findViewById(R.id.t4);
        toText5 = (TextView) v.findViewById(R.id.t5);
        toText6 = (TextView) v.findViewById(R.id.t6);

        offIcon0 = (ImageView) v.findViewById(R.id.i0);
        offIcon1 = (ImageView) v.findViewById(R.id.i1);
        offIcon2 = (ImageView) v.findViewById(R.id.i2);
        offIcon3 = (ImageView) v.findViewById(R.id.i3);
        offIcon4 = (ImageView) v.findViewById(R.id.i4);
        offIcon5 = (ImageView) v.findViewById(R.id.i5);
        offIcon6 = (ImageView) v.findViewById(R.id.i6);
        // updateHours acts as the save button for the edited hours.
        updateHours = (ImageView) v.findViewById(R.id.updateHours);

        //////////////// Update Hours ////////////////

        updateHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // execute update hours function
                AsyncCallWS2 task2 = new AsyncCallWS2();
                // A new task is made on each click because an AsyncTask instance can be executed
                // only once.
                task2.execute();

            }
        });



        //////////////// Execute Working Hours Function /////////////

        AsyncCallWS task = new AsyncCallWS();
        // The hours are fetched from the server on every view creation, including when fetchData2
        // recreates the fragment after a save.
        task.execute();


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

    private void displayData(){

        // get the data from array and display it
        fromText0.setText(fromDisplay[0]);
        fromText1.setText(fromDisplay[1]);
        fromText2.setText(fromDisplay[2]);
        fromText3.setText(fromDisplay[3]);
        fromText4.setText(fromDisplay[4]);
        fromText5.setText(fromDisplay[5]);
        fromText6.setText(fromDisplay[6]);

        toText0.setText(toDisplay[0]);
        toText1.setText(toDisplay[1]);
        toText2.setText(toDisplay[2]);
        toText3.setText(toDisplay[3]);
        toText4.setText(toDisplay[4]);
        toText5.setText(toDisplay[5]);
        toText6.setText(toDisplay[6]);


        //////////// Display off icons //////////////////

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)offIcon0.getLayoutParams();
        params.setMargins(0, 0, 0, 0);

        // Only days whose flag is "1" get the off image; days with "0" keep the layout's default
        // look. off[i] must not be null here, which holds because fetchData calls this only after
        // filling all seven entries.
        if (off[0].equals("1")){
            offIcon0.setBackgroundDrawable(null);
            offIcon0.setLayoutParams(params);
            offIcon0.setImageResource(R.drawable.ic_action_name);
        }

        if (off[1].equals("1")){
            offIcon1.setBackgroundDrawable(null);
            offIcon1.setLayoutParams(params);
            offIcon1.setImageResource(R.drawable.ic_action_name);
        }

        if (off[2].equals("1")){
            offIcon2.setBackgroundDrawable(null);
            offIcon2.setLayoutParams(params);
            offIcon2.setImageResource(R.drawable.ic_action_name);
        }

        if (off[3].equals("1")){
            offIcon3.setBackgroundDrawable(null);
            offIcon3.setLayoutParams(params);
            offIcon3.setImageResource(R.drawable.ic_action_name);
        }

        if (off[4].equals("1")){
            offIcon4.setBackgroundDrawable(null);
            offIcon4.setLayoutParams(params);
            offIcon4.setImageResource(R.drawable.ic_action_name);
        }

        if (off[5].equals("1")){
            offIcon5.setBackgroundDrawable(null);
            offIcon5.setLayoutParams(params);
            offIcon5.setImageResource(R.drawable.ic_action_name);
        }

        if (off[6].equals("1")){
            offIcon6.setBackgroundDrawable(null);
            offIcon6.setLayoutParams(params);
            offIcon6.setImageResource(R.drawable.ic_action_name);
        }

    }



    public void onProcess() {

        result = "";
        // The SOAP action is the namespace followed by "#" and the method name.
        String SOAP_ACTION = main.NAMESPACE + "#Business_GetWorkHours";
        String METHOD_NAME = "Business_GetWorkHours";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapObject Request = new SoapObject(NAMESPACE,METHOD_NAME);

            JSONArray array = new JSONArray();
            JSONObject object;

            object = new JSONObject();
            object.put("business_id", BusID);
            object.put("user_id",userID);

            array.put(object);

            // The request carries a single property holding a one-element JSON array as text, e.g.
            // [{"business_id":"5","user_id":"9"}].
            Request.addProperty("json_params",array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            // This call blocks on the network, which is why it runs only from doInBackground.
            transport.call(SOAP_ACTION, soapEnvelope);

            // result stays empty when the response is null or the call throws.
            if (soapEnvelope.getResponse() != null){

                // store the result
                result = soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {
            Log.d("reqresult",e.toString());
        }

    }

    public void fetchData(){

        // The try keeps the log call from ending the method if it throws.
        try{
            Log.d("reqresult", result);
        }
        catch(Exception e)
        {

        }

        // parse the json array
        try
        {
            // result is empty or not JSON if the call failed. A JSONException is shown as the
            // connection error here; other exceptions reach the catch in onPostExecute.
            JSONArray mainObject = new JSONArray(result);
            int n = mainObject.length();
            // Only a reply of exactly seven day objects is shown. Any other length, including an
            // empty array, falls through to the defaults.
            if (n == 7){

                // if 7 objects found fill in arrays
                for (int i = 0; i < 7; i++) {
                    JSONObject jb = mainObject.getJSONObject(i);
                    // Each time makes a round trip, e.g. "17:30" becomes display text "05:30 PM"
                    // and then from[i] "17:30". Stored values are therefore always in the HH:mm
                    // form that prepareJson sends.
                    fromDisplay[i] = format12(jb.getString("bwh_starttime"));
                    toDisplay[i] = format12(jb.getString("bwh_endtime"));
                    from[i] = format24(fromDisplay[i]);
                    to[i] = format24(toDisplay[i]);
                    // Kept as the server's string because displayData and prepareJson compare
                    // against "1" and "0".
                    off[i] = jb.getString("bwh_off");
                }

                // display data
                displayData();

            }
            else{
                // insert default data
                Arrays.fill(from, "11:00");
                Arrays.fill(to, "23:00");
                off = new String[]{"1", "0", "0", "0", "0", "0", "1"};

                // update default values
                AsyncCallWS2 task2 = new AsyncCallWS2();
                // The defaults have five working days, so workFound becomes true and they are
                // sent. On success fetchData2 recreates the fragment, and the new instance loads
                // the hours again.
                task2.execute();


            }

        }

        catch (JSONException e){
            Toast.makeText(getContext(),R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }



    }

    /**
     * Converts "HH:mm" to "hh:mm a" with English AM/PM markers, e.g. "13:05" to "01:05 PM".
     * DateFormat.parse(String) ignores text after the minutes, so "13:05:00" gives the same
     * result. Returns null if the text cannot be parsed.
     */
    private String format12(String time){

        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        // Locale.ENGLISH fixes the AM/PM text, so format24 can parse it back whatever the device
        // locale is.
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);

        String formatted = null;
        Date _24HourDt = null;

        try {
            _24HourDt = _24HourSDF.parse(time);
            formatted = _12HourSDF.format(_24HourDt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatted;

    }

    /**
     * The reverse of format12, e.g. "01:05 PM" to "13:05". Returns null if the text cannot be
     * parsed.
     */
    private String format24(String time){

        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        String formatted = null;
        Date _12HourDt = null;

        try {
            _12HourDt = _12HourSDF.parse(time);
            formatted = _24HourSDF.format(_12HourDt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatted;

    }

    /**
     * Maps a view tag to a slot. Tags "0" to "6" set from[0] to from[6], and "7" to "13" set to[0]
     * to to[6], so tag "9" sets to[2]. Other tags are ignored. time is stored as given and
     * prepareJson sends it unchanged, so it should be in the same "HH:mm" form that format24
     * produces.
     */
    public static void fillArray(View v, String time){

        switch (v.getTag().toString()){

            case "0": from[0] = time;
                break;
            case "1": from[1] = time;
                break;
            case "2": from[2] = time;
                break;
            case "3": from[3] = time;
                break;
            case "4": from[4] = time;
                break;
            case "5": from[5] = time;
                break;
            case "6": from[6] = time;
                break;
            case "7": to[0] = time;
                break;
            case "8": to[1] = time;
                break;
            case "9": to[2] = time;
                break;
            case "10": to[3] = time;
                break;
            case "11": to[4] = time;
                break;
            case "12": to[5] = time;
                break;
            case "13": to[6] = time;
                break;
            default:
                break;

        }
    }

    /**
     * Only "0" marks a working day; any other state stores "1". The tag must be "0" to "6", because
     * the log line below indexes off by the tag.
     */
    public static void fillOffArray(View v, String state){

        switch (v.getTag().toString()){

            case "0":
                if (state.equals("0")) {
                    off[0] = "0";
                }
                   else {
                    off[0] = "1";
                }
                break;
            case "1":
                if (state.equals("0")) {
                    off[1] = "0";
                }
                else {
                    off[1] = "1";
                }
                break;
            case "2":
                if (state.equals("0")) {
                    off[2] = "0";
                }
                else {
                    off[2] = "1";
                }
                break;
            case "3":
                if (state.equals("0")) {
                    off[3] = "0";
                }
                else {
                    off[3] = "1";
                }
                break;
            case "4":
                if (state.equals("0")) {
                    off[4] = "0";
                }
                else {
                    off[4] = "1";
                }
                break;
            case "5":
                if (state.equals("0")) {
                    off[5] = "0";
                }
                else {
                    off[5] = "1";
                }
                break;
            case "6":
                if (state.equals("0")) {
                    off[6] = "0";
                }
                else {
                    off[6] = "1";
                }
                break;
        }

        Log.d("logtime", "" + off[Integer.valueOf(v.getTag().toString())]);

    }

    /**
     * Works like onProcess but calls the insert/update method and adds json_days. It relies on
     * prepareJson having set JsonArray first, which AsyncCallWS2 does in onPreExecute.
     */
    public void onProcess2() {

        // result is cleared first, so a failed call leaves an empty string rather than the
        // previous reply.
        result = "";
        String SOAP_ACTION = main.NAMESPACE + "#Business_Insert_Update_WorkHours";
        String METHOD_NAME = "Business_Insert_Update_WorkHours";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapObject Request = new SoapObject(NAMESPACE,METHOD_NAME);

            JSONArray array = new JSONArray();
            JSONObject object;

            object = new JSONObject();
            object.put("business_id", BusID);
            // JsonArray is a String, so json_days is sent as escaped text inside the outer JSON
            // rather than as a nested array.
            object.put("json_days",JsonArray);
            object.put("user_id",userID);

            array.put(object);

            Request.addProperty("json_params",array.toString());

            Log.d("reqresult", array.toString());


            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            if (soapEnvelope.getResponse() != null){

                // store the result
                result = soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {
            Log.d("reqresult",e.toString());
        }

    }

    public void fetchData2(){

        try{
            Log.d("reqresult", result);
        }
        catch(Exception e)
        {

        }

        // parse the json array

        try
        {
            // An empty or non-JSON result throws JSONException here and is shown as a connection
            // error.
            JSONArray mainObject = new JSONArray(result);
            int n = mainObject.length();

                JSONObject jb = mainObject.getJSONObject(0);
                String msg = jb.getString("error_msg");

                // Success is signalled by an error_msg containing "true".
                if (msg.contains("true")){

                    Fragment fragment = null;
                    Class fragmentClass = WorkingHoursFrag.class;
                    try {
                        fragment = (Fragment) fragmentClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Insert the fragment by replacing any existing fragment
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Replacing this fragment with a fresh instance runs onCreateView again. That
                    // reallocates the static arrays and reloads the saved hours from the server.
                    fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                }

               else {

                    // Underscores become spaces, so a message such as "a_b_c" is shown as "a b c".
                    msg = msg.replace('_', ' ');
                    Toast.makeText(getContext(), msg , Toast.LENGTH_SHORT).show();
                }

        }

        catch (JSONException e){
            Toast.makeText(getContext(),R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString() );
        }



    }

    /**
     * Builds the seven-day payload from from, to and off. day_id "1" to "7" match indexes 0 to 6,
     * and the keys start_date and end_date carry times. workFound ends true only if at least one
     * day has off "0"; an entry still null because the hours failed to load does not count.
     */
    public void prepareJson() {
        JSONArray array = new JSONArray();
        JSONObject object;

        workFound = false;

        for (int i = 0; i < 7; i++) {
            try {
                object = new JSONObject();
                object.put("day_id", day_id[i]);
                object.put("start_date", from[i]);
                object.put("end_date", to[i]);
                object.put("day_off", off[i]);

                array.put(object);

                if ("0".equals(off[i])){
                    workFound = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The payload is kept as text in a field, because prepareJson runs on the main thread and
        // onProcess2 reads the field later on the background thread.
        JsonArray = array.toString();
        Log.d("JsonArray", array.toString());
    }

    /**
     * Saves the current from, to and off arrays. The payload is built on the main thread before
     * the background call starts, so later edits do not change a request that is already running.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            // Show progress dailog
            dialog.show();

            // Prepare Json
            prepareJson();

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // When every day is off, no request is sent, and onPostExecute shows a message
            // instead.
            if (workFound) {
                onProcess2();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Dismiss progress dailog
            dialog.dismiss();

            super.onPostExecute(aVoid);
            // Exceptions other than JSONException thrown from fetchData2 are only logged.
            if (workFound) {
                try {
                    fetchData2();
                } catch (Exception e) {
                    Log.d("reqresult", e.toString());
                }
            }

            else {
                Toast.makeText(getContext(), R.string.Cant_be_off_all_days, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Loads the hours. The network call runs in doInBackground, while fetchData runs in
     * onPostExecute because it touches views and may start AsyncCallWS2.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            // Show progress dailog
            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // onProcess never throws; on any failure it leaves result empty, and fetchData then
            // reports it.
            onProcess();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Dismiss progress dailog
            dialog.dismiss();

            super.onPostExecute(aVoid);

                try {
                    // Exceptions other than JSONException from fetchData, such as from parsing the
                    // day objects or from displayData, are caught here and logged.
                    fetchData();
                }

                catch (Exception ee){

                    Log.d("reqresult", "error here" + ee.toString());
                }

        }
    }





}
