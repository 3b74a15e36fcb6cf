/*
 * Shows and edits a business's saved location. When the view is created, a background task makes
 * two SOAP calls: one fetches the area list for the stored country, and one fetches the business's
 * saved address. Back on the main thread, the task fills the area spinner, the text fields and the
 * shared lat/lng, then selects the saved area. Tapping update checks that an area is chosen,
 * snapshots the form and sends it in a second task; on success it swaps in a fresh copy of this
 * fragment so the data reloads. Both tasks share one progress dialog and use string fields that
 * are written in the background and parsed after the task finishes.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LocationFragment extends Fragment {
    /**
     * Static, so the last parsed coordinates are shared by every instance in the process;
     * fetchData sets them only when the saved location string contains a comma.
     */
    public static double lat;
    public static double lng;
    /**
     * Parallel arrays that fillSpinner builds: index 0 is the placeholder "Choose Area" with id
     * "-1", and index i holds area i-1 of the response, so a spinner position indexes spinnerID
     * directly.
     */
    String[] spinnerArray ;
    String[] spinnerID ;

    EditText street , block , floor , location ;

    ImageView updateLocation;
    ImageView locationPin;

    /**
     * Raw Business_GetInfo response, written by getCountries in the background and parsed by
     * fetchData on the main thread.
     */
    String result;

    /**
     * Raw Business_InsertLocation response, written by onProcess and parsed by fetchData2.
     */
    String updateResult ;

    /**
     * One dialog is shown and dismissed by both tasks.
     */
    ProgressDialog dialog;

    Spinner spinner;


    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * These three ids are read once per view creation from SharedPreferences; a missing key gives
     * an empty string, which is sent to the server as is.
     */
    String countryID;
    String userID;
    String BusID;

    /**
     * Raw Area_Get response for fillSpinner.
     */
    String areaResult;

    /**
     * Saved area id from fetchData; it stays null when the server sends "null", and getIndex then
     * selects the placeholder.
     */
    String area_id;

    /**
     * The form as it stood when update was tapped: area id, block, street, floor and instructions.
     * AsyncCallWS reads it from the widgets on the main thread, so onProcess reads no widgets.
     */
    String[] form;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location, container, false);

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");

        spinner = (Spinner) v.findViewById(R.id.area);

        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE); // 0 - for private mode
         editor = pref.edit();

        countryID = pref.getString("c_id","");
        userID = pref.getString("id","");
        BusID = pref.getString("bid","");

        block = (EditText) v.findViewById(R.id.block);
        floor = (EditText) v.findViewById(R.id.floor );
        location = (EditText) v.findViewById(R.id.location);
        street = (EditText) v.findViewById(R.id.street);

        updateLocation = (ImageView) v.findViewById(R.id.updateLocation);
        updateLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the placeholder with id "-1", and -1 means no area list was loaded,
                // so an area has to be picked before anything is sent.
                if (spinner.getSelectedItemPosition() <= 0)
                {
                    if (Splash.isEnglish)
                    {
                        Toast.makeText(getContext(), "Please select area", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(getContext(), "برجاء اختيار المنطقة", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // A new task is built per tap because an AsyncTask instance can be executed
                    // only once.
                    AsyncCallWS task = new AsyncCallWS();
                    task.execute();
                }
            }
        });

        locationPin = (ImageView) v.findViewById(R.id.locationPin);
        locationPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;
                Class fragmentClass = MapPinFragment.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Replaces this fragment in flContent without adding a back stack entry.
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
        });

        TextView pinTxt = (TextView) v.findViewById(R.id.locationPinTxt);
        // The pin label opens the same map screen as the pin icon.
        pinTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;
                Class fragmentClass = MapPinFragment.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
        });



        // Runs on every view creation, so the spinner and fields are refilled from the server each
        // time the view is rebuilt.
        AsyncCallWS2 task = new AsyncCallWS2();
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



    /**
     * Runs on the background thread and makes two SOAP calls in turn. Each call has its own try,
     * so a failed area lookup does not skip the business lookup. A failed call leaves its result
     * field empty, which its parser reports as a connection error.
     */
    public  void getCountries()
    {
        areaResult = "";
        result = "";
        // The SOAP action is the namespace, then "#", then the method name.
        final String SOAP_ACTION = main.NAMESPACE+"#Area_Get";
        final String METHOD_NAME = "Area_Get";
        String SOAP_ACTION2 = main.NAMESPACE+"#Business_GetInfo";
        String METHOD_NAME2 = "Business_GetInfo";
        final String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE,METHOD_NAME);
            // Area_Get takes a plain property, while Business_GetInfo below takes a JSON array
            // string holding one object.
            Request.addProperty("Country_id",countryID);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION,soapEnvelope);

            // A null response leaves the empty string set above, which fillSpinner fails to parse
            // and reports as an error.
            if (soapEnvelope.getResponse() != null) {
                // Get the response
                areaResult = soapEnvelope.getResponse().toString();
            }

        }
        catch (Exception ex)
        {
            Log.d("reqresult", ex.toString());
        }
        try
        {
            SoapObject Request = new SoapObject(NAMESPACE,METHOD_NAME2);
            JSONArray jsArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("business_id",BusID);
            jsonObject.put("user_id",userID);
            jsArray.put(jsonObject);
            // The parameters go as the text of a one-element JSON array, e.g.
            // [{"business_id":"5","user_id":"9"}].
            Request.addProperty("json_params",jsArray.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION2,soapEnvelope);

            if (soapEnvelope.getResponse() != null) {
                // Get the response
                result = soapEnvelope.getResponse().toString();
            }
        }
        catch (Exception ex)
        {
            Log.d("reqresult", ex.toString());
        }
    }

    private void fillSpinner()
    {
        JSONArray mainObject;
        Log.d("reqresult",areaResult);
        try {
            // An empty or non-array response throws JSONException and shows the connection toast;
            // the spinner keeps whatever adapter it had.
            mainObject = new JSONArray(areaResult);
            int countLength = mainObject.length();
            // One extra slot for the placeholder: three areas give arrays of length 4, and
            // position 2 maps to the response's second area.
            spinnerArray = new String[countLength + 1];
            spinnerID = new String[countLength + 1];

            spinnerArray[0] = "Choose Area";
            spinnerID[0] = "-1";

            for (int i = 1; i < countLength + 1; i++) {
                JSONObject jb = mainObject.getJSONObject(i - 1);
                // A missing a_id or a_name key also lands in the JSONException handler.
                String cid = jb.getString("a_id");
                String cname = jb.getString("a_name");
                spinnerID[i] = cid;
                spinnerArray[i] = cname;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),R.layout.countryspinner, spinnerArray) {
                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // The typeface is loaded from assets again each time a row view is produced.
                    Typeface externalFont= Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);
                    // The colour follows the spinner's current selection, not this row's position,
                    // so the closed spinner is grey while the placeholder is chosen.
                    if (spinner.getSelectedItemPosition() == 0)
                    {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.spinnerGRAY));
                    }
                    else
                    {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                    }

                    return v;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    // Open dropdown rows are always black, whatever is selected.
                    View v =super.getDropDownView(position, convertView, parent);
                    Typeface externalFont=Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));


                    return v;
                }
            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

        } catch (JSONException e) {
            if (Splash.isEnglish){
                Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult",e.toString());
        }
    }

    /**
     * Sends the edited location. onPreExecute runs on the main thread and copies the widgets into
     * form before doInBackground starts.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            dialog.show();
            // Order matches form's documentation: area id, block, street, floor, instructions. The
            // position is above 0 here, so spinnerID holds a real area id.
            form = new String[]{spinnerID[spinner.getSelectedItemPosition()], block.getText().toString(),
                    street.getText().toString(), floor.getText().toString(), location.getText().toString()};

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            onProcess();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            // The dialog is dismissed before parsing, so a parse failure still closes it.
            dialog.dismiss();

            super.onPostExecute(aVoid);

            try {
                // Any other runtime exception from parsing or the fragment swap, such as a
                // detached fragment with no activity, is only logged.
                fetchData2();
            }catch (Exception e){ Log.d("reqresult",e.toString());}

        }
    }

    /**
     * Initial load: fetches the areas and the saved business data in the background, then fills
     * the UI.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getCountries();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            dialog.dismiss();

            super.onPostExecute(aVoid);

            try {
                // Order matters: fillSpinner sets the adapter and spinnerID, and fetchData sets
                // area_id, before getIndex reads both. If an earlier step throws, the later ones
                // are skipped and the error is logged.
                fillSpinner();
                fetchData();
                spinner.setSelection(getIndex(spinner,area_id));
            }catch (Exception e){ Log.d("reqresult",e.toString());}

        }



    }

    public void fetchData() {


        try{Log.d("reqresult",result);}catch (Exception e){}
        JSONArray mainObject;

        try {
            // Only the first object is read. The fields are compared with the text "null" because
            // org.json's getString turns a JSON null into that string; fields equal to it keep
            // their previous values.
            mainObject = new JSONArray(result);
            JSONObject jb = mainObject.getJSONObject(0);
            if (!jb.getString("b_area_id").equals("null"))
            area_id = jb.getString("b_area_id");

            if (!jb.getString("b_block").equals("null"))
            block.setText(jb.getString("b_block"));

            if (!jb.getString("b_street").equals("null"))
            street.setText(jb.getString("b_street"));

            if (!jb.getString("b_building_floor").equals("null"))
            floor.setText(jb.getString("b_building_floor"));

            if (!jb.getString("b_special_location_instruction").equals("null"))
            location.setText(jb.getString("b_special_location_instruction"));

            // stored as "lat,lng"
            String gbsLOC = jb.getString("b_gbs_location");
            // For "29.37,47.98", lat becomes 29.37 and lng 47.98. A value that is not a number
            // throws NumberFormatException, which is not caught here; it reaches the task's
            // handler, so the saved area is not selected.
            if (gbsLOC.contains(","))
            {
                lat = Double.valueOf(gbsLOC.substring(0,gbsLOC.indexOf(',')));
                lng = Double.valueOf(gbsLOC.substring(gbsLOC.indexOf(',') + 1));

            }



        } catch (JSONException e) {
            if (Splash.isEnglish){
                Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult",e.toString());
        }
    }

    /**
     * Linear search over spinnerID; the last match wins, and no match (including a null myString)
     * returns 0, the placeholder.
     */
    private int getIndex(Spinner spinner, String myString){

        int index = 0;

        // Reads spinnerID, so a failed fillSpinner makes this throw; the caller's handler catches
        // it.
        for (int i=0;i<spinnerID.length;i++){
            if (spinnerID[i].equals(myString)){
                index = i;
            }
        }
        return index;
    }

    /**
     * Runs on the background thread and sends form. The selected position is always above 0 here
     * because the click handler checks it, so b_area_id is a real area id.
     */
    public void onProcess()
    {
        updateResult = "";
        // Unlike getCountries, this action is a literal string and is not built from
        // main.NAMESPACE.
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_InsertLocation";
        String METHOD_NAME = "Business_InsertLocation";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE,METHOD_NAME);
            JSONArray jsArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("business_id",BusID);
            // b_area_id comes from the snapshot, not from area_id, so a newly chosen area is sent
            // rather than the saved one.
            jsonObject.put("b_area_id",form[0]);
            jsonObject.put("b_block",form[1]);
            jsonObject.put("b_street",form[2]);
            jsonObject.put("b_building_floor",form[3]);
            jsonObject.put("b_special_location_instruction",form[4]);
            jsonObject.put("user_id",userID);


            jsArray.put(jsonObject);
            // Same wrapping as Business_GetInfo: the JSON array text goes in the json_params
            // property.
            Request.addProperty("json_params",jsArray.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION,soapEnvelope);

            // A null response or a failed call leaves updateResult empty, and fetchData2 then
            // shows the connection toast.
            if (soapEnvelope.getResponse() != null) {
                // Get the response
                updateResult = soapEnvelope.getResponse().toString();
            }
        }
        catch (Exception ex)
        {
            Log.d("reqresult", ex.toString());
        }

    }

    /**
     * Parses the update reply on the main thread and, on success, reloads this screen.
     */
    public void fetchData2() {


        try{Log.d("reqresult",updateResult);}catch (Exception e){}
        JSONArray mainObject;

        try {
            mainObject = new JSONArray(updateResult);

            int countLength = mainObject.length();
            // Only the first object's error_msg is read; a missing key or an empty array throws
            // JSONException.
            JSONObject jb = mainObject.getJSONObject(0);
            String msg = jb.getString("error_msg");

            // The exact text "true" means success; anything else is treated as a server message.
            if (msg.equals("true")){

                if (Splash.isEnglish) {
                    Toast.makeText(getContext(), "Changed Succefuly", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getContext(), "تم التغيير بنجاح", Toast.LENGTH_SHORT).show();
                }

                Fragment fragment = null;
                // A fresh LocationFragment replaces this one, so its onCreateView fetches the
                // just-saved data again.
                Class fragmentClass = LocationFragment.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

            }else{
                // The server's message is shown in place of a localized text, with underscores
                // turned into spaces, e.g. "invalid_area" shows as "invalid area".
                msg = msg.replace('_',' ');
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }



        } catch (JSONException e) {
            // Also reached for an empty updateResult, which is what a failed request leaves
            // behind.
            if (Splash.isEnglish){
                Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult",e.toString());
        }
    }




}
