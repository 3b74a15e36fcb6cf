/*
 * Lets the user replace a temporary password. The new password is typed twice, and only when both
 * fields are equal is it sent over SOAP with the stored user id. onProcess runs on AsyncCallWS's
 * background thread and leaves the raw reply in result. fetchData then reads that reply on the UI
 * thread and, on success, closes this screen and opens the login screen.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ChangeTempPw extends AppCompatActivity {

    EditText repeatPW, newPW;
    ProgressDialog dialog;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Changes the default locale for the whole process, not only for this activity.
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_change_temp_pw);

        newPW = (EditText) findViewById(R.id.newPassword);
        repeatPW = (EditText) findViewById(R.id.repeatPW);

        // The same MyPref store the other screens read; the user id is taken from it when the
        // request is built.
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = pref.edit();

        dialog = new ProgressDialog(ChangeTempPw.this);
        dialog.setMessage("Loading ...");

    }

    public void changePW(View view) {
        // Plain string comparison, so two empty fields also count as matching and are sent.
        if (newPW.getText().toString().equals(repeatPW.getText().toString())) {
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        } else {
            if (Splash.isEnglish)
                Toast.makeText(ChangeTempPw.this, "Password doesn't match", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(ChangeTempPw.this, "كلمة المرور غير متطابقة", Toast.LENGTH_SHORT).show();
        }
    }


    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            onProcess();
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
     * Raw reply written by onProcess on the background thread and read by fetchData after it.
     */
    String result;

    /**
     * Runs on the background thread. On failure or a null response, result is left empty, which
     * fetchData shows as a connection error.
     */
    public void onProcess() {
        result = "";
        // The action is the shared namespace followed by #User_ChangePassword.
        String SOAP_ACTION = main.NAMESPACE + "#User_ChangePassword";
        String METHOD_NAME = "User_ChangePassword";

        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();

            // The id comes from preferences and the password is read from the field again here, on
            // the background thread.
            object.put("u_id", pref.getString("id", ""));
            object.put("u_password", newPW.getText().toString());

            array.put(object);
            Request.addProperty("json_params", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }


        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Closes the screen without sending anything.
     */
    public void backPW(View view) {
        finish();
    }

    public void fetchData() {
        try {
            Log.d("reqresult", result);
        } catch (Exception e) {
        }

        try {
            JSONArray mainObject = new JSONArray(result);
            int n = mainObject.length();
            // Only the first element is read. An empty array throws JSONException and ends in the
            // connection error toast, as does a missing error_msg key.
            JSONObject jb = mainObject.getJSONObject(0);

            String error = jb.getString("error_msg");

            // The literal text "true" in error_msg is the success case. Anything else is shown as
            // the message with underscores turned into spaces, e.g. "wrong_id" becomes "wrong id".
            if (error.equals("true")) {
                if (Splash.isEnglish)
                    Toast.makeText(ChangeTempPw.this, "Password Updated Successfully, you can login now", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ChangeTempPw.this, "تم التغيير , يمكنك الدخول الان", Toast.LENGTH_LONG).show();

                // Finishing before starting login means going back from the login screen does not
                // return here.
                finish();
                startActivity(new Intent(ChangeTempPw.this, login.class));
            } else
                Toast.makeText(ChangeTempPw.this, error.replace('_', ' '), Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
            if (Splash.isEnglish)
                Toast.makeText(ChangeTempPw.this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(ChangeTempPw.this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();

            Log.d("reqresult", e.toString());
        }
    }
}
