/*
 * A form for adding a new service to a business or editing an existing one, using spinners for
 * category, service and duration that are filled from SOAP calls, plus text fields for price and
 * notes. onCreateView picks insert or update mode from ServiceListFrag.openIndex, fills in the
 * fields when updating, and starts AsyncCallWS2 to load categories and durations. Choosing a
 * category starts AsyncCallWS3, which loads the services for that category. The save icon
 * validates the form and starts AsyncCallWS to send the request. Each network method runs in
 * doInBackground and stores the raw response in a String field, which the matching fill or fetch
 * method parses on the UI thread in onPostExecute. The arrays catID, durID and serviceID match the
 * spinner positions one to one, with position 0 a prompt whose id is "-1".
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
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
 * Fragment state is shared between the UI thread and the AsyncTask background threads through the
 * response strings and id arrays below, so each fill method must run only after the fetch that
 * writes its string.
 */
public class ServiceDetailsFrag extends Fragment {
    /**
     * Holds the service's on/off state. Its value is sent as bs_state only in update mode, and its
     * row is hidden when inserting.
     */
    Switch serviceActive ;
    LinearLayout switchLayout;

    Spinner categoryS;
    Spinner durationS;
    Spinner serviceS;
    EditText price;
    EditText description;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    String userID;
    String BusID;

    /**
     * These hold the raw JSON responses. Each fetch resets its own string to "" first, so a failed
     * call makes the later parse throw JSONException and show the connection-error toast.
     */
    String categories;
    String duration;
    String service;
    /**
     * These arrays run parallel to the spinner entries: catID[i] is the id of the category at
     * spinner position i. Each is rebuilt by its fill method and read by position in getServName
     * and onProcess.
     */
    String[] catID;
    String[] durID;
    String[] serviceID;

    /**
     * Holds the insert/update response, written by onProcess in the background and parsed by
     * fetchData.
     */
    String result;
    ImageView updateService;
    /**
     * One progress dialog is shared by all three tasks. Each task shows it in onPreExecute and
     * dismisses it in onPostExecute.
     */
    ProgressDialog dialog;

    /**
     * True when no list entry is open (openIndex is -1). It selects the SOAP method and whether
     * business_id or business_service_id is sent.
     */
    boolean isINSERT;
    TextView anotherService;
    EditText name;

    /**
     * Builds the view, reads the user and business ids, wires the back arrow and the save icon,
     * and prepares the dialog before starting the first load, because that task's onPreExecute
     * shows the dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v=inflater.inflate(R.layout.fragment_service_details, container, false);

        switchLayout=(LinearLayout) v.findViewById(R.id.switchLayout);
        serviceActive = (Switch) v.findViewById(R.id.serviceActive);


        // "id" is the user and "bid" the business. Both default to an
        // empty string when missing.
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        categoryS = (Spinner) v.findViewById(R.id.category);
        durationS = (Spinner) v.findViewById(R.id.duration);
        serviceS = (Spinner) v.findViewById(R.id.servName);

        price= (EditText) v.findViewById(R.id.servicePrice);
        description= (EditText) v.findViewById(R.id.serviceDesc);

        // Replaces the drawer icon with a back arrow. The click handler restores the drawer icon
        // and swaps in a new ServiceListFrag.
        MainMenu.toggle.setDrawerIndicatorEnabled(false);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_back,getActivity().getTheme());
        MainMenu.toggle.setHomeAsUpIndicator(drawable);
        MainMenu.toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenu.toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;


                Class fragmentClass =  ServiceListFrag.class;

                try {
                    // The list fragment is created by reflection, and any exception here is only
                    // printed.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // The list fragment replaces this one in the flContent container.
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
        });

        updateService= (ImageView) v.findViewById(R.id.updateService);
        updateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order (category, service, price, duration), and the first one
                // that fails shows a toast and stops. Position 0 is the prompt entry, so 0 means
                // nothing was chosen. Price is only checked for being empty, so any non-empty text
                // passes. AsyncCallWS starts only when all four checks pass.
                if (Splash.isEnglish) {

                     if (categoryS.getSelectedItemPosition() == 0) {
                        Toast.makeText(getContext(), "Please choose category", Toast.LENGTH_SHORT).show();
                    }
                    else if (serviceS.getSelectedItemPosition() == 0) {
                        Toast.makeText(getContext(), "Please choose service", Toast.LENGTH_SHORT).show();
                    }
                     else if (price.getText().toString().equals("")) {

                         Toast.makeText(getContext(), "Please enter price", Toast.LENGTH_SHORT).show();

                     }
                     else if (durationS.getSelectedItemPosition() == 0) {
                         Toast.makeText(getContext(), "Please choose duration", Toast.LENGTH_SHORT).show();

                     }

                    else {
                        AsyncCallWS task = new AsyncCallWS();
                        task.execute();
                    }
                } else {
                    // These are the same four checks in the same order, with messages in Arabic.
                    if (categoryS.getSelectedItemPosition() == 0) {
                        Toast.makeText(getContext(), "برجاء اختيار القسم", Toast.LENGTH_SHORT).show();
                    }
                    else if (serviceS.getSelectedItemPosition() == 0) {
                        Toast.makeText(getContext(), "برجاء اختيار الخدمة", Toast.LENGTH_SHORT).show();
                    }
                    else if (price.getText().toString().equals("")) {

                        Toast.makeText(getContext(), "برجاء ادخال السعر", Toast.LENGTH_SHORT).show();

                    }
                    else if (durationS.getSelectedItemPosition() == 0) {
                        Toast.makeText(getContext(), "برجاء اختيار الوقت", Toast.LENGTH_SHORT).show();

                    }

                    else {
                        AsyncCallWS task = new AsyncCallWS();
                        task.execute();
                    }
                }


            }
        });


        // The dialog cannot be cancelled by a touch or the back key, so it stays up until the task
        // that showed it dismisses it in onPostExecute.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // An openIndex other than -1 means editing entry openIndex of ServiceListFrag.services.
        // The switch is set on only when the state is exactly "1", so any other value, such as
        // "0", leaves it off. The spinners are selected later, once their lists have loaded.
        if (ServiceListFrag.openIndex != -1){
            isINSERT = false;
            serviceActive.setChecked(false);
            if (ServiceListFrag.services.get(ServiceListFrag.openIndex).state.equals("1")) {
                serviceActive.setChecked(true);
            }

            price.setText(ServiceListFrag.services.get(ServiceListFrag.openIndex).price);
            description.setText(ServiceListFrag.services.get(ServiceListFrag.openIndex).notes);
        } else {
            // Insert mode hides the switch because onProcess sends bs_state only when updating.
            isINSERT = true;
            switchLayout.setVisibility(View.GONE);
        }

        // Starts loading categories and durations. Filling the category spinner then wires the
        // listener that loads services.
        AsyncCallWS2 task2 = new AsyncCallWS2();
        task2.execute();

        return v;
    }


    /**
     * Scans the whole array and returns the position of the last element equal to myString, or 0
     * (the prompt) if none matches or myString is null. Example: with {"-1","4","7"}, "7" returns
     * 2 and "9" returns 0.
     */
    private int getIndex(String[] spinner, String myString){

        int index = 0;

        for (int i=0;i<spinner.length;i++){
            if (spinner[i].equals(myString)){
                index = i;
            }
        }
        return index;
    }


// Categories Services Durations :

    public void getServName() {
        // This runs on the AsyncCallWS3 background thread. It sends the id at the selected
        // category position together with the user id. Example: position 2 with catID
        // {"-1","4","7"} sends servicecategory_id "7", and position 0 sends "-1".
        service = "";

        String SOAP_ACTION = main.NAMESPACE + "#Service_Get_AccordingCategory";
        String METHOD_NAME = "Service_Get_AccordingCategory";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {


            Log.d("reqresult - getService", pref.getString("id", "") + "  " + catID[categoryS.getSelectedItemPosition()]);

            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();

            object.put("servicecategory_id", catID[categoryS.getSelectedItemPosition()]);
            object.put("user_id", pref.getString("id", ""));
            array.put(object);

            // The whole payload goes as one string property, json_params, holding a one-element
            // JSON array, such as [{"servicecategory_id":"7","user_id":"12"}].
            Request.addProperty("json_params", array.toString());
            // Builds a SOAP 1.1 envelope. getResponse then returns the body's result value, whose
            // toString is the JSON text.
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);


            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            // service is only overwritten on a non-null response. Otherwise it stays "", and
            // fillServSpinner shows the connection error.
            if (soapEnvelope.getResponse() != null) {
                service = soapEnvelope.getResponse().toString();

            }

        } catch (Exception e) {

            Log.d("reqresult", e.toString());
        }


    }

    /**
     * Parses service as a JSON array of objects with service_id and service_name, and builds an
     * (n+1)-entry list with the prompt at 0. An empty string throws JSONException, which shows the
     * connection-error toast. "[]" leaves only the prompt. A missing key also throws
     * JSONException, and no adapter is set.
     */
    private void fillServSpinner() {

        Log.d("reqresult - service", service);

        try {
            JSONArray mainObject = new JSONArray(service);
            int n = mainObject.length();


            // The arrays are one longer than the response, so spinner position i holds JSON
            // element i-1. For example, three services give positions 0 to 3.
            String[] spinnerArray = new String[n + 1];
            serviceID = new String[n + 1];

            spinnerArray[0] = "Choose Service";
            serviceID[0] = "-1";

            for (int i = 1; i < n + 1; i++) {

                JSONObject jb = mainObject.getJSONObject(i - 1);

                String cid = jb.getString("service_id");
                String cname = jb.getString("service_name");

                serviceID[i] = cid;
                spinnerArray[i] = cname;

            }

            // The closed spinner shows gray text while the prompt is selected and black text
            // otherwise. Dropdown rows are always black. The asset font is loaded again on every
            // getView and getDropDownView call.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.countryspinner, spinnerArray) {
                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);

                    // The color follows the spinner's current selection, not the row position
                    // being drawn.
                    if (serviceS.getSelectedItemPosition() == 0) {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.spinnerGRAY));
                    } else {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                    }
                    return v;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));

                    return v;
                }
            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            serviceS.setAdapter(adapter);


            // Selects the service id of the entry being edited. If the new list doesn't contain
            // that id, getIndex returns 0 and the prompt is shown.
            serviceS.setSelection(getIndex(serviceID,ServiceListFrag.services.get(ServiceListFrag.openIndex).sID));



        } catch (JSONException e) {
            if (Splash.isEnglish) {
                Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult", e.toString());
        }

    }

    /**
     * Makes two sequential SOAP calls with no parameters, storing categories and then durations.
     * Each call is independent, so either string may be left "" while the other is filled.
     */
    public void getCatDur() {
        categories = "";
        duration = "";

        String SOAP_ACTION = main.NAMESPACE + "#ServiceCategories_Get";
        String METHOD_NAME = "ServiceCategories_Get";
        String SOAP_ACTION2 = main.NAMESPACE + "#Durations_Get";
        String METHOD_NAME2 = "Durations_Get";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null) {
                categories = soapEnvelope.getResponse().toString();

            }
        } catch (Exception e) {

            Log.d("reqresult", e.toString());
        }

        // This is a separate try, so a failed category call still lets durations load. On failure
        // the field stays "", which its fill method reports as the connection error.
        try {
            SoapObject Request2 = new SoapObject(NAMESPACE, METHOD_NAME2);
            SoapSerializationEnvelope soapEnvelope2 = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope2.setOutputSoapObject(Request2);
            HttpTransportSE transport2 = new HttpTransportSE(URL);
            transport2.call(SOAP_ACTION2, soapEnvelope2);
            if (soapEnvelope2.getResponse() != null) {
                duration = soapEnvelope2.getResponse().toString();

            }
        } catch (Exception e) {

            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Parses categories using the keys sc_id and sc_name, in the same layout as the service list.
     * The selection listener is attached only after the adapter is set, so a failed parse leaves
     * the category spinner without it.
     */
    private void fillCateSpinner() {

        Log.d("reqresult", categories);

        try {
            JSONArray mainObject = new JSONArray(categories);
            int n = mainObject.length();

            String[] spinnerArray = new String[n + 1];
            catID = new String[n + 1];
            spinnerArray[0] = "Choose Service Category";
            catID[0] = "-1";

            for (int i = 1; i < n + 1; i++) {

                JSONObject jb = mainObject.getJSONObject(i - 1);

                String cid = jb.getString("sc_id");
                String cname = jb.getString("sc_name");

                catID[i] = cid;
                spinnerArray[i] = cname;

            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.countryspinner, spinnerArray) {
                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);

                    if (categoryS.getSelectedItemPosition() == 0) {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.spinnerGRAY));
                    } else {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                    }
                    return v;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));

                    return v;
                }
            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            categoryS.setAdapter(adapter);


            // Every selection the spinner reports, including the prompt and programmatic
            // setSelection calls, starts a new service load for the chosen category. With the
            // prompt selected, id "-1" is sent.
            categoryS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    AsyncCallWS3 task = new AsyncCallWS3();
                    task.execute();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } catch (JSONException e) {
            if (Splash.isEnglish) {
                Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult", e.toString());
        }

    }

    /**
     * Parses duration using the keys d_id and d_name. The dropdown rows set the font but no
     * explicit text color.
     */
    private void fillDurSpinner() {


        Log.d("reqresult", duration);

        try {
            JSONArray mainObject = new JSONArray(duration);
            int n = mainObject.length();


            String[] spinnerArray = new String[n + 1];
            durID = new String[n + 1];
            spinnerArray[0] = "Choose Service Duration";
            durID[0] = "-1";

            for (int i = 1; i < n + 1; i++) {

                JSONObject jb = mainObject.getJSONObject(i - 1);

                String cid = jb.getString("d_id");
                String cname = jb.getString("d_name");

                durID[i] = cid;
                spinnerArray[i] = cname;

            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.countryspinner, spinnerArray) {
                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);

                    if (durationS.getSelectedItemPosition() == 0) {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.spinnerGRAY));
                    } else {
                        ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                    }
                    return v;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);

                    return v;
                }
            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            durationS.setAdapter(adapter);


        } catch (JSONException e) {
            if (Splash.isEnglish) {
                Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult", e.toString());
        }
    }


    //  Insert or Update Service :
    public void onProcess(){
        // This runs on the AsyncCallWS background thread. Both modes send the service id, the
        // price text, the duration id, the notes and user_id. Insert adds business_id. Update adds
        // business_service_id from the open list entry and bs_state.
        result = "";
        String SOAP_ACTION;
        String METHOD_NAME;

        // The SOAP action is always the namespace plus "#" plus the method name, chosen by mode.
        if (isINSERT){
            SOAP_ACTION = main.NAMESPACE+"#Business_InsertService";
            METHOD_NAME = "Business_InsertService";
        }else {
            SOAP_ACTION = main.NAMESPACE+"#Business_UpdateService";
            METHOD_NAME = "Business_UpdateService";
        }

        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;


        try {

            JSONArray array = new JSONArray();
            JSONObject object  = new JSONObject();

            SoapObject Request = new SoapObject(NAMESPACE,METHOD_NAME);

            if (isINSERT){
                object.put("business_id",pref.getString("bid", ""));

            } else {
                // Update mode identifies the row by the open list entry's id, not by the service
                // spinner.
                object.put("business_service_id",ServiceListFrag.services.get(ServiceListFrag.openIndex).id);

                // bs_state is sent as the number 1 or 0, while the other values are strings.
                if (serviceActive.isChecked()){
                    object.put("bs_state",1);
                } else {
                    object.put("bs_state",0);
                }

            }

            // The ids are read at the selected positions. The save handler already rejects
            // position 0, so "-1" is not sent for service or duration.
            object.put("bs_service_id",serviceID[serviceS.getSelectedItemPosition()]);
            // The price goes as typed text. The only check before this is that it is not empty.
            object.put("bs_price",price.getText().toString());
            object.put("bs_duration_id",durID[durationS.getSelectedItemPosition()]);
            object.put("bs_notes",description.getText().toString());


            object.put("user_id",pref.getString("id", ""));


            array.put(object);

            Request.addProperty("json_params",array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);


            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION,soapEnvelope);

            if (soapEnvelope.getResponse() != null){
                result = soapEnvelope.getResponse().toString();

            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public void fetchData() {

        // This only logs. A failed call leaves result "", which the parse below reports as the
        // connection error.
        try {

            Log.d("reqresult", result);
        } catch (Exception E) {

        }
        try {
            // The response is expected to be a JSON array whose first object carries error_msg.
            // Example: [{"error_msg":"true"}] means success.
            JSONArray mainObject = new JSONArray(result);

            int n = mainObject.length();

            // An empty array makes getJSONObject(0) throw JSONException, which shows the
            // connection-error toast.
            JSONObject jb = mainObject.getJSONObject(0);

            String msg = jb.getString("error_msg");

            // Any error_msg other than the exact string "true" is treated as an error and shown as
            // a toast.
            if (!msg.equals("true")) {
                
                // In Arabic mode, any message containing "service" is replaced with one fixed
                // Arabic message, and other messages are shown unchanged.
                if (!Splash.isEnglish){
                    if (msg.contains("service")) {
                        msg = "الخدمة موجودة بالفعل فى هذا الصالون";
                    }
                } else {
                    // In English, underscores become spaces, so a message like a_b_c shows as "a b
                    // c".
                    msg = msg.replace('_', ' ');
                }

                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            } else {

                // On success, this returns to the service list, the same way the back arrow does.
                MainMenu.toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;

                Class fragmentClass = ServiceListFrag.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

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


    /**
     * Sends the insert or update request. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground does not, so the network call stays off the UI thread.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        /**
         * The dialog is shown before the request starts and stays until onPostExecute.
         */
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
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before parsing, so the toast or navigation comes after it
            // closes.
            dialog.dismiss();
            super.onPostExecute(aVoid);

            try {
                // JSONException is handled inside fetchData. Any other exception from parsing or
                // navigation is only logged here.
                fetchData();
            } catch (Exception E) {
                Log.d("reqresult", E.toString());

            }
        }

    }


    /**
     * Loads categories and durations, fills both spinners, and then selects the open entry's
     * category and duration.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            getCatDur();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);

            // One catch covers every step, so an exception in any step is logged and the steps
            // after it are skipped.
            try {
                fillCateSpinner();
                fillDurSpinner();
                // This must follow the fill calls, which create catID and durID. A category
                // selection made here goes through the listener set in fillCateSpinner and reloads
                // the services.
                categoryS.setSelection(getIndex(catID,ServiceListFrag.services.get(ServiceListFrag.openIndex).cat_id));
                durationS.setSelection(getIndex(durID,ServiceListFrag.services.get(ServiceListFrag.openIndex).dur_id));
            } catch (Exception E) {
                Log.d("reqresult", E.toString());

            }
        }

    }

    /**
     * Loads the services for the currently selected category and fills the service spinner. It is
     * started from the category listener each time the selection changes.
     */
    private class AsyncCallWS3 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            getServName();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);

            try {
                // fillServSpinner catches only JSONException. Other exceptions, such as one from
                // the lookup of the open list entry, are logged here.
                fillServSpinner();

            } catch (Exception E) {
                Log.d("reqresult", E.toString());

            }
        }

    }


}
