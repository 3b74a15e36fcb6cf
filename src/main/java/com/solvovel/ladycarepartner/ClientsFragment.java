/*
 * Shows the current business's clients with their booking totals and ratings. onCreateView reads
 * the user and business ids from the "MyPref" preferences and starts AsyncCallWS2. Its background
 * step, onProcess2, sends those ids in a SOAP call and leaves the raw reply in result.
 * onPostExecute then runs fetchData on the UI thread, which turns that JSON array into one
 * inflated row per client. getImageID maps a rating to a star drawable, and tapping a client's
 * name stores that client's id in the static openID and swaps in ClientReview.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ClientsFragment extends Fragment {


    /**
     * Raw SOAP reply, written by onProcess2 on the worker thread and read by fetchData only after
     * onPostExecute, which AsyncTask runs once doInBackground has returned.
     */
    String result;
    /**
     * Client id of the last tapped name; it is static so it outlives this fragment when
     * ClientReview replaces it.
     */
    public static String openID;
    SharedPreferences pref;
    String BusID, userID;
    ProgressDialog dialog;
    LinearLayout parent;
    LinearLayout clientBack;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_clients, container, false);

        parent = (LinearLayout) v.findViewById(R.id.clentParent);
        clientBack = (LinearLayout) v.findViewById(R.id.clentsBackGround);

        //---------------progressdialog

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");


        // Both ids fall back to "" when not stored, and are sent to the service as they are.
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");


        // The task starts on every onCreateView, so coming back to this fragment reloads the list;
        // parent, clientBack and dialog must be set before this because the task's callbacks use
        // them.
        AsyncCallWS2 task = new AsyncCallWS2();
        task.execute();

        return v;
    }


    public void onProcess2() {
        // Cleared first: a failed call leaves "", which fetchData shows as a connection error.
        result = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_GetClientsTotalBooking";
        String METHOD_NAME = "Business_GetClientsTotalBooking";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {

            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            // json_params carries a JSON array holding one object, serialised to a string, e.g.
            // [{"business_id":"7","user_id":"12"}].
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            object.put("user_id", userID);

            array.put(object);
            Request.addProperty("json_params", array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            // A null response leaves result as "".
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();

            }

        } catch (Exception e) {
            // Any network or SOAP failure is only logged, and result stays "".
            Log.d("reqresult", e.toString());

        }

    }

    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Exceptions from showing or dismissing the dialog are swallowed, so a dialog problem
            // does not stop the load or the list from being built.
            try {
                dialog.show();

            } catch (Exception e) {

            }
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, so the blocking SOAP call does not freeze the screen.
            onProcess2();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                dialog.dismiss();

            } catch (Exception e) {

            }

            super.onPostExecute(result);

            try {


                // fetchData creates and changes views, so it runs here on the UI thread. Any
                // exception it lets escape, such as a NumberFormatException from a rating, is only
                // logged, and rows added before it stay on screen.
                fetchData();

            } catch (Exception e) {
                Log.d("reqresult", e.toString());

            }

        }

    }


    public void fetchData() {
        final LayoutInflater inflater2 = getLayoutInflater();
        try {
            Log.d("reqresult", result);
        } catch (Exception e) {

        }

        // Only the exact text "[]" counts as no clients and shows the empty-state background for
        // the current language. The "" left by a failed call falls through to the parse and ends
        // in the JSONException branch.
        if (result.equals("[]")) {
            if (Splash.isEnglish)
                clientBack.setBackgroundResource(R.drawable.noclients);
            else
                clientBack.setBackgroundResource(R.drawable.arabicnoclients);
        } else {

            JSONArray mainObject;


            try {

                mainObject = new JSONArray(result);
                int n = mainObject.length();

                for (int i = 0; i < n; i++) {
                    final LinearLayout item;
                    JSONObject jb = mainObject.getJSONObject(i);


                    final String name, last, avg, noBooking, money, id;

                    // getString throws JSONException if a key is missing, which ends the loop at
                    // that client and shows the connection-error toast.
                    name = jb.getString("client_name");
                    last = jb.getString("bcs_last_rate");
                    avg = jb.getString("bcs_average_rate");
                    noBooking = jb.getString("bcs_no_of_booking");
                    money = jb.getString("bcs_total_money");
                    id = jb.getString("client_id");

                    // Each client gets its own inflated row appended to parent, so the views
                    // captured by the listeners below belong to that row only.
                    final View child = inflater2.inflate(R.layout.clients_layout, null);
                    parent.addView(child);

                    item = (LinearLayout) child.findViewById(R.id.ex);
                    TextView nameText = (TextView) child.findViewById(R.id.clientName);
                    nameText.setText(name);

                    TextView avgrat = (TextView) child.findViewById(R.id.avgRateTXT);
                    avgrat.setText(avg);

                    TextView lastrate = (TextView) child.findViewById(R.id.lastRateTXT);
                    lastrate.setText(last);

                    TextView totalprice = (TextView) child.findViewById(R.id.totalPrice);
                    totalprice.setText(money);

                    TextView noForders = (TextView) child.findViewById(R.id.nOfOrders);
                    noForders.setText(noBooking);

                    ImageView avgIMG = (ImageView) child.findViewById(R.id.AVGrateIMG);
                    // getImageID truncates the average, e.g. "4.6" becomes 4 and gives the
                    // four-star image.
                    avgIMG.setImageResource(getImageID(Double.valueOf(avg)));

                    ImageView lastIMG = (ImageView) child.findViewById(R.id.lastRateIMG);
                    // The last rate must be a whole-number string: "3" works, while "3.5" throws
                    // NumberFormatException, which is not a JSONException and so escapes this
                    // method's catch.
                    lastIMG.setImageResource(getImageID(Integer.valueOf(last)));
                    // Details start collapsed; the indicator below toggles them and swaps its
                    // add/remove icon to match.
                    item.setVisibility(View.GONE);

                    final ImageView img1 = (ImageView) child.findViewById(R.id.indicator);

                    nameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // openID is set before the fragment swap so the id is already in place
                            // when the new fragment is created.
                            openID = id;
                            Fragment fragment = null;
                            Class fragmentClass = null;
                            fragmentClass = ClientReview.class;

                            try {
                                fragment = (Fragment) fragmentClass.newInstance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            // Replaces whatever fragment is in flContent; with no addToBackStack
                            // call, the transaction is not put on the back stack.
                            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();


                        }
                    });


                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.getVisibility() == View.VISIBLE) {
                                img1.setImageResource(R.drawable.addcircle);
                                item.setVisibility(View.GONE);
                            } else {
                                item.setVisibility(View.VISIBLE);
                                img1.setImageResource(R.drawable.removecircle);
                            }
                        }
                    });

                }


            } catch (JSONException e) {

                if (Splash.isEnglish)
                    Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();

                else
                    Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();


                Log.d("reqresult", e.toString());

            }
        }

    }


    /**
     * The cast truncates, so 2.9 maps to the two-star image. Values outside 0 to 5 match no case
     * and return 0 instead of a drawable id.
     */
    public int getImageID(double rateNumber) {
        int image = 0;
        switch ((int) rateNumber) {
            case 0:

                image = R.drawable.nostar;
                break;
            case 1:

                image = R.drawable.onestar;
                break;
            case 2:

                image = R.drawable.twostar;
                break;
            case 3:

                image = R.drawable.threestar;
                break;
            case 4:


                image = R.drawable.fourstars;
                break;
            case 5:

                image = R.drawable.fivestar;
                break;

        }


        return image;
    }


}
