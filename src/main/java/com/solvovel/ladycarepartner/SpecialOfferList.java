/*
 * Shows a business's special offers as expandable rows. onCreateView reads the stored user and
 * business ids, sets up an add button and starts a background task. That task sends the ids to a
 * SOAP service, and on the UI thread the JSON array it returns is parsed into Offers objects plus
 * one inflated row each. The static offers list and openIndex hold the parsed data and the tapped
 * position beyond this instance before SpecialOfferUpdate replaces the content. The add button
 * swaps in SpecialOfferFrag instead.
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

public class SpecialOfferList extends Fragment {
    public LinearLayout parent;
    /**
     * Position in offers of the row whose name was last tapped. It is written just before
     * SpecialOfferUpdate is shown.
     */
    public static int openIndex;
    public LinearLayout offerBack;
    /**
     * Recreated empty on every onCreateView and filled in the same order rows are added, so an
     * index taken from openIndex refers to the matching row's data.
     */
    public static ArrayList<Offers> offers;
    ProgressDialog dialog;
    SharedPreferences pref;
    /**
     * Raw response text. onProcess2 writes it on the background thread, and fetchData reads it on
     * the UI thread after the task completes.
     */
    String result;
    String userID;
    String BusID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_special_offer_list, container, false);
        parent = (LinearLayout) v.findViewById(R.id.offerParent);
        offerBack=v.findViewById(R.id.offerBack);
        // Recreating the list here drops offers from any earlier view of this screen before the
        // new request starts.
        offers = new ArrayList<>();
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");

        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are then sent to the service
        // unchanged.
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");
        TextView add =v.findViewById(R.id.addOFFER);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;
                Class fragmentClass = SpecialOfferFrag.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
        });
        // The network call cannot run on the main thread, so AsyncTask runs onProcess2 in the
        // background and then fetchData on the UI thread, where views may be touched.
        AsyncCallWS2 task2 = new AsyncCallWS2();
        task2.execute();

        return v;
    }

    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Shown before the request starts and dismissed in onPostExecute, so it covers the
            // whole network round trip.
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
            // Dismissed before parsing, so the dialog closes even when fetchData throws.
            dialog.dismiss();
            super.onPostExecute(result);
            // Besides JSON errors handled inside fetchData, this catches runtime errors from
            // building rows. For example, a date with no space makes indexOf return -1, and
            // substring then throws, ending the loop after the rows already added.
            try {
                fetchData();

            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }

    public void onProcess2() {
        // Cleared first so a failed call leaves an empty string rather than an earlier response.
        result = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Special_Offer_Get";
        String METHOD_NAME = "Special_Offer_Get";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request;
            Request = new SoapObject(NAMESPACE, METHOD_NAME);
            // The service takes one json_params string holding a one-element array, for example
            // [{"business_id":"7","user_id":"3"}].
            JSONArray array = new JSONArray();
            JSONObject jsonParam = new JSONObject();

            jsonParam.put("business_id", BusID);
            jsonParam.put("user_id", userID);

            array.put(jsonParam);

            Request.addProperty("json_params", array.toString());
            // Create envelope
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            // Any transport or SOAP fault goes to the catch below, leaving result as "".
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null) {
                // result stays "" when the envelope has no response.
                result = soapEnvelope.getResponse().toString();

            }

        } catch (Exception e) {
            Log.d("reqresult", e.toString());

        }

    }


    public void fetchData() {

        try {
            // Logging result only documents the raw response and has no effect on parsing.
            Log.d("reqresult", result);
        } catch (Exception e) {
        }

        // Only a whole empty array shows the no-offers background and skips parsing. If the SOAP
        // call failed, result is "", which fails to parse and shows the connection error.
        if (result.equals("[]")) {
            if(Splash.isEnglish){
                offerBack.setBackgroundResource(R.drawable.nooffers);
            }else{
                offerBack.setBackgroundResource(R.drawable.arabicnooffers);
            }
        } else {

            try {
                // Only the data list is cleared here. Rows are appended to parent below.
                offers.clear();
                // Each element must carry all ten keys read below, because getString throws
                // JSONException on a missing key. That stops the loop, keeps the offers and rows
                // built so far, and shows the error toast.
                JSONArray mainObject = new JSONArray(result);
                int n = mainObject.length();
                for (int i =0; i<n ;i++) {
                    // Copied into a final local so each name listener captures its own row's
                    // position rather than the loop counter.
                    final int index=i;
                    JSONObject jb = mainObject.getJSONObject(i);
                    String id = jb.getString("offer_id");
                    String name = jb.getString("offer_name");
                    String start = jb.getString("offer_startdate");
                    String end = jb.getString("offer_enddate");
                    String bookingstart = jb.getString("booking_startdate");
                    String bookingend = jb.getString("booking_enddate");
                    String image = jb.getString("offer_image_full_path");
                    String serviceNo=jb.getString("no_of_services");
                    String state=jb.getString("offer_state");
                    String approve=jb.getString("so_approved");

                    // Approval status and service count are shown in the row but are not stored in
                    // Offers.
                    Offers offer = new Offers(id, name, image, bookingstart, bookingend, start, end,state);
                    offers.add(offer);
                    View child = getLayoutInflater().inflate(R.layout.special_offer_layout, null);
                    parent.addView(child);
                    final LinearLayout item = (LinearLayout) child.findViewById(R.id.ex);
                    TextView nam = (TextView) child.findViewById(R.id.name);
                    nam.setText(name);
                    nam.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Recorded before the switch so the next screen can look up the
                            // matching entry in offers by this index.
                            openIndex=index;
                            Fragment fragment = null;
                            Class fragmentClass = SpecialOfferUpdate.class;
                            try {
                                fragment = (Fragment) fragmentClass.newInstance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

                        }
                    });

                    // The detail section starts collapsed. The indicator icon toggles it, showing
                    // the add icon when collapsed and the remove icon when expanded.
                    item.setVisibility(View.GONE);
                    final ImageView img1 = (ImageView) child.findViewById(R.id.indicator);
                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(item.getVisibility()==View.VISIBLE) {
                                img1.setImageResource(R.drawable.addcircle);
                                item.setVisibility(View.GONE);

                            }else {
                                item.setVisibility(View.VISIBLE);
                                img1.setImageResource(R.drawable.removecircle);

                            }
                        }
                    });
                  // so_approved maps "0" to Rejected, "2" to Waiting, and any other value,
                  // including "1", to Approved.
                  String setApprove = "Approved";
                    if(approve.equals("0")){
                        setApprove="Rejected";
                    }else if(approve.equals("2")){
                        setApprove="Waiting";
                    }
                    TextView appro=child.findViewById(R.id.offerApprove);
                    appro.setText(setApprove);

                    TextView startD = (TextView) child.findViewById(R.id.so_start);
                    // Keeps the text before the first space, so a value like "abc 12:00" is shown
                    // as "abc".
                    startD.setText(start.substring(0, start.indexOf(" ")));

                    TextView endD = (TextView) child.findViewById(R.id.so_end);
                    endD.setText(end.substring(0, end.indexOf(" ")));

                    TextView Bstart = (TextView) child.findViewById(R.id.so_start_book);
                    Bstart.setText(bookingstart.substring(0, bookingstart.indexOf(" ")));

                    TextView Bend = (TextView) child.findViewById(R.id.so_end_book);
                    Bend.setText(bookingend.substring(0, bookingend.indexOf(" ")));
                    TextView ServiceNo =(TextView)child.findViewById(R.id.servicesNO);
                    // Shown exactly as the service sent it, without conversion to a number.
                    ServiceNo.setText(serviceNo);


                }

            } catch (JSONException e) {
                // Uses a string resource, so the message follows the app's current language.
                Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
                Log.d("reqresult", e.toString());
            }
        }
    }
}
