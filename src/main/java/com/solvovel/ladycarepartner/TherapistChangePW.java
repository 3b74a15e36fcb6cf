/*
 * Lets the signed-in user change their password. The update button checks the three fields, then
 * AsyncCallWS2 shows a blocking progress dialog and runs onProcess2 off the main thread, which
 * calls the User_UpdatePassword SOAP operation. It then hands the raw response to fetchData2 on
 * the main thread. The two halves share state only through the Sresult field, so fetchData2 is
 * meaningful only after onProcess2 has returned. userID and type come from the "MyPref"
 * preferences, and type decides whether a successful change moves on to AccountFragment.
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
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TherapistChangePW extends Fragment {
    EditText oldPW, newPW, repPW;
    String userID , BusID;
    /**
     * Sresult carries the raw SOAP response from the worker thread (onProcess2) to the main thread
     * (fetchData2).
     */
    String Sresult, result;
    ProgressDialog dialog;
    SharedPreferences pref;
    /**
     * Read once in onCreateView; fetchData2 only tests whether it contains "partner".
     */
    String type;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_therapist_change_pw, container, false);
        // The dialog cannot be cancelled by back or outside taps, so it stays up until
        // AsyncCallWS2 dismisses it in onPostExecute.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        oldPW = (EditText) v.findViewById(R.id.oldPW);
        newPW = (EditText) v.findViewById(R.id.newPW);
        repPW = (EditText) v.findViewById(R.id.repPW);
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // With no stored id this is an empty string, which is still sent as u_id.
        userID = pref.getString("id", "");
        type = pref.getString("type", "");
        ImageView update = (ImageView) v.findViewById(R.id.updateTherapist);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure, so one tap shows at most one
                // toast. For example, old "a", new "b" and repeat "c" pass the empty checks, fail
                // the match check, and send no request.
                if (oldPW.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.Please_enter_old_password, Toast.LENGTH_SHORT).show();
                else if (newPW.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.Please_enter_new_password, Toast.LENGTH_SHORT).show();
                else if (repPW.getText().toString().equals(""))
                    Toast.makeText(getContext(), R.string.Please_repeat_the_new_password, Toast.LENGTH_SHORT).show();
                else if (!repPW.getText().toString().equals(newPW.getText().toString()))
                    Toast.makeText(getContext(), R.string.Password_doesnt_match, Toast.LENGTH_SHORT).show();
                else {
                    // A new task is created on each valid tap because an AsyncTask instance can be
                    // executed only once.
                    AsyncCallWS2 task2 = new AsyncCallWS2();
                    task2.execute();
                }
            }
        });
        return v;
    }
    /**
     * Runs on the AsyncTask worker thread. Parameters travel as a one-element JSON array string in
     * json_params. If the call throws or returns nothing, Sresult stays empty.
     */
    public void onProcess2() {
        Sresult = "";
        // The SOAP action is the namespace, then "#", then the method name.
        String SOAP_ACTION = main.NAMESPACE + "#User_UpdatePassword";
        String METHOD_NAME = "User_UpdatePassword";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("u_id", userID);
            object.put("u_old_password", oldPW.getText().toString());
            object.put("new_password", newPW.getText().toString());
            array.put(object);
            Request.addProperty("json_params", array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null) {
                Sresult = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs on the main thread after onProcess2. If Sresult is empty, parsing fails and the
     * connection error is shown.
     */
    public void fetchData2() {
        try {
            Log.d("reqresult", Sresult);
            JSONArray mainObject = new JSONArray(Sresult);
            // Only the first object of the response array is read.
            JSONObject object = mainObject.getJSONObject(0);
            String e = object.getString("error_msg");
            // The server reports success with the literal string "true" in error_msg. Any other
            // value is treated as an error text to show.
            if (e.equals("true")) {
                Toast.makeText(getContext(), R.string.Changed_Succefuly, Toast.LENGTH_SHORT).show();
                // Users whose type lacks "partner" stay on this screen after the success toast.
                if (type.contains("partner")) {
                    Fragment fragment = null;
                    Class fragmentClass = AccountFragment.class;
                    try {
                        fragment = (Fragment) fragmentClass.newInstance();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                }
            } else {
                // Underscores in the server text become spaces, so a message "a_b_c" is shown as
                // "a b c".
                e = e.replace('_' , ' ');
                Toast.makeText(getContext(), e, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // Also reached when Sresult is empty or the first object has no error_msg key.
            Toast.makeText(getContext(), R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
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
            // The dialog is dismissed before parsing, so it closes even when fetchData2 fails.
            dialog.dismiss();
            super.onPostExecute(result);
            try{
                fetchData2();
            }catch (Exception ee){
                Log.d("reqresult", "error here" + ee.toString());
            }
        }
    }

}
