// The map pin step of the business sign-up.
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Shows the chosen area on a map. A tap on the map moves the pin; Save stores the pin as
 * b_gbs_location "lat,lng" and continues to WorkingHours.
 */
public class MapsActivity extends AppCompatActivity {
    /**
     * Business sign-up step where the owner places the business on a map. onCreate reads the
     * session ids from MyPref and the starting point from BusinessLocation.areaLatLng, then sets
     * up the map, whose tap listener keeps chosen and the marker in step. saveLocation runs
     * AsyncCallWS: onProcess calls insertLocation off the main thread, and fetchData reads
     * error_msg from the reply on the main thread. The static insertLocation holds the one SOAP
     * call and is shared with MapPinFragment. Every lifecycle step is passed on to mapView.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    MapView mapView;
    Marker marker;
    /**
     * Starts at the area picked on BusinessLocation, so Save works even before the map is ready.
     */
    LatLng chosen;
    ProgressDialog dialog;
    /**
     * Read from MyPref "id" and "bid"; a missing key gives "", which is sent unchanged.
     */
    String userID, BusID;
    /**
     * Written by onProcess on the background thread and read by fetchData on the main thread once
     * the task is done.
     */
    String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        dialog = new ProgressDialog(MapsActivity.this);
        dialog.setMessage("Loading ...");

        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        chosen = BusinessLocation.areaLatLng;
        // Null when BusinessLocation set no area before this screen opened.
        if (chosen == null) {
            // the same fallback BusinessLocation uses for its placeholder row
            chosen = new LatLng(27.180134, 31.189283);
        }

        Bundle mapViewBundle = null;
        // The nested bundle written by onSaveInstanceState restores the map's own state; on first
        // creation it stays null.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        mapView = (MapView) findViewById(R.id.mapView);
        // Must run before getMapAsync and before the lifecycle steps passed on below.
        mapView.onCreate(mapViewBundle);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                marker = googleMap.addMarker(new MarkerOptions().position(chosen));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(chosen, 14));
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // chosen and the marker change together, so the saved point is the one
                        // shown.
                        chosen = latLng;
                        marker.setPosition(latLng);
                    }
                });
            }
        });
    }

    public void saveLocation(View view) {
        // Each click gets a new task, because an AsyncTask instance can be executed only once.
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
    }

    public void onProcess() {
        // Runs inside doInBackground, because insertLocation blocks on the network.
        result = insertLocation(BusID, chosen, userID);
    }

    /**
     * Stores the point as the business's b_gbs_location "lat,lng" (Business_InsertLocation with
     * only that field); answers the service's reply, or "" when the call failed, which fetchData
     * shows as a connection error. MapPinFragment saves its pin the same way.
     */
    static String insertLocation(String businessID, LatLng point, String userID) {
        // With the namespace shown in main this gives
        // "urn:LadyCare_Class_wsdl#Business_InsertLocation".
        String SOAP_ACTION = main.NAMESPACE + "#Business_InsertLocation";
        String METHOD_NAME = "Business_InsertLocation";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", businessID);
            // The doubles are joined as text, e.g. 27.180134 and 31.189283 give
            // "27.180134,31.189283".
            object.put("b_gbs_location", point.latitude + "," + point.longitude);
            object.put("user_id", userID);
            array.put(object);

            // The service takes one text property: a JSON array holding the single object, e.g.
            // [{"business_id":"5","b_gbs_location":"27.180134,31.189283","user_id":"7"}].
            Request.addProperty("json_params", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            // Blocks until the reply arrives, so the caller must be off the main thread.
            transport.call(SOAP_ACTION, soapEnvelope);

            // An empty SOAP body gives no response object, and the method falls through to "".
            if (soapEnvelope.getResponse() != null) {
                return soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {
            // Any failure, such as an unreachable address or a malformed reply, is logged here and
            // turned into "".
            Log.d("reqresult", e.toString());
        }
        return "";
    }

    /**
     * error_msg "true" continues to WorkingHours; any other text is shown with '_' turned into
     * spaces.
     */
    public void fetchData() {
        try {
            // A failed call leaves result as "", which does not parse as a JSON array, so the
            // JSONException branch shows the connection error.
            JSONArray mainObject = new JSONArray(result);
            JSONObject jb = mainObject.getJSONObject(0);
            String msg = jb.getString("error_msg");

            if (msg.equals("true")) {
                startActivity(new Intent(MapsActivity.this, WorkingHours.class));
                // Finishing means Back from WorkingHours does not return to this map.
                finish();
            } else {
                // For example, "no_such_business" is shown as "no such business".
                msg = msg.replace('_', ' ');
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
            // Dismissed first, so the dialog closes on every outcome.
            dialog.dismiss();
            super.onPostExecute(result);
            // Any runtime exception from fetchData, not only a JSON one, is logged instead of
            // ending the app.
            try {
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and stop are passed on before super, the reverse of the order used for start and
        // resume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses a bundle already under the key, so the map writes into the same nested bundle
        // that onCreate reads back.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }
        mapView.onSaveInstanceState(mapViewBundle);
    }
}
