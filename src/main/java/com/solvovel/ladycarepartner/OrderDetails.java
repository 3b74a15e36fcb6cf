/*
 * Shows one booking picked in BookingFrag and lets the user assign a therapist to each of its
 * services. On creation the fragment fills the header from BookingFrag.booking and starts
 * AsyncCallWS2. That task's onProcess2 asks the SOAP service for the services, and fetchData turns
 * the reply into OrderItem rows shown through OrderTherapistAdapter. The assign button runs
 * AsyncCallWS: prepareJson collects each row's chosen ID, onProcess sends them, and fetchData2
 * reads the reply. Both calls share the result field, and assignedFound, set while loading,
 * decides whether a confirmation alert comes first.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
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

public class OrderDetails extends Fragment {
    ListView ordersList;
    ArrayList<OrderItem> orderItems;
    TextView name, date, time, address;

    ProgressDialog dialog;
    SharedPreferences pref;
    String userID, BusID;

    /**
     * Raw reply of whichever SOAP call ran last: onProcess2 fills it for fetchData and onProcess
     * fills it for fetchData2, each clearing it to "" first.
     */
    String result;
    OrderTherapistAdapter adapter;

    /**
     * Set by fetchData when any service comes back with bd_state "1" and never set back to false
     * here, so once true every later assign press goes through popUpAlert.
     */
    boolean assignedFound = false;

    String JsonArray;

    public OrderDetails() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_order_details, container, false);
        MainMenu.bookingOpened = false;

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");

        //Shared Preferences
        pref = getContext().getSharedPreferences("MyPref", getContext().MODE_PRIVATE);
        // userID is sent as user_id in both SOAP requests and is "" when nothing is stored under
        // "id".
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        orderItems = new ArrayList<>();
        ordersList = (ListView)v.findViewById(R.id.ordersList);

        name = (TextView)v.findViewById(R.id.name);
        date = (TextView) v.findViewById(R.id.date);
        time = (TextView) v.findViewById(R.id.time);
        address = (TextView) v.findViewById(R.id.address);

        //Set booking data
        name.setText(BookingFrag.booking.get(BookingFrag.openIndex).clientName);
        // Like the name above, these read the booking at BookingFrag.openIndex, which must be a
        // valid index into BookingFrag.booking when this view is created.
        date.setText(BookingFrag.booking.get(BookingFrag.openIndex).date);
        time.setText(BookingFrag.booking.get(BookingFrag.openIndex).time);
        address.setText(BookingFrag.booking.get(BookingFrag.openIndex).location);

        //Set on click listener
        ImageView assign = (ImageView) v.findViewById(R.id.assignTherapists);
        assign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Already assigned: ask for confirmation before reassigning
                if (assignedFound){
                    popUpAlert();
                }
                else {
                    AsyncCallWS task = new AsyncCallWS();
                    task.execute();
                }
            }
        });

        AsyncCallWS2 task = new AsyncCallWS2();
        task.execute();

        return v;
    }


    /**
     * Runs on AsyncCallWS2's background thread. The request has one property, json_params, holding
     * a one-element JSON array whose object carries master_offer_id from BookingFrag.openID and
     * user_id from userID.
     */
    public void onProcess2() {
        result = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Booking_GetServices";
        String METHOD_NAME = "Booking_GetServices";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray array = new JSONArray();

            JSONObject object = new JSONObject();

            object.put("master_offer_id", BookingFrag.openID);
            object.put("user_id", userID);
            array.put(object);

            Request.addProperty("json_params", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            // transport.call blocks until the reply arrives, which is why this method only runs
            // off the UI thread.
            transport.call(SOAP_ACTION, soapEnvelope);



            // On a null response or an exception, result stays "", shown as a connection error.
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();

            }

        } catch (Exception ex) {
            Log.d("reqresult", ex.toString());
        }
    }

    /**
     * Loads the services: the progress dialog covers the network call, and fetchData runs back on
     * the UI thread, where it may touch views.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Showing progress dialog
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
            // Dismiss the progress dialog
            dialog.dismiss();

            super.onPostExecute(result);
            try {
                // A reply that does not parse shows the connection error; any other failure is
                // only logged. The list stays empty.
                fetchData();
            } catch (Exception ex) {
                Log.d("reqresult", ex.toString());

            }

        }

    }


    /**
     * Turns result into OrderItem rows. Each array element needs booking_details_id, service_id,
     * service_name, business_service_id, bd_state and a key "0" holding the therapist list as JSON
     * text. A missing key throws JSONException, so rows added before it stay and the error toast
     * shows.
     */
    public void fetchData() {
        try {
            Log.d("reqresult", result);
            Log.d("reqresult", "ana hna f awl al fetch");
        }catch (Exception ex){

        }
        // Only a response that is exactly "[]" counts as no services.
        if (!result.equals("[]")) {
            try {
                JSONArray mainObject = new JSONArray(result);
                int n = mainObject.length();
                for (int i=0;i<n;i++){
                    JSONObject jb = mainObject.getJSONObject(i);

                    String booking_details_id = jb.getString("booking_details_id");
                    String service_id = jb.getString("service_id");
                    String service_name = jb.getString("service_name");
                    String business_service_id = jb.getString("business_service_id");
                    String therapistsJson = jb.getString("0");

                    if (jb.getString("bd_state").equals("1")){
                        //If the order has already been assigned --> assignedFound = true
                        assignedFound = true;
                    }

                    orderItems.add(new OrderItem(booking_details_id, service_id, service_name, business_service_id, therapistsJson));
                    // A new adapter is built and the list resized after each row. The adapter left
                    // after the loop therefore covers every row, and its constructor has sized the
                    // shared therapist_id array to that count.
                    adapter = new OrderTherapistAdapter(orderItems, getContext());
                    ordersList.setAdapter(adapter);
                    setListViewHeightBasedOnChildren(ordersList);
                    Log.d("reqresult", "no fetch problem");


                }

            }catch (JSONException ex){
                if (Splash.isEnglish){
                    Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                }
                Log.d("reqresult", "hereeeee"+ex.toString());
            }
        }
    }

    /**
     * Sets the list's height to fit every row, so it shows them all without scrolling itself. Rows
     * are measured against the list's width, their heights summed, and the dividers between rows
     * plus 10 pixels added. For example, three rows of 100 px with a 2 px divider give 300 + 2×2 +
     * 10 = 314. Returns early when no adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view goes back in as the recycled view, so the adapter may rebind
            // one view for all rows; only each measured height is kept.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();

        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + 10;
        listView.setLayoutParams(params);
    }



    /**
     * Runs on AsyncCallWS's background thread and sends JsonArray as the string value of
     * Services_json, so the assignments travel as JSON text nested inside the json_params array.
     * It needs prepareJson to have set JsonArray first.
     */
    public void onProcess() {
        result = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Booking_SetTherapist_ToServices";
        String METHOD_NAME = "Booking_SetTherapist_ToServices";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray array = new JSONArray();

            JSONObject object = new JSONObject();

            object.put("Services_json", JsonArray);
            object.put("user_id", userID);
            array.put(object);

            Request.addProperty("json_params", array.toString());

            Log.d("json_response", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);



            if (soapEnvelope.getResponse() != null) {
                // This overwrites the same result field that the service load used; it was cleared
                // first, so a failed call leaves "" and fetchData2 shows the connection error.
                result = soapEnvelope.getResponse().toString();

            }

        } catch (Exception ex) {
            Log.d("reqresult", ex.toString());
        }

    }

    /**
     * Sends the assignments. prepareJson runs in onPreExecute on the UI thread, so JsonArray is
     * ready before doInBackground starts.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Showing progress dialog
            dialog.show();

            prepareJson();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            onProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss the progress dialog
            dialog.dismiss();

            super.onPostExecute(result);
            try {
                fetchData2();
            } catch (Exception ex) {
                Log.d("reqresult", ex.toString());

            }

        }

    }

    /**
     * Builds one object per row, pairing booking_details_id with the ID picked for that row in
     * OrderTherapistAdapter.therapist_id, matched by index. Any exception is dropped, and
     * JsonArray then keeps its earlier value, which is null before the first successful build.
     */
    private void prepareJson(){

        try {
            JSONArray array = new JSONArray();
            for (int i=0;i<orderItems.size();i++){
                JSONObject object = new JSONObject();
                object.put("booking_details_id",orderItems.get(i).booking_details_id);
                object.put("business_therapist_service_id", OrderTherapistAdapter.therapist_id[i]);
                array.put(object);
            }
            JsonArray = array.toString();


        }catch (Exception ex){

        }

    }

    /**
     * Reads the assignment reply; unlike fetchData, a reply containing "[]" anywhere is skipped
     * with no message. The first element's error_msg decides the outcome: the text "true" means
     * success, and any other text is shown with underscores turned into spaces, e.g. "a_b" becomes
     * "a b". An empty result from a failed call fails to parse and shows the connection error.
     */
    public void fetchData2() {
        try {
            Log.d("reqresult", result);
        }catch (Exception ex){

        }
        if (!result.contains("[]")) {
            try {
                JSONArray mainObject = new JSONArray(result);


                int n = mainObject.length();
                JSONObject jb = mainObject.getJSONObject(0);
                String msg = jb.getString("error_msg");
                if (msg.equals("true")){
                    //Successful assigning
                    if (Splash.isEnglish){
                        Toast.makeText(getContext(), "Assigned Successfully", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "تم التعيين بنجاح", Toast.LENGTH_SHORT).show();
                    }

                    //go back to the Bookings Page
                    Fragment fragment = null;
                    Class fragmentClass = BookingFrag.class;
                    try {
                        fragment = (Fragment) fragmentClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Replacing the content of R.id.flContent leaves this screen, and with no
                    // back-stack entry added it is not kept to return to.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                } else {
                    //error
                    msg = msg.replace('_', ' ');
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }


            }catch (JSONException ex){
                if (Splash.isEnglish){
                    Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                }
                Log.d("reqresult", "hereeeee"+ex.toString());
            }
        }
    }

    /**
     * Asks for confirmation when services are already assigned. Only Okay starts AsyncCallWS;
     * Cancel just closes the alert. The local dialog here is the alert and hides the
     * progress-dialog field of the same name.
     */
    public void popUpAlert(){
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //assign
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing ;)
            }
        });
        builder.setView(R.layout.alert_dialog_layout);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
