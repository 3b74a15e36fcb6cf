/*
 * Asks the server to start a password reset for a partner account. reset starts AsyncCallWS, whose
 * doInBackground runs onProcess to send the mobile number and email to User_ForgetPassword and
 * stores the raw reply in result. onPostExecute then calls fetchData on the main thread, which
 * parses the reply and shows either a prompt to check the mail or the server's message. No
 * progress dialog is shown, and ForgetBack just closes the screen.
 */
package com.solvovel.ladycarepartner;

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

public class ResetPassword extends AppCompatActivity {

    EditText mobile , email;
    String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default locale for the whole app process, not just this screen, before the
        // layout is inflated.
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_reset_password);

        mobile = (EditText) findViewById(R.id.resetmobile);
        email = (EditText) findViewById(R.id.resetemail);
    }

    public void ForgetBack(View view)
    {
        finish();
    }

    /**
     * The SOAP action is built from the namespace plus "#User_ForgetPassword". Both fields are
     * sent as typed, even when empty. On failure result stays empty, shown as a connection error.
     */
    public void onProcess()
    {
        result = "";
        final String SOAP_ACTION = main.NAMESPACE+"#User_ForgetPassword";
        final String METHOD_NAME = "User_ForgetPassword";
        final String NAMESPACE = main.NAMESPACE;
        final String URL = main.URL;

        try {
            final SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            final JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("u_mobilenumber",mobile.getText().toString());
            object.put("u_email",email.getText().toString());
            // Every request sent from this screen carries u_type "partner".
            object.put("u_type","partner");
            array.put(object);

            Request.addProperty("json_params",array.toString());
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

    public void reset(View view)
    {
        // An AsyncTask instance can execute only once, so a new one is created for each tap.
        AsyncCallWS task2 = new AsyncCallWS();
        task2.execute();
    }

    public void fetchData()
    {

        try {
            Log.d("reqresult",result);
        }catch (Exception e){}

        try {
            final JSONArray mainObject = new JSONArray(result);
            JSONObject jb = mainObject.getJSONObject(0);

            String msg = jb.getString("error_msg");
            // Success needs error_msg to be exactly "true", not merely contain it. Any other text
            // is shown with underscores turned into spaces, so "mail_not_found" is shown as "mail
            // not found".
            if(msg.equals("true"))
            {
                if(Splash.isEnglish)
                    Toast.makeText(this,"Please check your mail", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this,"برجاء تفقد بريدك الالكترونى", Toast.LENGTH_SHORT).show();
            }
            else
            {
                msg = msg.replace('_',' ');
                Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
            }


        } catch (JSONException e) {
            // An empty result from a failed call throws JSONException and shows the connection
            // error. So does a reply that is not an array holding an object with error_msg.
            if(Splash.isEnglish)
                Toast.makeText(this,"Connection error , please try again", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this,"تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }


    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            onProcess();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Exceptions from fetchData other than JSONException are only logged here.
            try {
                fetchData();
            }catch (Exception e)
            {
                Log.d("reqresult", e.toString());
            }
        }
    }
}
