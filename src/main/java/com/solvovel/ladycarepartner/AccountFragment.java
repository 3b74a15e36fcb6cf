/*
 * Loads, shows and saves the signed-in partner's profile over SOAP. As soon as the view is built,
 * AsyncCallWS2 fetches the country list and the profile in the background. Back on the UI thread,
 * fillSpinner builds the country spinner, fetchData fills the text fields and the spinner is moved
 * to the user's country. The update button runs AsyncCallWS: onProcess sends the edited fields
 * with the chosen country id, and fetchData2 reads the reply, stores the country and swaps the
 * screen on success. The result field is shared, holding the profile JSON after loading and the
 * update reply after saving.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AccountFragment extends Fragment {
    EditText firstname, lastname, mobile, email;
    TextView changePW;
    /**
     * result holds the raw reply of whichever SOAP call ran last and countryresult the country
     * list; c_id and lastCountryID both take the country id read from the profile.
     */
    String result, countryresult, BusID, userID, c_id, lastCountryID;
    ProgressDialog dialog;
    /**
     * Parallel arrays filled by fillSpinner: position i shows spinnerArray[i] and stands for the
     * id spinnerID[i], so the spinner's selected position indexes spinnerID directly.
     */
    String[] spinnerArray;
    String[] spinnerID;
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    Spinner spinner;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account, container, false);
        firstname = v.findViewById(R.id.firstname);
        lastname = v.findViewById(R.id.lastname);
        mobile = v.findViewById(R.id.mobile);
        email = v.findViewById(R.id.email);
        spinner = v.findViewById(R.id.country);
        changePW = v.findViewById(R.id.changePW);
        // One dialog is shared by both tasks; each shows it before its request and dismisses it
        // when done.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        // This local hides the pref field. Only editor, userID and BusID are kept, and both ids
        // default to "" when absent.
        SharedPreferences pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();
        userID = pref.getString("id", "");
        BusID = pref.getString("bid",  "");
        Button updateAccount  = (Button) v.findViewById(R.id.updateAccount);
        updateAccount.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // A new task is built per click because an AsyncTask instance can be executed only
                // once.
                AsyncCallWS task= new AsyncCallWS();
                task.execute();
            }
        });
        changePW.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Fragment fragment=null;
                Class fragmentClass;
                fragmentClass = TherapistChangePW.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Replaces whatever is in flContent without adding to the back stack.
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
        });
        // Loading starts when the view is created, so the spinner and fields fill in after the two
        // requests return.
        AsyncCallWS2 task2 = new AsyncCallWS2();
        task2.execute();
        return v;
    }
    public void getCountries() {
        String SOAP_ACTION="";
        String METHOD_NAME ="";
        // Runs on the background thread of AsyncCallWS2. Each call is caught on its own, so a
        // failed country request still lets the profile request run. A null or failed response
        // leaves the matching field empty, shown as a connection error.
        countryresult = "";
        result = "";
        String NAMESPACE = main.NAMESPACE, URL = main.URL;
        // Countries_Get takes no parameters; the SOAP action is the namespace, "#" and the method
        // name.
        METHOD_NAME = "Countries_Get";
        SOAP_ACTION= NAMESPACE + "#" + METHOD_NAME;
        try {
            SoapObject Request  = new SoapObject(NAMESPACE, METHOD_NAME );
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if(soapEnvelope.getResponse() == null){}
            else {
                countryresult = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult",e.toString());
        }
        METHOD_NAME = "User_GetPartner";
        SOAP_ACTION= NAMESPACE + "#" + METHOD_NAME;
        try {
            SoapObject Request  = new SoapObject(NAMESPACE, METHOD_NAME );
            // The profile is looked up by the stored user id, which is sent as "" when none was
            // saved.
            Request.addProperty("user_id", userID);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() == null) {
            } else {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }
    private void fillSpinner() {
        Log.d("reqresult", countryresult);
        Log.d("reqresult", result);
        try {
            // countryresult must be a JSON array of objects with c_id and c_name; for example
            // [{"c_id":"5","c_name":"X"}] gives spinnerArray {"X"} and spinnerID {"5"}. An empty
            // or malformed string throws JSONException, so the spinner gets no adapter and a
            // connection-error toast appears.
            JSONArray mainObject = new JSONArray(countryresult);
            int n = mainObject.length();
            spinnerArray = new String[n];
            spinnerID = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject jb = mainObject.getJSONObject(i);
                String cid = jb.getString("c_id");
                String cname = jb.getString("c_name");
                spinnerID[i] = cid ;
                spinnerArray[i] = cname;
            }
            // Both overrides give the collapsed view and each dropdown row the bundled font and
            // black text, loading the font from assets on every call.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.countryspinner, spinnerArray) {

                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    Typeface externalFont=Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));

                    return v;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    Typeface externalFont=Typeface.createFromAsset(getContext().getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                    return v;
                }

            };
            // The dropdown rows use the platform layout, while the collapsed view uses
            // R.layout.countryspinner.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        } catch (JSONException e) {
            if (Splash.isEnglish)
                Toast.makeText(getContext(), "Connection error , please try again" , Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت" , Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }

    }
    /**
     * Reads only the first object of the profile array in result; a missing key or empty result
     * throws JSONException and shows the connection-error toast instead.
     */
    public void fetchData()
    {
        try {
            Log.d("reqresult", result);
        }catch (Exception e)
        {
        }
        try {
            JSONArray mainObject = new JSONArray(result);
            int n = mainObject.length() ;
            JSONObject jb = mainObject.getJSONObject(0);
            c_id = jb.getString("u_country_id");
            // Kept so fetchData2 can tell whether the user picked another country before saving.
            lastCountryID = c_id;
            firstname.setText(jb.getString("u_firstname"));
            lastname.setText(jb.getString("u_lastname"));
            mobile.setText(jb.getString("u_mobilenumber"));
            email.setText(jb.getString("u_email"));
        } catch (JSONException e) {
            if (Splash.isEnglish)
                Toast.makeText(getContext(), "Connection error , please try again" , Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت" , Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }
    // Position of the country id in the spinner, or 0 when it is not listed
    private int getIndex(Spinner spinner, String myString)
    {
        // The spinner parameter is not read; the search runs over spinnerID, and the last match
        // wins, e.g. spinnerID {"1","4","7"} with "4" gives 1.
        int index = 0;

        for (int i=0;i<spinnerID.length;i++){
            if (spinnerID[i].equals(myString)){
                index = i;
            }
        }
        return index;
    }
    /**
     * Saves the edited profile: the request runs in doInBackground and the reply is handled in
     * onPostExecute.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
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
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            super.onPostExecute(result);
            // Any runtime failure while reading the reply is logged rather than crashing the
            // fragment.
            try {
                fetchData2();
            }catch (Exception e)
            {
                Log.d("reqresult",e.toString());
            }
        }
    }
    /**
     * Loads the countries and profile; getCountries fills countryresult and result before
     * onPostExecute reads them.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getCountries();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            super.onPostExecute(result);
            try {
                // Order matters: fillSpinner sets the adapter and spinnerID, fetchData sets c_id,
                // and only then can getIndex pick the position; a failure in any step is caught
                // and logged here.
                fillSpinner();
                fetchData();
                spinner.setSelection(getIndex(spinner,c_id));
            }catch (Exception e)
            {
                Log.d("reqresult",e.toString());
            }
        }
    }
    /**
     * Packs the profile into a one-element JSON array and sends it as the string property
     * json_params of User_Update_Partner.
     */
    public void onProcess() {
        String SOAP_ACTION="";
        String METHOD_NAME ="";
        String NAMESPACE = main.NAMESPACE, URL = main.URL;
        // Cleared first so a failed or empty call leaves "" and fetchData2 shows the
        // connection-error toast.
        result = "";
        METHOD_NAME = "User_Update_Partner";
        SOAP_ACTION= NAMESPACE + "#  "+ METHOD_NAME;
        try {
            SoapObject Request  = new SoapObject(NAMESPACE, METHOD_NAME );
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("u_id", userID);
            object.put("u_firstname", firstname.getText().toString());
            object.put("u_lastname", lastname.getText().toString());
            // The country id is found by the spinner's selected position in the parallel spinnerID
            // array.
            object.put("u_country_id", spinnerID[spinner.getSelectedItemPosition()]);
            object.put("u_mobilenumber", mobile.getText().toString());
            object.put("u_email", email.getText().toString());
            array.put(object);
            Request.addProperty("json_params",array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if(soapEnvelope.getResponse() == null){
            }
            else {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult",e.toString());
        }
    }

    /**
     * The reply must be an array whose first object carries error_msg; only the literal string
     * "true" means the update succeeded, and anything else is an error text to show.
     */
    public void fetchData2()
    {
        try {
            Log.d("reqresult", result);
        }catch (Exception e)
        {
        }
        try {
            JSONArray mainObject = new JSONArray(result);
            JSONObject jb = mainObject.getJSONObject(0);
            String msg = jb.getString("error_msg");
            if(msg.equals("true")) {
                // commit writes the chosen country id to MyPref synchronously before the screen
                // changes.
                editor.putString("c_id", spinnerID[spinner.getSelectedItemPosition()]);
                editor.commit();
                if (Splash.isEnglish)
                    Toast.makeText(getContext(), "Changed Successfully", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), "تم التحديث بنجاح", Toast.LENGTH_SHORT).show();
                Fragment fragment = null;
                Class fragmentClass;
                // A changed country leads to LocationFragment; otherwise a fresh AccountFragment
                // replaces this one and reloads the saved data.
                if(!lastCountryID.equals(spinnerID[spinner.getSelectedItemPosition()]))
                    fragmentClass = LocationFragment.class;
                else
                    fragmentClass = AccountFragment.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
            else
            {
                // In Arabic mode a message containing "number" becomes one fixed Arabic text, and
                // one containing Please, name or email becomes another; the second check runs
                // last, so it wins when both match, and (?s) lets the pattern span newlines.
                if( !Splash.isEnglish) {
                    if (msg.contains("number"))
                        msg = "رقم الهاتف مسجل سابقاً";
                    if (msg.matches("(?s).*(Please|name|email).*"))
                        msg = "برجاء ملئ جميع البيانات بصورة صحيحة";
                } else {
                    // English mode only turns underscores into spaces, e.g. "Invalid_email"
                    // becomes "Invalid email".
                    msg = msg.replace('_',' ');
                }
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            if (Splash.isEnglish)
                Toast.makeText(getContext(), "Connection error , please try again" , Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), "تعذر الاتصال بالانترنت" , Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }
}
