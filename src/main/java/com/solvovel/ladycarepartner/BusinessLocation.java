/*
 * Collects a business address and submits it to the Business_InsertLocation SOAP service. The
 * address is an area chosen from a server-loaded list, plus block, street, floor and special
 * instructions. onCreate starts AsyncCallWS2, which runs getCountries to fetch the Area_Get list
 * into areaResult; fillSpinner then turns that list into three parallel arrays indexed by spinner
 * position, with slot 0 as a placeholder. openLoc refuses the placeholder and starts AsyncCallWS,
 * whose onProcess records the chosen area's coordinates in the static areaLatLng and sends the
 * form. fetchData then opens MapsActivity on success. Both tasks share one progress dialog.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BusinessLocation extends AppCompatActivity {
    EditText block, street, floor, location;
    String areaResult;
    Spinner spinner;
    /**
     * Area ids in spinner order. Slot 0 holds "-1" for the placeholder, and slot i holds the id of
     * the area shown at position i.
     */
    String[] spinnerID;
    String countryID;

    String userID, BusID;

    /**
     * Coordinates in the same order as spinnerID and the spinner items.
     */
    LatLng[] locations;
    /**
     * Static, so it keeps its value after this activity ends. It is written in onProcess before
     * the request goes out, so it holds the chosen area even when submission fails.
     */
    public static LatLng areaLatLng;

    ProgressDialog dialog;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_business_location);

        dialog = new ProgressDialog(BusinessLocation.this);
        dialog.setMessage("Loading ...");

        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = pref.edit();

        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");
        countryID = pref.getString("c_id", "");

        spinner = (Spinner) findViewById(R.id.area);
        block = (EditText) findViewById(R.id.block);
        street = (EditText) findViewById(R.id.street);
        floor = (EditText) findViewById(R.id.floor);
        location = (EditText) findViewById(R.id.location);

        // Loading starts as soon as the screen opens. Until it finishes the spinner has no
        // adapter, and openLoc treats that as no selection.
        AsyncCallWS2 task2 = new AsyncCallWS2();
        task2.execute();
    }

    public void openLoc(View view) {

        // Position 0 is the "Select Area" placeholder, so it counts as no area chosen; so does -1,
        // the position while the area list has not loaded.
        if (spinner.getSelectedItemPosition() <= 0) {

            if (Splash.isEnglish) {
                Toast.makeText(this, "Please Select Area", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "برجاء اختيار المنطقة", Toast.LENGTH_SHORT).show();

            }
        } else {
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        }

    }

    public void getCountries() {

        String SOAP_ACTION = main.NAMESPACE + "#Area_Get";
        String METHOD_NAME = "Area_Get";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        // Cleared first, so a failed call hands fillSpinner an empty string rather than an older
        // list.
        areaResult = "";

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            // Reads c_id again, falling back to the value onCreate already read.
            Request.addProperty("Country_id", pref.getString("c_id", countryID));

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            // A null response leaves areaResult "".
            if (soapEnvelope.getResponse() != null) {
                // Uses toString, so a non-String SOAP response still yields text instead of
                // failing a cast.
                areaResult = soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }

    }

    public void backk(View view) {
        finish();
    }

    private void fillSpinner() {
        // When no reply arrived, areaResult is "", which fails to parse below and shows the
        // connection error toast.
        Log.d("reqresult", areaResult);
        try {
            JSONArray mainObject = new JSONArray(areaResult);

            int length = mainObject.length();

            // Each array is one longer than the reply to make room for the placeholder. With 3
            // areas the arrays have length 4, and positions 1 to 3 take JSON elements 0 to 2.
            String[] spinnerArray = new String[length + 1];

            spinnerID = new String[length + 1];

            locations = new LatLng[length + 1];

            spinnerArray[0] = "Select Area";

            spinnerID[0] = "-1";

            // The placeholder gets a fixed position; openLoc never lets it be submitted.
            locations[0] = new LatLng(27.180134, 31.189283);


            for (int i = 1; i < length + 1; i++) {

                JSONObject jb = mainObject.getJSONObject(i - 1);
                String cid = jb.getString("a_id");
                String cname = jb.getString("a_name");
                String coordinates = jb.getString("a_coordinations");

                // coordinates arrive as "lat,lng"; areas without them get a fallback position
                if (coordinates.contains(",")) {
                    // Splits at the first comma: "10.5,20.25" gives latitude 10.5 and longitude
                    // 20.25. A non-numeric part throws NumberFormatException, which this method's
                    // JSONException catch does not take. AsyncCallWS2 logs it instead, and the
                    // spinner is left without an adapter.
                    locations[i] = new LatLng(Double.valueOf(coordinates.substring(0, coordinates.indexOf(","))), Double.valueOf(coordinates.substring(coordinates.indexOf(",") + 1, coordinates.length())));
                    Log.d("cordinates", String.valueOf(locations[i].latitude) + "   " + String.valueOf(locations[i].longitude));
                } else {
                    // Used when a_coordinations holds no comma: the literal string "null", or empty.
                    locations[i] = new LatLng(24.4, 46.71667);
                }
                spinnerID[i] = cid;
                spinnerArray[i] = cname;


            }


            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.countryspinner, spinnerArray) {
                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                    View v = super.getView(position, convertView, parent);

                    // The font is loaded from the assets on every call, once per row view built.
                    Typeface externalFont = Typeface.createFromAsset(getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);

                    // The closed spinner's text is grey while the placeholder is selected. The
                    // check uses the current selection, not the row being drawn.
                    if (spinner.getSelectedItemPosition() == 0) {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.spinnerGRAY));
                    } else {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                    }

                    return v;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                    View v = super.getDropDownView(position, convertView, parent);

                    Typeface externalFont = Typeface.createFromAsset(getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);

                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));

                    return v;

                }


            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

        } catch (JSONException e) {

            if (Splash.isEnglish) {
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }

            Log.d("reqresult", e.toString());

        }
    }

    public void onProcess() {
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_InsertLocation";
        String METHOD_NAME = "Business_InsertLocation";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        result = "";

        try {
            // Runs on the background thread. openLoc has already ensured the selected position is
            // at least 1.
            areaLatLng = locations[spinner.getSelectedItemPosition()];

            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            // The area id is taken from the same position as the coordinates above, which keeps
            // the two in step.
            object.put("b_area_id",  spinnerID[spinner.getSelectedItemPosition()]);
            object.put("b_block",block.getText().toString());
            object.put("b_street",street.getText().toString());
            object.put("b_building_floor", floor.getText().toString());
            object.put("b_special_location_instruction", location.getText().toString());
            object.put("user_id",userID);
            array.put(object);

            Request.addProperty("json_params", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            // A null response leaves result "".
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }

    }
    /**
     * Written by onProcess in the background and read by fetchData once AsyncCallWS finishes.
     */
    String result;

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
            // Any exception other than JSONException that fetchData throws is logged here instead
            // of crashing the activity.
            try {
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }


    }

    /**
     * Loads the area list when the screen opens: getCountries in the background, then fillSpinner
     * on the UI thread.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            getCountries();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            super.onPostExecute(result);
            try {
                fillSpinner();

            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }


    }

    public void fetchData() {

        try {


            Log.d("reqresult", result);
        } catch (Exception e) {

        }

        try {
            // result here is never null, because onProcess either leaves "" or stores toString
            // output. An empty reply therefore throws JSONException and shows the connection-error
            // toast.
            JSONArray mainObject = new JSONArray(result);

            int length = mainObject.length();

            JSONObject jb = mainObject.getJSONObject(0);
            String msg = jb.getString("error_msg");

            // On success MapsActivity is opened without calling finish, so this screen stays on
            // the back stack.
            if (msg.equals("true")) {
                startActivity(new Intent(BusinessLocation.this, MapsActivity.class));
            } else {

                        // Turns underscores into spaces, for example "invalid_block" into "invalid
                        // block". Unlike BusinessInformation, there is no keyword translation
                        // here, so both languages see the server text.
                        msg = msg.replace('_',' ');
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

            }


        } catch (JSONException e) {

            if (Splash.isEnglish) {
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }

            Log.d("reqresult", e.toString());
        }

    }
}
