/*
 * Lets a business account register a therapist. On start it fetches the business's services over
 * SOAP into a checkable list. On submit it validates name, phone and password, collects the
 * checked service ids as JSON and sends them with the form in a Business_InsertTherapist call.
 * Each network call runs in an AsyncTask: doInBackground stores the raw response in a field
 * (result or serviceResult), and onPostExecute parses that field on the main thread. The `another`
 * flag decides what follows a successful insert: clear the form and reload the list, or store the
 * login flag, open MainMenu and register the device.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BusinessThera extends AppCompatActivity {
    ListView serviceList;
    TherapistServiceAdapter adapter;
    EditText name, phone, password;
    /**
     * Read by fetchData after a successful insert; true keeps this screen open for another entry,
     * false leaves for MainMenu.
     */
    boolean another = true;
    ImageView forward;
    ProgressDialog dialog;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    ArrayList<Service> services;
    /**
     * result is shared by the insert call (onProcess/fetchData) and the device call
     * (onProcess3/fetchData3); serviceResult holds the raw service list for FillList.
     */
    String result, serviceResult;
    /**
     * userID and BusID are read once here for the service and device calls, while onProcess reads
     * "id" and "bid" from preferences again when it runs.
     */
    String userID, BusID, serviceJsonInsert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale.setDefault(Locale.ENGLISH);

        setContentView(R.layout.activity_business_thera);

        serviceList = (ListView) findViewById(R.id.servicesList);


        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading ...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        name = (EditText) findViewById(R.id.theraName);
        phone = (EditText) findViewById(R.id.theraPhone);
        password = (EditText) findViewById(R.id.theraPW);

        forward = (ImageView) findViewById(R.id.forward);
        // Stays hidden until addAnotherTH has been pressed at least once.
        forward.setVisibility(View.INVISIBLE);

        // Same "MyPref" file as above; the editor writes the login flag.
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = pref.edit();


        // Loads the service list at start; services and the adapter must exist before a submit,
        // because servicesJSON walks services.
        AsyncCallWS2 task = new AsyncCallWS2();
        task.execute();
    }

    /**
     * Shows the forward arrow, then submits with another set to true so that a successful insert
     * keeps this screen open.
     */
    public void addAnotherTH(View v) {
        forward.setVisibility(View.VISIBLE);
        exec();
        // Set after exec returns, yet still before fetchData reads it: onPostExecute runs on the
        // main thread only after this handler has finished.
        another = true;
    }

    /**
     * Submits with another set to false so that a successful insert moves on to MainMenu.
     */
    public void DoneTH(View v) {
        exec();
        another = false;
    }

    /**
     * Runs on the background thread from AsyncCallWS.doInBackground and reads the EditText values
     * there. It sends one JSON object holding the form fields and the selected-services string.
     */
    public void onProcess() {
        String SOAP_ACTION = main.NAMESPACE + "#Business_InsertTherapist";
        String METHOD_NAME = "Business_InsertTherapist";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        // A failed call leaves "", which fetchData reports as a connection error.
        result = "";

        try {
            SoapSerializationEnvelope soapEnvelope = null;
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray Main = new JSONArray();
            JSONObject one = new JSONObject();

            one.put("Services_json", serviceJsonInsert);
            one.put("u_firstname", name.getText().toString());
            one.put("u_mobilenumber", phone.getText().toString());
            one.put("u_password", password.getText().toString());
            one.put("business_id", pref.getString("bid", ""));
            one.put("user_id", pref.getString("id", ""));

            Main.put(one);
            // The service takes a single string property, json_params, which holds a one-element
            // JSON array. Services_json is itself a JSON string, so it arrives escaped inside it,
            // e.g. "Services_json":"[{\"business_service_id\":\"4\"}]".
            Request.addProperty("json_params", Main.toString());

            soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            // A null response leaves result as "".
            if (soapEnvelope.getResponse() != null) {
                // get the response
                result = soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }

    }

    /**
     * Checks the fields in order and toasts only the first failure. A name needs at least 3
     * characters, a phone at least 11 and a password at least 6. For example, a 10-digit phone
     * stops at the phone check. The insert task starts only when all three checks pass.
     */
    public void exec() {


        // Both branches run the same checks and differ only in the language of the messages.
        if (Splash.isEnglish) {
            if (name.getText().toString().length() < 3) {
                Toast.makeText(this, "please enter valid name", Toast.LENGTH_SHORT).show();
            } else if (phone.getText().toString().length() < 11) {
                Toast.makeText(this, "please enter valid phone number", Toast.LENGTH_SHORT).show();
            } else if (password.getText().toString().length() < 6) {
                Toast.makeText(this, "please enter valid password", Toast.LENGTH_SHORT).show();
            } else {
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }
        } else {
            if (name.getText().toString().length() < 3) {
                Toast.makeText(this, "برجاء ادخال اسم صحيح", Toast.LENGTH_SHORT).show();
            } else if (phone.getText().toString().length() < 11) {
                Toast.makeText(this, "برجاء ادخال رقم صحيح", Toast.LENGTH_SHORT).show();
            } else if (password.getText().toString().length() < 6) {
                Toast.makeText(this, "برجاء ادخال كلمة مرور صحيحة", Toast.LENGTH_SHORT).show();
            } else {
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }


        }
    }

    public void back(View v) {
        finish();
    }

    /**
     * Stores the login flag before opening MainMenu, the same way the DoneTH path does.
     */
    public void forward(View v) {
        // MainMenu sends a user who is not logged in back to Splash, so login is stored as DoneTH does.
        editor.putBoolean("login",true);
        editor.commit();
        startActivity(new Intent(this, MainMenu.class));
    }

    /**
     * adapter is null until FillList has succeeded.
     */
    public void checkall(View v) {
        adapter.checkAll();
    }

    public void uncheckall(View v) {
        adapter.unCheckAll();
    }


    /**
     * Parses the insert response on the main thread. Any text that is not a JSON array whose first
     * object has error_msg falls through to the connection-error toast; "" is one such case.
     */
    public void fetchData() {
        try {
            // The try keeps a logging failure from stopping the parse below.
            Log.d("reqresult", result);
        } catch (Exception ignored) {

        }
        try {
            JSONArray main = new JSONArray(result);

            // Success is signalled by error_msg equal to the string "true"; any other value is
            // treated as an error text to display.
            String msg = main.getJSONObject(0).getString("error_msg");


            if (msg.equals("true")) {
                if (another) {
                    if(Splash.isEnglish) {
                        Toast.makeText(this, "Therapist added successfully", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(this, "تم الاضافة بنجاح", Toast.LENGTH_SHORT).show();

                    }
                    name.setText("");
                    phone.setText("");
                    password.setText("");
                    result = "";
                    // Reloads the list, which rebuilds the adapter and resets the check marks to
                    // what the server reports.
                    AsyncCallWS2 task = new AsyncCallWS2();
                    task.execute();
                } else {
                    name.setText("");
                    phone.setText("");
                    password.setText("");
                    result = "";
                    // These flags start MainMenu as the only activity in a fresh task, so Back
                    // does not return here.
                    Intent i = new Intent(BusinessThera.this, MainMenu.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    editor.putBoolean("login",true);
                    editor.commit();

                    // Registers this device only on the path that ends the setup.
                    AsyncCallWS3 task = new AsyncCallWS3();
                    task.execute();
                }
            } else {
                // Underscores become spaces, so a reply like "a_b" is shown as "a b".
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


    /**
     * Fetches this business's services. The cast means a response that is not a String throws;
     * that is caught and logged, and serviceResult stays unchanged.
     */
    public void onProcess2() {
        String SOAP_ACTION = main.NAMESPACE + "#Business_GetService";
        String METHOD_NAME = "Business_GetService";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapSerializationEnvelope soapEnvelope = null;
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray Main = new JSONArray();
            JSONObject one = new JSONObject();

            one.put("business_id", BusID);
            one.put("user_id", userID);


            Main.put(one);
            Request.addProperty("json_params", Main.toString());

            soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            serviceResult = (String) soapEnvelope.getResponse();


        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }

    }


    /**
     * Runs the device registration in the background and checks its reply on the main thread; it
     * shows no progress dialog.
     */
    private class AsyncCallWS3 extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            onProcess3();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                fetchData3();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }
    }

    /**
     * Sends the push token, OS and device details, app version and install date for userID. The
     * reply overwrites result.
     */
    public void onProcess3() {
        String SOAP_ACTION = main.NAMESPACE + "#User_Device_Insert";
        String METHOD_NAME = "User_Device_Insert";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapSerializationEnvelope soapEnvelope = null;
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray Main = new JSONArray();
            JSONObject one = new JSONObject();

            one.put("user_id", userID);
            // The Firebase instance-ID token that the server stores for this device.
            one.put("ud_token_id", FirebaseInstanceId.getInstance().getToken());
            one.put("ud_os_type", "android");
            one.put("ud_os_version", Build.VERSION.SDK_INT + " V " + Build.VERSION.RELEASE);
            one.put("ud_device_type", Build.MANUFACTURER + " " + Build.MODEL);
            int versionNumber = 1;

            one.put("ud_app_version", versionNumber);
            one.put("ud_loginstate", 1);

            Date date = new Date(getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime);

            // Date.getYear counts years from 1900 and getMonth starts at 0, hence the additions.
            // Fields are not zero-padded, so month 3 and day 5 appear as "-3-5".
            one.put("ud_installed_date", (1900 + date.getYear()) + "-" + (date.getMonth() + 1) + "-" + date.getDate());


            Main.put(one);
            Request.addProperty("json_params", Main.toString());

            soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null) {
                // get the response
                result = soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }

    }

    /**
     * Checks only that the reply parses and that its first object has error_msg; the value itself
     * is ignored. A parse failure shows the connection-error toast.
     */
    public void fetchData3() {
        try {
            Log.d("reqresult", result);
        } catch (Exception ignored) {

        }
        try {
            JSONArray main = new JSONArray(result);

            main.getJSONObject(0).getString("error_msg");



        } catch (JSONException e) {
            if (Splash.isEnglish) {
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();

            }
        }
    }


    /**
     * Builds one Service per element of serviceResult and binds them to the list. Any failure,
     * such as a null or malformed serviceResult, ends in the connection-error toast and leaves the
     * list without a new adapter.
     */
    private void FillList() {


        try {
            services = new ArrayList<>();
            Log.d("reqresult", serviceResult);
            JSONArray main = new JSONArray(serviceResult);

            int length = main.length();

            for (int i = 0; i < length; i++) {
                String name;

                String id;

                boolean check = false;
                Log.d("reqresult", "" + i);


                JSONObject jb = main.getJSONObject(i);
                id = jb.getString("business_service_id");
                name = jb.getString("service_name");
                String tableID = "";
                // Tests the whole response text for the key. When the key is present, every
                // element must carry both therapist fields, or getString throws and the fill
                // stops. When it is absent, tableID stays "" and nothing is pre-checked.
                if (serviceResult.contains("business_therapist_service_state")) {
                    // Any state other than "0" counts as checked.
                    if (!jb.getString("business_therapist_service_state").equals("0")) {
                        check = true;
                    }
                    tableID = jb.getString("business_therapist_service_id");
                }

                services.add(new Service(id, tableID, name, check, check));
            }

            // servicesJSON later reads TherapistServiceAdapter.checked by the same index as
            // services, so the two must stay in the same order.
            adapter = new TherapistServiceAdapter(this, services);
            serviceList.setAdapter(adapter);
            // Sets the list height to fit all rows once the adapter has been set.
            setListViewHeightBasedOnChildren(serviceList);
        } catch (Exception e) {
            if (Splash.isEnglish) {
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();

            }
            Log.d("reqresult", e.toString());
        }
    }


    /**
     * Shows the blocking dialog while the service list loads, then fills the list on the main
     * thread.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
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
            dialog.dismiss();
            FillList();
            super.onPostExecute(result);


        }
    }

    /**
     * Sends the therapist insert with the blocking dialog shown, then handles the reply.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            dialog.show();
            // Builds the services JSON on the main thread from the current check marks, before
            // doInBackground reads serviceJsonInsert.
            servicesJSON();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // "[]" means no service is checked; the network call is skipped and onPostExecute
            // shows the select-a-service toast instead of calling fetchData.
            if (!serviceJsonInsert.equals("[]"))
                onProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();

            super.onPostExecute(result);
            if (serviceJsonInsert.equals("[]")) {
                Toast.makeText(getApplicationContext(), R.string.Select_at_least_one_service, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    fetchData();
                } catch (Exception e) {
                    Log.d("reqresult", e.toString());
                }
            }


        }
    }


    /**
     * Collects the ids of the checked services. For example, ids "4", "7", "9" with checks true,
     * false, true give [{"business_service_id":"4"},{"business_service_id":"9"}].
     */
    void servicesJSON() {



        try {
            JSONArray serviceJA = new JSONArray();
            for (int i = 0; i < services.size(); i++) {
                if (TherapistServiceAdapter.checked[i]) {
                    JSONObject service = new JSONObject();
                    service.put("business_service_id", services.get(i).id);

                    serviceJA.put(service);
                }
            }
            serviceJsonInsert = serviceJA.toString();
        } catch (Exception ignored) {

        }

    }

    /**
     * Sets the ListView height to the sum of its measured rows plus its dividers. For example,
     * three 120px rows with 2px dividers give 360 + 2*2 = 364. Without an adapter it returns and
     * changes nothing.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // Uses the list's current width with UNSPECIFIED mode, so each row is measured without a
        // size limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passes the previous row back as convertView, so the adapter may reuse one view for
            // every row it measures.
            view = listAdapter.getView(i, view, listView);
            // Only the first row gets explicit layout params; rows that reuse that view keep them.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


}
