/*
 * Loads the partner's business services from a SOAP web service and draws one expandable row per
 * service. onCreateView reads the user and business ids from shared preferences, resets the static
 * services list and starts AsyncCallWS2. The task's background step, onProcess2, stores the raw
 * response string in result. onPostExecute then calls fetchData on the UI thread, which parses
 * that string into services and row views. Tapping a row name or the add link stores a position in
 * the static openIndex and swaps ServiceDetailsFrag into flContent; services and openIndex are
 * public static, so they stay readable after this fragment is replaced.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceListFrag extends Fragment {


    LinearLayout parent, serviceBack;
    /**
     * Rebuilt on each onCreateView and filled by fetchData in response order, so entry i matches
     * the i-th row drawn and the value a row tap puts in openIndex.
     */
    public static ArrayList<Service> services;
    SharedPreferences pref;
    String userID, BusID;
    ProgressDialog dialog;
    String result;
    /**
     * Position in services of the row last tapped, or -1 when the add link was used; it is set
     * before the transaction that shows ServiceDetailsFrag.
     */
    public static int openIndex;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_service_list, container, false);
        parent = (LinearLayout) v.findViewById(R.id.serviceParent);
        serviceBack = (LinearLayout) v.findViewById(R.id.serviceBack);
        // A new list replaces the one from any earlier load, so an old list is not read by mistake
        // while the new request is running.
        services = new ArrayList<Service>();
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Both ids come from the "MyPref" preferences; a missing key gives "", and that value is
        // sent to the service as is.
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        TextView addService = (TextView) v.findViewById(R.id.addService);
        addService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 points at no entry in services, which separates adding a new service from
                // opening an existing row.
                openIndex = -1;
                Fragment fragment = null;
                Class fragmentClass = ServiceDetailsFrag.class;
                try {
                    // newInstance needs a public no-argument constructor; if it throws, the
                    // exception is only printed.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The transaction has no addToBackStack call, so Back does not restore this list
                // after the replace.
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
        });

        // The request starts after the listeners are set, and its result arrives on the UI thread
        // after this view has been returned.
        AsyncCallWS2 task2 = new AsyncCallWS2();
        task2.execute();
        return v;
    }

    /**
     * Runs on the AsyncTask worker thread. It only stores the raw response in result. On any
     * failure the exception is logged and result stays "", which fetchData reports as the
     * connection error.
     */
    public void onProcess2() {
        result = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_GetService";
        String METHOD_NAME = "Business_GetService";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;


        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            // The ids travel as a one-object JSON array serialized into the single json_params
            // property, e.g. [{"business_id":"7","user_id":"3"}].
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            object.put("user_id", userID);
            array.put(object);

            Request.addProperty("json_params", array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            // A null response body leaves result at "", which fetchData then treats as a failed
            // load.
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. If result is "", parsing fails and the
     * connection error is shown, so no rows are drawn.
     */
    public void fetchData() {
        try {
            Log.d("reqresult", result);
        } catch (Exception e) {
        }

        // Only a whole empty array shows the localized no-services background, and nothing is
        // parsed.
        if (result.equals("[]")) {
            if (Splash.isEnglish)
                serviceBack.setBackgroundResource(R.drawable.noservices);
            else
                serviceBack.setBackgroundResource(R.drawable.arabicnoservices);
        } else
            try {
                // Cleared before parsing so positions in services start at 0 and line up with the
                // row order built below.
                services.clear();

                JSONArray mainObject = new JSONArray(result);
                int n = mainObject.length();

                for (int i = 0; i < n; i++) {
                    // Copied into a final local so each row's click listener captures its own
                    // position rather than the loop variable.
                    final int index = i;
                    JSONObject jb = mainObject.getJSONObject(i);
                    // getString throws JSONException if any of these keys is missing; the loop
                    // then jumps to the catch, and rows added before that point stay on screen.
                    String id = jb.getString("business_service_id");
                    String sID = jb.getString("service_id");
                    String name = jb.getString("service_name");
                    final String category = jb.getString("service_category_name");
                    String cat_id = jb.getString("service_category_id");
                    final String price = jb.getString("service_price");
                    final String duration = jb.getString("service_duration_name");
                    final String dur_id = jb.getString("duration_id");
                    final String description = jb.getString("service_description");
                    final String notes = jb.getString("business_service_notes");
                    final String state = jb.getString("business_service_state");
                    final String appprove_state = jb.getString("business_service_approved_state");
                    String no_of_booking = jb.getString("services_no_of_booking");
                    String reject_reason = jb.getString("business_service_reject_reason");
                    // The constructor takes eleven of the fields; booking count, approval state
                    // and reject reason are used only for display in this row.
                    Service service = new Service(id, sID, name, category, cat_id, price, duration, dur_id, description, state, notes);
                    services.add(service);

                    // Each row is inflated without a root and appended to parent, so rows appear
                    // in the same order as the JSON array.
                    View child = getLayoutInflater().inflate(R.layout.service_layout, null);
                    parent.addView(child);
                    // Approval mapping: "0" shows Rejected, "2" shows Waiting, and any other
                    // value, including "1", shows Accepted; the labels are English in both
                    // languages.
                    String appprove_stat = "Accepted";
                    if (appprove_state.equals("0")) {
                        appprove_stat = "Rejected";
                    } else if (appprove_state.equals("2")) {
                        appprove_stat = "Waiting";
                    }
                    ((TextView) child.findViewById(R.id.approve)).setText(appprove_stat);

                    ((TextView) child.findViewById(R.id.noBooking)).setText(no_of_booking);

                    final LinearLayout item = (LinearLayout) child.findViewById(R.id.ex);

                    TextView nam = (TextView) child.findViewById(R.id.name);
                    nam.setText(name);
                    nam.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // For example, tapping the name on the third row sets openIndex to 2,
                            // the index of that service in services.
                            openIndex = index;
                            Fragment fragment = null;
                            Class fragmentClass = ServiceDetailsFrag.class;
                            try {
                                fragment = (Fragment) fragmentClass.newInstance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                        }
                    });

                    LinearLayout rejectLayout = (LinearLayout) child.findViewById(R.id.rejectlayout);
                    TextView reason = (TextView) child.findViewById(R.id.rejectreason);
                    // The reject reason is shown only for a rejected service; the layout starts hidden.
                    if (appprove_state.equals("0"))
                        rejectLayout.setVisibility(View.VISIBLE);
                    reason.setText(reject_reason);


                    TextView cat = (TextView) child.findViewById(R.id.category);
                    cat.setText(category);
                    TextView pri = (TextView) child.findViewById(R.id.price);
                    pri.setText(price);
                    TextView dur = (TextView) child.findViewById(R.id.duration);
                    dur.setText(duration);
                    // Every row starts collapsed; only the indicator click below expands it.
                    item.setVisibility(View.GONE);
                    final ImageView img1 = (ImageView) child.findViewById(R.id.indicator);
                    // Active state "1" uses the colored add/remove icons; any other state uses the
                    // gray pair, starting here with the gray add icon.
                    if (state.equals("0"))
                        img1.setImageResource(R.drawable.grayadd);
                    // Toggles the details section and swaps the indicator icon
                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.getVisibility() == View.VISIBLE) {
                                if (state.equals("1"))
                                    img1.setImageResource(R.drawable.addcircle);
                                else
                                    img1.setImageResource(R.drawable.grayadd);
                                item.setVisibility(View.GONE);
                            } else {
                                item.setVisibility(View.VISIBLE);
                                if (state.equals("1"))
                                    img1.setImageResource(R.drawable.removecircle);
                                else
                                    img1.setImageResource(R.drawable.graysub);
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                // Any JSON failure, including the empty result left by a failed call, shows the
                // connection message in the chosen language.
                if (Splash.isEnglish)
                    Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
                else Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                Log.d("reqresult", e.toString());
            }
    }

    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // The dialog is shown before the worker starts and dismissed first in onPostExecute,
            // before parsing begins.
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // AsyncTask runs onPostExecute only after this returns, so the result field written
            // here is complete when fetchData reads it.
            onProcess2();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);
            // Any non-JSON exception from fetchData is only logged here; rows drawn before the
            // failure remain.
            try {
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }

    }


}
