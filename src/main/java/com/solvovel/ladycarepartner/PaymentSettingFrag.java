/*
 * Lets a business view and edit its payment settings: deposit percentage, minimum deposit, travel
 * fee and minimum orders. Creating the view starts AsyncCallWS2, which calls
 * Business_GetPaymentSettings off the main thread through onProcess2 and then fills the four
 * fields in fetchData. Tapping the update image runs AsyncCallWS, which sends the field values to
 * Business_Insert_Update_payment_setting through onProcess and reports the reply in fetchData2.
 * Each request writes the raw SOAP response into a field (loadResult or result) on the worker
 * thread, and that field is read on the main thread after the request finishes. A single progress
 * dialog is shown while a request runs.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PaymentSettingFrag extends Fragment {

    EditText percentage , minmum , travel , orders;
    /**
     * Read from the "id" and "bid" keys of the private MyPref preferences. An absent key gives an
     * empty string, which is then sent to the server unchanged.
     */
    String userID , BusID;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    ImageView updatePayment;
    ProgressDialog dialog;
    /**
     * Raw response text of the update and load calls. Each is reset to empty before its request,
     * so a failed call leaves nothing from an earlier one.
     */
    String result , loadResult;
    /**
     * Set to false by fetchData when b_homeservice is not "1", at the same time as the travel fee
     * field is disabled.
     */
    boolean isHome = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_payment_setting, container, false);

        // One dialog serves both tasks: each task shows it before its request and dismisses it
        // when done.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id","");
        BusID = pref.getString("bid","");

        percentage = (EditText) v.findViewById(R.id.percentage);
        minmum = (EditText) v.findViewById(R.id.minmum);
        travel = (EditText) v.findViewById(R.id.travel);
        orders = (EditText) v.findViewById(R.id.orders);
        updatePayment = (ImageView) v.findViewById(R.id.updatePayment);

        updatePayment.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    // Only a parsed value above 100 blocks the update. "150" shows the toast and
                    // sends nothing, while "100" or "-5" goes through. An empty or non-numeric
                    // entry makes parseDouble throw, and the catch below then sends the request
                    // anyway; onProcess turns an empty field into 0.
                    if (Double.parseDouble(percentage.getText().toString()) > 100) {
                        if (Splash.isEnglish)
                            Toast.makeText(getContext(), "Percentage can't be more than 100", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getContext(), "النسبة المؤية لا يمكن ان تزيد عن 100", Toast.LENGTH_SHORT).show();
                    } else {
                        AsyncCallWS task = new AsyncCallWS();
                        task.execute();
                    }
                }
                catch (Exception e)
                {
                    AsyncCallWS task = new AsyncCallWS();
                    task.execute();
                }
            }
        });

        // Loading starts as soon as the view is created, so a recreated fragment, such as the one
        // fetchData2 creates after a save, shows the stored values again.
        AsyncCallWS2 task2 =new AsyncCallWS2();
        task2.execute();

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

    public void onProcess2()
    {
        // The server gets a one-element JSON array as a string in json_params. loadResult stays
        // empty if the call fails or returns no response.
        loadResult = "";
        final String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_GetPaymentSettings";
        final String METHOD_NAME = "Business_GetPaymentSettings";
        final String NAMESPACE = main.NAMESPACE;
        final String URL = main.URL;

        try {
            final SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            final JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            object.put("user_id", userID);
            array.put(object);

            Request.addProperty("json_params", array.toString());
            final SoapSerializationEnvelope soapEnvelope = new
                    SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            final HttpTransportSE transport = new HttpTransportSE(URL);
            // This is a blocking network call. It must run on the AsyncTask worker thread, because
            // Android rejects network access on the main thread.
            transport.call(SOAP_ACTION, soapEnvelope);

            if (soapEnvelope.getResponse() != null) {

                loadResult = soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {

            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs on the main thread after onProcess2. An empty loadResult from a failed call fails to parse
     * and shows the connection error, and the fields stay blank.
     */
    public void fetchData()
    {

        try {
            Log.d("reqresult",loadResult);
        }catch (Exception e){}


        // an empty array means no settings have been saved yet
        if (!loadResult.contains("[]"))
        {
            try {
                final JSONArray mainObject = new JSONArray(loadResult);
                // Only the first object of the reply is read. getString throws for a missing key,
                // so if the reply lacks one of these keys the code jumps to the catch, and fields
                // after that key stay unset.
                JSONObject jb = mainObject.getJSONObject(0);

                percentage.setText(jb.getString("ps_deposit_percentage"));
                minmum.setText(jb.getString("ps_min_deposit"));
                // For a business without home service (any value other than "1"), the travel fee
                // stays blank and locked. onProcess then sends 0 for it, because the field is
                // empty.
                if (jb.getString("b_homeservice").equals("1"))
                    travel.setText(jb.getString("ps_travel_fee"));
                else
                {
                    travel.setEnabled(false);
                    isHome = false;
                }

                orders.setText(jb.getString("ps_min_orders"));

            } catch (JSONException e) {
                if(Splash.isEnglish)
                    Toast.makeText(getContext(),"Connection error , please try again", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(),"تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                Log.d("reqresult", e.toString());
            }
        }

    }

    public void onProcess()
    {
        result = "";
        final String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_Insert_Update_payment_setting";
        final String METHOD_NAME = "Business_Insert_Update_payment_setting";
        final String NAMESPACE = main.NAMESPACE;
        final String URL = main.URL;

        try {
            final SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            final JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            // Each field is sent as the typed string, or as the number 0 when blank. For example,
            // a percentage of "12.5" is sent as "12.5", and an empty minimum deposit is sent as 0.
            // The text is not checked for being numeric here.
            if (!percentage.getText().toString().equals(""))
                object.put("ps_deposit_percentage", percentage.getText().toString());
            else
                object.put("ps_deposit_percentage",0);

            if (!minmum.getText().toString().equals(""))

                object.put("ps_min_deposit", minmum.getText().toString());
            else
                object.put("ps_min_deposit",0);

            if (!travel.getText().toString().equals(""))

                object.put("ps_travel_fee", travel.getText().toString());
            else
                object.put("ps_travel_fee",0);

            if (!orders.getText().toString().equals(""))

                object.put("ps_min_orders", orders.getText().toString());
            else
                object.put("ps_min_orders",0);

            object.put("user_id", userID);
            array.put(object);

            Request.addProperty("json_params", array.toString());
            final SoapSerializationEnvelope soapEnvelope = new
                    SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            final HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            if (soapEnvelope.getResponse() != null) {

                result = soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {

            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Success is judged by error_msg containing "true", not equalling it. Any failure, including the
     * empty result of a failed call, ends in the catch and shows the connection error.
     */
    public void fetchData2()
    {

        try {
            Log.d("reqresult",result);
        }catch (Exception e){}

        try {
            final JSONArray mainObject = new JSONArray(result);

            JSONObject jb = mainObject.getJSONObject(0);
            String msg = jb.getString("error_msg");

            if (msg.contains("true")) {

                if(Splash.isEnglish)
                    Toast.makeText(getContext(),"Changed Successfully" , Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(),"تم التحديث بنجاح" , Toast.LENGTH_SHORT).show();

                // On success the fragment replaces itself in flContent with a fresh instance,
                // whose onCreateView reloads the saved settings from the server.
                Fragment fragment = null;
                Class fragmentClass = PaymentSettingFrag.class;
                try {
                    // newInstance relies on the public no-argument constructor this class
                    // inherits.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
            else
            {
                // Any other error_msg is shown with underscores turned into spaces, so
                // "invalid_percentage" becomes "invalid percentage". This text is shown as sent,
                // whichever language is selected.
                msg = msg.replace('_',' ');
                Toast.makeText(getContext(),msg , Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            if(Splash.isEnglish)
                Toast.makeText(getContext(),"Connection error , please try again", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(),"تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Saves the settings in three steps. onPreExecute shows the dialog on the main thread,
     * doInBackground runs onProcess on a worker thread, and onPostExecute returns to the main
     * thread to close the dialog and handle the reply in fetchData2.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                onProcess();
            }
            catch (Exception e)
            {
                Log.d("reqresult", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);
            // fetchData2 touches the views and getActivity, so the call is wrapped. An exception
            // here, for example after the fragment has been detached, is only logged.
            try {
                fetchData2();
            }catch (Exception e)
            {
                Log.d("reqresult", e.toString());
            }
        }
    }

    /**
     * Loads the settings in the same three steps as AsyncCallWS, using onProcess2 and fetchData.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // There is no catch here, unlike AsyncCallWS, because onProcess2 already catches its
            // own exceptions.
            onProcess2();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);
            try {
                fetchData();
            }catch (Exception e)
            {
                Log.d("reqresult", e.toString());
            }
        }
    }
}
