/*
 * Edits one therapist chosen in TherapistListFrag, read through its static therapists list and
 * openIndex both when the screen opens and when the save is built. On creation AsyncCallWS2 runs
 * onProcess2 off the UI thread to fetch the business's services for that therapist. FillList then
 * turns the reply into Service rows for the adapter and stretches the list to full height. Saving
 * checks name and phone, then AsyncCallWS runs prepareJsonUpdate and sends onProcess's SOAP
 * request only when a checked service exists. fetchData either returns to the therapist list or
 * shows the server's message.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UpdateTherapist extends Fragment {

    /**
     * Prefilled from the selected therapist; both must be non-empty before a save starts.
     */
    EditText name, phone;
    ImageView updateTherapist;
    ProgressDialog dialog;
    /**
     * result holds the save reply and serviceResult the services reply; serviceJsonUpdate and
     * serviceJsonInsert are written by prepareJsonUpdate and read by onProcess, so they must be
     * built before that request.
     */
    String result, serviceResult, userID, BusID, serviceJsonUpdate, serviceJsonInsert;
    /**
     * prepareJsonUpdate sets both back to true on every save, then clears them from the rows
     * that save sends.
     */
    boolean emptyUpdate = true, emptyInsert = true;
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    ListView serviceList;
    /**
     * Filled only by FillList and handed to the adapter; prepareJsonUpdate reads each row's check
     * state from it when saving.
     */
    ArrayList<Service> services;
    TherapistServiceAdapterUpdate adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_update_therapist, container, false);
        serviceList = v.findViewById(R.id.servicesList);
        services = new ArrayList<>();
        // id and bid from the preferences become user_id and business_id in the requests; a
        // missing key yields an empty string, which is sent as is.
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        name = v.findViewById(R.id.theraName);
        phone = v.findViewById(R.id.theraPhone);

        // Swaps the drawer icon for a back arrow. Its click and a successful save both restore the
        // drawer indicator before replacing flContent with a new TherapistListFrag, so the
        // indicator is not left disabled.
        MainMenu.toggle.setDrawerIndicatorEnabled(false);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back, getActivity().getTheme());
        MainMenu.toggle.setHomeAsUpIndicator(drawable);
        MainMenu.toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenu.toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass;
                fragmentClass = TherapistListFrag.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

            }
        });
        updateTherapist = v.findViewById(R.id.updateTherapist);
        updateTherapist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only empty text is rejected; whitespace passes. The request itself is skipped
                // later if no service is checked.
                if (name.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.Please_enter_name, Toast.LENGTH_SHORT).show();
                else if (phone.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.Please_enter_phone, Toast.LENGTH_SHORT).show();
                else {
                    AsyncCallWS task = new AsyncCallWS();
                    task.execute();
                }
            }
        });

        // Reads the entry at openIndex, which TherapistListFrag must have set; onProcess2 and
        // onProcess read the same entry for bt_id and id.
        name.setText(TherapistListFrag.therapists.get(TherapistListFrag.openIndex).name);
        phone.setText(TherapistListFrag.therapists.get(TherapistListFrag.openIndex).phone);

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        // The user cannot dismiss the dialog, so it stays until a task's onPostExecute calls
        // dismiss.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Loads the services as soon as the view exists; until FillList runs, services is empty
        // and a save reports that no service is selected.
        AsyncCallWS2 task = new AsyncCallWS2();
        task.execute();
        return v;
    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            // Runs on the UI thread before doInBackground, so the flags and JSON strings are
            // settled when onProcess reads them.
            prepareJsonUpdate();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Only the two flags decide whether a request goes out; prepareJsonUpdate sets when
            // they clear.
            if (!emptyInsert || !emptyUpdate)
                onProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);
            // Checks the same flags as doInBackground, so when no request was sent the user gets
            // the select-a-service toast instead of fetchData reading a result left by an earlier
            // save.
            if (emptyUpdate && emptyInsert) {
                Toast.makeText(getContext(), R.string.Select_one_service_at_least, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // result is "" if onProcess failed or got a null response. fetchData catches
                    // any parse failure itself and shows the connection error.
                    fetchData();
                } catch (Exception e) {
                    Log.d("reqresult", e.toString());
                }
            }
        }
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
            dialog.dismiss();
            FillList();
            super.onPostExecute(aVoid);
        }
    }

    public void onProcess2() {
        // The body is a one-element JSON array, serialized to text and sent as the json_params
        // property; onProcess uses the same shape.
        String SOAP_ACTION = main.NAMESPACE + "#Business_GetService_ForUpdate";
        String METHOD_NAME = "Business_GetService_ForUpdate";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray JsonMainArr = new JSONArray();
            JSONObject JsonObj = new JSONObject();
            JsonObj.put("business_id", BusID);
            JsonObj.put("user_id", userID);
            // bt_id, not id, identifies the therapist here; onProcess sends id as u_id.
            String id = TherapistListFrag.therapists.get(TherapistListFrag.openIndex).bt_id;
            JsonObj.put("bts_business_therapist_id", id);
            JsonMainArr.put(JsonObj);
            Request.addProperty("json_params", JsonMainArr.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            // A failure is only logged and leaves serviceResult unchanged, null on the first load,
            // so FillList then falls into its catch and shows the connection error.
            serviceResult = (String) soapEnvelope.getResponse();
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }
    private void FillList() {
        try {
            Log.d("reqresult", serviceResult);
            JSONArray mainobj = new JSONArray(serviceResult);
            for (int i = 0, n = mainobj.length(); i < n; i++) {
                Log.d("reqresult", i + "");
                JSONObject jb = mainobj.getJSONObject(i);

                String service_id = jb.getString("business_service_id");
                String service_name = jb.getString("service_name");
                boolean service_check = false;
                String tableID = "";
                // Tests the whole reply text, not this object, so if any row has the state key
                // every row must carry both keys, or getString throws and the whole list goes to
                // the catch. Without the key each row stays unchecked with an empty tableID.
                if (serviceResult.contains("business_therapist_service_state")) {
                    // Any state other than "0" counts as checked: "1" gives checked, "0"
                    // unchecked.
                    if (!jb.getString("business_therapist_service_state").equals("0")) {
                        service_check = true;
                    }
                    tableID = jb.getString("business_therapist_service_id");
                }


                // The same service_check value goes into both boolean arguments of Service.
                services.add(new Service(service_id, tableID, service_name, service_check, service_check));
            }

            adapter = new TherapistServiceAdapterUpdate(getContext(), services);
            serviceList.setAdapter(adapter);
            // Must follow setAdapter, since the height is computed from the adapter's rows.
            setListViewHeightBasedOnChildren(serviceList);


        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Sets the list's height to the sum of its rows so every row shows at once without scrolling
     * inside the list. Each row is measured with unspecified height and divider heights are added
     * between rows: three rows of 50 px with a 2 px divider give 150 + 2 × 2 = 154 px. With no
     * adapter it returns and leaves the height unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passes the previous row as the convert view, so the adapter may reuse one view for
            // measuring; only each measured height is kept.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // count - 1 dividers sit between count rows.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Sends the edited name and phone plus both service lists. The lists go as JSON strings nested
     * inside the object, not as arrays. A failure or a null response leaves result "".
     */
    public void onProcess() {
        // Reset first, so a failed call cannot leave an earlier reply for fetchData to act on.
        result = "";
        String SOAP_ACTION = main.NAMESPACE + "#Business_UpdateTherapist";
        String METHOD_NAME = "Business_UpdateTherapist";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray JsonMainArr = new JSONArray();
            JSONObject JsonObj = new JSONObject();
            // The open therapist's id is sent as u_id; user_id is re-read from the preferences
            // with the same key as the userID field.
            String id = TherapistListFrag.therapists.get(TherapistListFrag.openIndex).id;
            JsonObj.put("u_id", id);
            JsonObj.put("u_firstname", name.getText().toString());
            JsonObj.put("u_mobilenumber", phone.getText().toString());
            JsonObj.put("user_id", pref.getString("id", ""));
            JsonObj.put("insert_Services_json", serviceJsonInsert);
            JsonObj.put("update_Services_json", serviceJsonUpdate);
            JsonMainArr.put(JsonObj);
            Request.addProperty("json_params", JsonMainArr.toString());
            Log.d("reqresult json insert ", serviceJsonInsert);
            Log.d("reqresult json update ", serviceJsonUpdate);
            Log.d("reqresult json array ", JsonMainArr.toString());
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
            JSONArray mainobj = new JSONArray(result);
            int x = mainobj.length();
            // An empty array throws here, and the catch below shows the connection error.
            JSONObject jb = mainobj.getJSONObject(0);
            // error_msg doubles as the success flag: exactly "true" means saved, anything else is
            // a message to show.
            String loginStatus = jb.getString("error_msg");
            if (loginStatus.equals("true")) {
                // Re-enables the drawer indicator that onCreateView disabled, then returns to the
                // therapist list the same way the back arrow does.
                MainMenu.toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass;
                fragmentClass = TherapistListFrag.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            } else {
                // In Arabic mode only a message containing "number" is replaced by a fixed Arabic
                // text; others are shown unchanged. In English underscores become spaces, e.g.
                // "a_b_c" gives "a b c".
                if (!Splash.isEnglish) {
                    if (loginStatus.contains("number")) {
                        loginStatus = "رقم الهاتف مسجل سابقاً";
                    }
                } else
                    loginStatus = loginStatus.replace('_', ' ');
                Toast.makeText(getContext(), loginStatus, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Splits services into two lists for onProcess. A row whose sID is "0" is new and goes to the
     * insert list only when checked. Any other sID goes to the update list whether checked or not,
     * with bts_state 1 or 0. Example: rows (sID "0", checked) and (sID "7", unchecked) give one
     * insert entry and an update entry with bts_id 7, bts_state 0; emptyInsert clears, so the
     * request is sent.
     */
    void prepareJsonUpdate() {
        emptyUpdate = true;
        emptyInsert = true;
        try {
            JSONArray jsonUpdate = new JSONArray();
            JSONArray jsonInsert = new JSONArray();
            JSONObject object;
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).sID.equals("0")) {
                    // empty sid, check if ok add-> insert, ignore if false
                    if (services.get(i).check) {
                        object = new JSONObject();
                        object.put("business_service_id", services.get(i).id);
                        jsonInsert.put(object);
                    }
                } else {
                    // exist sid, check if ok update-state->1, if false update-state->0
                    // IMPRTANT REGARDLESS OF STATE, ALL SERVICES THAT HAVE ID=SID ARE UPDATED
                    if (services.get(i).check) {
                        // UPDATE STATE OK
                        object = new JSONObject();
                        object.put("bts_id", services.get(i).sID);
                        object.put("bts_state", 1);
                        jsonUpdate.put(object);
                        // Only a checked existing row clears emptyUpdate; unchecked rows are still
                        // sent but do not count, so a save that only unchecks services and inserts
                        // none sends nothing and shows the select-a-service toast.
                        emptyUpdate = false;
                    } else {
                        // UPDATE STATE REJECTED
                        object = new JSONObject();
                        object.put("bts_id", services.get(i).sID);
                        object.put("bts_state", 0);
                        jsonUpdate.put(object);
                    }
                }
            }
            serviceJsonInsert = jsonInsert.toString();
            serviceJsonUpdate = jsonUpdate.toString();
            // Compares the serialized text, so an insert list with no entries leaves emptyInsert
            // true.
            if (!serviceJsonInsert.equals("[]"))
                emptyInsert = false;
        } catch (Exception e) {
            // A failure mid-loop skips the assignments above, leaving the JSON strings from the
            // previous save, or null on the first.
            Log.d("reqresult", e.toString());
        }
    }

}
