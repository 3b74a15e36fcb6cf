// The map pin editor in the partner menu.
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
import android.widget.Button;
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

/**
 * Shows the stored business pin (LocationFragment.lat/lng) on a map. A tap on the map moves it;
 * Save stores it as b_gbs_location "lat,lng" and goes back to LocationFragment.
 */
public class MapPinFragment extends Fragment {
    /**
     * Lets a partner move the stored business pin and save it. onCreateView reads the session ids
     * from MyPref, starts the pin at LocationFragment.lat/lng and wires up the map and the Save
     * button. Save runs AsyncCallWS: its background step calls MapsActivity.insertLocation, and
     * its main-thread step parses the reply in fetchData. The map tap listener and the save call
     * share chosen, so Save sends the last tapped point, or the starting one if there was no tap.
     * Each lifecycle step is passed on to mapView, which needs them to draw the map and keep its
     * state.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Created in onCreateView and set to null in onDestroyView, so the callbacks that can still
     * arrive after that, onLowMemory and onSaveInstanceState, check it for null first.
     */
    MapView mapView;
    /**
     * Set once the map is ready; a tap moves this one marker rather than adding another.
     */
    Marker marker;
    LatLng chosen;
    ProgressDialog dialog;
    /**
     * Read from MyPref "id" and "bid"; a missing key gives "", and that empty text is sent to the
     * service as it is.
     */
    String userID, BusID;
    /**
     * Written by onProcess on the background thread and read by fetchData on the main thread after
     * the task finishes.
     */
    String result;

    public MapPinFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_pin, container, false);

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");

        SharedPreferences pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        // Starting at the stored pin means Save sends a valid point even before the map is ready
        // or tapped.
        chosen = new LatLng(LocationFragment.lat, LocationFragment.lng);

        Bundle mapViewBundle = null;
        // On first creation there is no saved state and the map starts from a null bundle; after
        // recreation it gets the nested bundle that onSaveInstanceState wrote under
        // MAPVIEW_BUNDLE_KEY.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        mapView = (MapView) v.findViewById(R.id.mapView);
        // Must come before getMapAsync and before the lifecycle steps passed on below.
        mapView.onCreate(mapViewBundle);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                marker = googleMap.addMarker(new MarkerOptions().position(chosen));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(chosen, 14));
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // chosen and the marker change together, so the point that is saved is
                        // always the one on screen.
                        chosen = latLng;
                        marker.setPosition(latLng);
                    }
                });
            }
        });

        Button savePin = (Button) v.findViewById(R.id.savePin);
        savePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task for each click, because an AsyncTask instance can be executed only
                // once.
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }
        });

        return v;
    }

    public void onProcess() {
        // Runs in doInBackground, because insertLocation makes a blocking network call.
        result = MapsActivity.insertLocation(BusID, chosen, userID);
    }

    /**
     * error_msg "true" reopens LocationFragment, which reloads the stored pin; any other text is
     * shown with '_' turned into spaces.
     */
    public void fetchData() {
        try {
            // When the call failed, result is "", which is not a JSON array, so parsing throws and
            // the connection error branch runs.
            JSONArray mainObject = new JSONArray(result);
            JSONObject jb = mainObject.getJSONObject(0);
            String msg = jb.getString("error_msg");

            if (msg.equals("true")) {
                if (Splash.isEnglish) {
                    Toast.makeText(getContext(), "Changed Succefuly", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "تم التغيير بنجاح", Toast.LENGTH_SHORT).show();
                }

                Fragment fragment = null;
                Class fragmentClass = LocationFragment.class;
                // The new LocationFragment replaces this one in flContent and loads the saved pin
                // again.
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            } else {
                // For example, a reply of "no_such_business" is shown as "no such business".
                msg = msg.replace('_', ' ');
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            if (Splash.isEnglish) {
                Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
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
        protected Void doInBackground(Void... voids) {
            onProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissed before the reply is handled, so the dialog closes on success, on error and
            // on failure alike.
            dialog.dismiss();
            super.onPostExecute(aVoid);
            // The fragment may be gone by now; then fetchData throws and it is only logged.
            try {
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The map view goes away with the fragment's view, so it is destroyed here and not in
        // onDestroy.
        mapView.onDestroy();
        mapView = null;
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            // Reuses a bundle that is already there under the key, so the map writes into the same
            // nested bundle that onCreateView reads back.
            Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
            if (mapViewBundle == null) {
                mapViewBundle = new Bundle();
                outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
            }
            mapView.onSaveInstanceState(mapViewBundle);
        }
    }
}
