/*
 * Lists the reviews one client left for the business, each as a collapsible row. onCreateView
 * reads the user and business ids from preferences and starts AsyncCallWS2. Its background step,
 * onProcess2, asks the server for the reviews of ClientsFragment.openID, and its UI-thread step,
 * fetchData, builds one row per review. Each row's title is cut to the first three words with
 * ordinalIndexOf, its star image comes from getImageID, and its detail part stays hidden until the
 * indicator is tapped.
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
import org.ksoap2.transport.HttpTransportSE;

/**
 * A simple {@link Fragment} subclass.
 */
public class ClientReview extends Fragment {

    // position of the n-th occurrence of substr in str, or -1
    public static int ordinalIndexOf(String str, String substr, int n) {
        // Each loop pass moves to the next occurrence after pos. For n=3 on "very good service
        // today", pos goes 4, 9, 17 and 17 is returned. An n of 1 or less returns the first
        // occurrence, and fewer than n occurrences give -1.
        int pos = str.indexOf(substr);
        while (--n > 0 && pos != -1)
            pos = str.indexOf(substr, pos + 1);
        return pos;
    }

    LinearLayout parent;

    String userID, BusID;
    SharedPreferences pref;
    ProgressDialog dialog;

    LinearLayout reviewBack;

    public ClientReview() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_client_review, container, false);

        // Clears MainMenu's bookingOpened flag whenever this view is created.
        MainMenu.bookingOpened = false;

        parent = (LinearLayout) v.findViewById(R.id.clientReviewParent);
        reviewBack = (LinearLayout) v.findViewById(R.id.reviewBack);

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");

        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        // The reviews arrive later through fetchData, so the view is returned empty first.
        AsyncCallWS2 task = new AsyncCallWS2();
        task.execute();

        return v;
    }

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
            // The dialog is dismissed before fetchData whatever the outcome; exceptions that
            // fetchData does not catch are only logged.
            dialog.dismiss();
            super.onPostExecute(aVoid);

            try {
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }

        }
    }

    /**
     * Raw reply written by onProcess2 on the background thread and read by fetchData after it.
     */
    String result;

    /**
     * The client comes from ClientsFragment.openID, which must be set before this fragment is
     * created. A failed call leaves result "", which fetchData shows as a connection error.
     */
    public void onProcess2() {
        result = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_GetClientsReviews";
        String METHOD_NAME = "Business_GetClientsReviews";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();

            object.put("business_id", BusID);
            object.put("user_id", userID);
            object.put("client_id", ClientsFragment.openID);

            array.put(object);
            Request.addProperty("json_params", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            if (soapEnvelope.getResponse() != null)
                result = soapEnvelope.getResponse().toString();
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    public void fetchData() {


        try {
            Log.d("reqresult", result);
        } catch (Exception e) {
        }

        // Only a response that is exactly "[]" shows the no-reviews background in the current
        // language instead of a list.
        if (!result.equals("[]")) {
            try {
                // Rows are appended to parent as each item is parsed, so if a later item fails,
                // the rows already added stay on screen next to the error toast.
                JSONArray mainObject = new JSONArray(result);
                int n = mainObject.length();

                for (int i = 0; i < n; i++) {
                    JSONObject jb = mainObject.getJSONObject(i);


                    // Every key is required. A missing one throws JSONException and shows the
                    // connection error toast, even though the call itself succeeded.
                    final String date = jb.getString("order_date");
                    final String time = jb.getString("order_time");
                    final String rate = jb.getString("order_rate");
                    final String review = jb.getString("order_review");
                    final String money = jb.getString("order_money");
                    final String therapist = jb.getString("order_therapist");


                    View child = getLayoutInflater().inflate(R.layout.clients_review_layout, null);
                    parent.addView(child);


                    final LinearLayout item = (LinearLayout) child.findViewById(R.id.ex);

                    TextView nameText = (TextView) child.findViewById(R.id.clientName);
                    // first three words of the review as the title
                    try {
                        // For example, "very good service today" gives "very good service". With
                        // fewer than three spaces, ordinalIndexOf returns -1, substring throws,
                        // and the catch shows the whole review.
                        nameText.setText(review.substring(0, ordinalIndexOf(review, " ", 3)));
                    } catch (Exception e)
                    {
                        nameText.setText(review);
                    }
                    TextView dateText = (TextView) child.findViewById(R.id.orderDate);
                    dateText.setText(date);


                    TextView timeText = (TextView) child.findViewById(R.id.orderTime);
                    timeText.setText(time);

                    TextView rateText = (TextView) child.findViewById(R.id.OrderRateTXT);
                    rateText.setText(rate);

                    TextView reviewText = (TextView) child.findViewById(R.id.OrderReview);
                    reviewText.setText(review);

                    ImageView img = (ImageView) child.findViewById(R.id.OrderRateIMG);
                    // Double.valueOf throws NumberFormatException for a non-numeric rate. That is
                    // not a JSONException, so it leaves fetchData and is only logged in
                    // onPostExecute.
                    img.setImageResource(getImageID(Double.valueOf(rate)));

                    TextView moneyText = (TextView) child.findViewById(R.id.orderMoney);
                    moneyText.setText(money);

                    // Details start collapsed; the indicator toggles them and swaps the add and
                    // remove icons to match.
                    item.setVisibility(View.GONE);
                    final ImageView img1 = (ImageView) child.findViewById(R.id.indicator);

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
        } else {
            if (Splash.isEnglish)
                reviewBack.setBackgroundResource(R.drawable.noreview);
            else
                reviewBack.setBackgroundResource(R.drawable.arabicnoreviews);
        }
    }

    /**
     * The rate is truncated toward zero before the image is chosen: 3.7 gives threestar and -0.5
     * gives nostar. Values of 6 or more, or -1 or less, return 0 instead of a drawable id.
     */
    public int getImageID(double rateNumber) {
        switch ((int) rateNumber) {
            case 0:
                return R.drawable.nostar;
            case 1:
                return R.drawable.onestar;
            case 2:
                return R.drawable.twostar;
            case 3:
                return R.drawable.threestar;
            case 4:
                return R.drawable.fourstars;
            case 5:
                return R.drawable.fivestar;
            default:
                return 0;
        }
    }
}
