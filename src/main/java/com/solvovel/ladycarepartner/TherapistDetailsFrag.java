/*
 * Builds the form for adding a therapist to the current business. onCreateView at once starts
 * AsyncCallWS2, which fetches the business's services with Business_GetService; FillList then
 * turns them into Service rows shown by TherapistServiceAdapter, with check-all and uncheck-all
 * buttons. When the update button passes validation, AsyncCallWS collects the checked rows into
 * serviceJsonInsert and sends them, with name, phone and password, to Business_InsertTherapist.
 * fetchData then returns to TherapistListFrag on success or shows the server's message. The
 * services list, the adapter's static checked array and the two result strings are shared fields,
 * and each parse step runs from onPostExecute after its own request.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TherapistDetailsFrag extends Fragment {

    EditText name, phone, password;
    /**
     * Filled only by FillList. Index i here lines up with TherapistServiceAdapter.checked[i],
     * which servicesJSON relies on.
     */
    ArrayList<Service> services;
    ListView serviceList;
    TherapistServiceAdapter adapter;
    ImageView updateTherapist;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    TextView check, uncheck;
    /**
     * A JSON array string of the checked service ids built by servicesJSON. "[]" means nothing was
     * checked.
     */
    String serviceJsonInsert;
    String BusID;
    /**
     * result holds the insert response and serviceResult the service-list response, each read back
     * on the main thread.
     */
    String result, serviceResult;
    String userID;
    ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_therapist_details, container, false);
        serviceList = (ListView) v.findViewById(R.id.servicesList);
        services = new ArrayList<>();
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");
        name = (EditText) v.findViewById(R.id.theraName);
        phone = (EditText) v.findViewById(R.id.theraPhone);
        password = (EditText) v.findViewById(R.id.theraPW);
        check = (TextView) v.findViewById(R.id.checkall);
        uncheck = (TextView) v.findViewById(R.id.uncheckall);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // adapter is assigned in FillList, so check all and uncheck all act on the list
               // loaded by AsyncCallWS2. Until that list has loaded there is nothing to check.
               if (adapter != null)
                   adapter.checkAll();
            }
        });
        uncheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null)
                    adapter.unCheckAll();
            }
        });
        // MainMenu.toggle is static. The drawer indicator is turned off here so the back arrow
        // shows, and it is turned back on before each navigation to TherapistListFrag.
        MainMenu.toggle.setDrawerIndicatorEnabled(false);
        Drawable upArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back, getActivity().getTheme());
        MainMenu.toggle.setHomeAsUpIndicator(upArrow);
        MainMenu.toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenu.toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = TherapistListFrag.class;
                try {
                    // Created by reflection, so TherapistListFrag needs a public no-argument
                    // constructor.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
        });
        updateTherapist = (ImageView) v.findViewById(R.id.updateTherapist);
        updateTherapist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Name, phone and password are checked in that order, and the first empty one
                // shows a toast. Whether a service is selected is checked later, inside
                // AsyncCallWS.
                if (name.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.Please_enter_name, Toast.LENGTH_SHORT).show();
                else if (phone.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.Please_enter_phone, Toast.LENGTH_SHORT).show();
                else if (password.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.Please_enter_password, Toast.LENGTH_SHORT).show();

                    else
                {
                    AsyncCallWS task = new AsyncCallWS();
                    task.execute();
                }
            }
        });
        // The dialog must exist before AsyncCallWS2 starts below, because its onPreExecute calls
        // dialog.show().
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        LinearLayout passwordArea = (LinearLayout) v.findViewById(R.id.passwordArea);

            // The services are reloaded each time the view is created. The services list was
            // replaced at the top of this method, so rows are not appended twice.
            AsyncCallWS2 task2 = new AsyncCallWS2();
            task2.execute();
        return v;
    }

    public void onProcess() {
        result = "";
        String SOAP_ACTION = main.NAMESPACE + "#Business_InsertTherapist";
        String METHOD_NAME = "Business_InsertTherapist";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            // Services_json is a string nested inside the JSON object, so the checked ids travel
            // as an encoded string, for example "[{\"business_service_id\":\"3\"}]", and not as a
            // nested array.
            object.put("Services_json", serviceJsonInsert);
            object.put("u_firstname", name.getText().toString());
            object.put("u_mobilenumber", phone.getText().toString());
            object.put("u_password", password.getText().toString());
            // Business and user ids are read again from the same preference keys that filled BusID
            // and userID.
            object.put("business_id", pref.getString("bid", ""));
            object.put("user_id", pref.getString("id", ""));
            array.put(object);
            Request.addProperty("json_params", array.toString());
            Log.d("reqresult json insert ", serviceJsonInsert);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null) {
                // When there is no response, result keeps the empty string set above, and
                // fetchData's parse then fails into the connection-error toast.
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Walks services by index and keeps the rows whose static checked flag is set. For example,
     * rows A, B, C with flags false, true, true give
     * [{"business_service_id":idB},{"business_service_id":idC}], and no flags give "[]".
     * Exceptions are swallowed.
     */
    void servicesJSON() {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < services.size(); i++) {
                if (TherapistServiceAdapter.checked[i]) {
                    JSONObject object = new JSONObject();
                    object.put("business_service_id", services.get(i).id);
                    array.put(object);
                }
            }
            serviceJsonInsert = array.toString();
        } catch (Exception e) {

        }
    }

    public void fetchData() {
        try {
            Log.d("reqresult", result);
            JSONArray mainObject = new JSONArray(result);
            JSONObject object = mainObject.getJSONObject(0);
            String e = object.getString("error_msg");
            // As in the password screen, success is the literal "true" in error_msg.
            if (e.equals("true")) {
                MainMenu.toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = TherapistListFrag.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            } else {
                // Splash.isEnglish is static. In non-English mode a message containing "number" is
                // replaced with a fixed Arabic text, and any other message is shown unchanged. In
                // English mode underscores are replaced by spaces.
                if(!Splash.isEnglish){
                    if (e.contains("number"))
                    e = "رقم الهاتف مسجل سابقاً";}
                else
                    e = e.replace('_' , ' ');
                Toast.makeText(getContext(), e, Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            // Reached for an empty or non-JSON result and for any other exception in this method.
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    public void onProcess2() {
        String SOAP_ACTION = main.NAMESPACE + "#Business_GetService";
        String METHOD_NAME = "Business_GetService";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id", BusID);
            object.put("user_id", userID);
            array.put(object);
            Request.addProperty("json_params", array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            // If the call throws, serviceResult stays null, and FillList's catch shows the
            // connection error.
            serviceResult = (String) soapEnvelope.getResponse();
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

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
            // FillList runs on the main thread because it touches the ListView. The dialog is
            // dismissed first so it closes even if parsing fails.
            FillList();
            super.onPostExecute(result);
        }
    }


    /**
     * Parses serviceResult into Service rows. Every element needs business_service_id and
     * service_name. The state and table-id keys are read only when the raw text contains
     * "business_therapist_service_state" anywhere; the test is on the whole string, not per
     * element. A state of "1" marks the row checked, "0" leaves it unchecked, and without the
     * state key tableID stays "". Any exception stops the loop and shows the connection-error
     * toast with no adapter set.
     */
    private void FillList() {
        try {
            Log.d("reqresult", serviceResult);
            JSONArray mainObject = new JSONArray(serviceResult);
            int n = mainObject.length();
            for (int i = 0; i < n; i++) {
                Log.d("reqresult", i + "");
                JSONObject jb = mainObject.getJSONObject(i);
                String service_id = jb.getString("business_service_id");
                String service_name = jb.getString("service_name");
                boolean service_check = false;
                String tableID = "";
                if (serviceResult.contains("business_therapist_service_state"))
                {
                    if (!jb.getString("business_therapist_service_state").equals("0"))
                        service_check = true;
                    tableID = jb.getString("business_therapist_service_id");
                }
                // service_check is passed twice, so both boolean fields of the Service start with
                // the server's state.
                services.add(new Service(service_id, tableID, service_name, service_check, service_check));
            }
            adapter = new TherapistServiceAdapter(getContext(), services);
            serviceList.setAdapter(adapter);
            setListViewHeightBasedOnChildren(serviceList);

        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }

    }

    /**
     * Measures every row at the list's width with no height limit, adds the row heights and the
     * dividers, and sets the sum as the ListView's fixed height. For example, three 100px rows
     * with 2px dividers give 300 + 2 × 2 = 304.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convertView, so the adapter can reuse
            // one view; each row is measured before it is reused for the next.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n − 1 dividers between them, hence count minus one.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            dialog.show();
            // servicesJSON runs here on the main thread, so the checked flags are read before the
            // background request starts.
            servicesJSON();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With nothing checked, no request is sent, and onPostExecute shows the
            // select-a-service toast instead.
            if (!serviceJsonInsert.equals("[]"))
                onProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            super.onPostExecute(result);
            if (serviceJsonInsert.equals("[]")) {
                Toast.makeText(getContext(), R.string.Select_at_least_one_service, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // fetchData catches its own exceptions, so this outer catch only logs anything
                    // that escapes.
                    fetchData();
                } catch (Exception e) {
                    Log.d("reqresult", e.toString());
                }
            }
        }
    }
}
