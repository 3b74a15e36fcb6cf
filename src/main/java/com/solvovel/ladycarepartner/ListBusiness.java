/*
 * Collects a new business's name and whether it serves in a salon, at home or both, and registers
 * it with the SOAP service. openBisInfo validates the form and starts AsyncCallWS, which runs
 * onProcess off the UI thread and then fetchData on it. On success the returned business id is
 * stored under "bid" in shared preferences, this screen closes and BusinessInformation opens;
 * otherwise the server's message or a connection error is shown as a toast.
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
import android.widget.Switch;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import static android.widget.Toast.LENGTH_SHORT;

public class ListBusiness extends AppCompatActivity {

    SharedPreferences pref;
    String id , result;
    SharedPreferences.Editor editor ;
    Switch sHome , sSalon ;
    ProgressDialog dialog;
    EditText BusName ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the process-wide default locale to English each time this screen is created.
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_list_business);
        pref =  getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        // The user id sent as b_user_id; "" when it has not been stored.
        id = pref.getString("id","");
        editor = pref.edit();
        sHome = (Switch)findViewById(R.id.HomeS);
        sSalon = (Switch)findViewById(R.id.SalonS);
        BusName = (EditText) findViewById(R.id.bsName);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading ...");
    }

    public void bisBack(View v){
        this.finish();
    }

    public void openBisInfo(View v){
        // Only an exactly empty name is rejected; a name of spaces passes.
        if (BusName.getText().toString().equals("")){
           if (Splash.isEnglish)
                Toast.makeText(this , "Please enter business name" , LENGTH_SHORT).show();
            else
                Toast.makeText(this , "برجاء ادخال اسم الصالون" , LENGTH_SHORT).show();
        }else if (!sSalon.isChecked()&&!sHome.isChecked()) {
          if (Splash.isEnglish)
                Toast.makeText(this , "Please Select Salon or Home" , LENGTH_SHORT).show();
            else
                Toast.makeText(this , "برجاء اختيار صالون او منزل" , LENGTH_SHORT).show();
        }else {
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        }
    }

    public void onProcess() {
        String SOAP_ACTION = main.NAMESPACE + "#Business_InsertBasic";
        String METHOD_NAME = "Business_InsertBasic";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        // The switch states are read here, on the background thread, and sent as "1" or "0"
        // strings.
        String salon , home ;
        if (sSalon.isChecked())
            salon = "1";
        else
            salon = "0";
        if (sHome.isChecked())
            home = "1";
        else
            home = "0";

        // Cleared before the call so a failure cannot leave an earlier response in place.
        result = "";
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("b_name",BusName.getText().toString());
            object.put("b_salonservice",salon);
            object.put("b_homeservice",home);
            object.put("b_user_id",id);
            array.put(object);
            Request.addProperty("json_params",array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            // A null response or a failed call leaves result "", which fetchData reports as a
            // connection error.
            if (soapEnvelope.getResponse() != null)
                result =  soapEnvelope.getResponse().toString();
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    public void fetchData(){
        try{
            // Kept in its own try, as Log.d rejects a null message.
            Log.d("reqresult",result);
        }catch (Exception e){}
        try{
            JSONArray mainObject = new JSONArray(result);
            int n = mainObject.length();
            // Only the first element is read; it carries error_msg and, on success, business_id.
            JSONObject jb = mainObject.getJSONObject(0);
            String msg = jb.getString("error_msg");
            if (msg.equals("true")) {

                String b_id = jb.getString("business_id");
                editor.putString("bid",b_id);
                // commit writes synchronously, so "bid" is stored before BusinessInformation
                // starts.
                editor.commit();
                // Finishing first keeps this form out of the back stack behind
                // BusinessInformation.
                this.finish();
                startActivity(new Intent(this, BusinessInformation.class));
            }else {
                // Server messages use underscores between words, e.g. "a_b" is shown as "a b".
                msg = msg.replace('_',' ');
                Toast.makeText(this,msg,LENGTH_SHORT).show();
            }
        }catch (JSONException e){

            if (Splash.isEnglish)
                Toast.makeText(this , "Connection error , please try again" , LENGTH_SHORT).show();
            else
                Toast.makeText(this , "تعذر الاتصال بالانترنت" , LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Registers the business: onPreExecute and onPostExecute run on the UI thread, doInBackground
     * runs onProcess off it.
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
            // Dismissed before fetchData, which may finish this activity.
            dialog.dismiss();
            super.onPostExecute(result);
            // Catches non-JSON exceptions from fetchData so they are logged instead of escaping
            // onPostExecute.
            try{
                fetchData();
            }catch (Exception e){
                Log.d("reqresult", e.toString());
            }
        }


    }

}
