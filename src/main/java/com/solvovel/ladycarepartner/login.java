/*
 * Signs a user in with a mobile number and password, then registers the device and opens the
 * screen that matches the account. openBusi checks the two fields and starts AsyncCallWS, which
 * sends a SOAP User_Login call on a worker thread and hands the reply to fetchData on the UI
 * thread. fetchData reads a JSON array, stores session values in SharedPreferences and picks the
 * next activity. It also starts AsyncCallWS2, which sends User_Device_Insert. Both calls share the
 * result field: each request method overwrites it and its parser reads it afterwards, so a reply
 * must be parsed before the next call replaces it.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class login extends AppCompatActivity {


    /**
     * Raw SOAP reply text; null means the login call failed, while the device call uses an empty
     * string for the same case.
     */
    String result ;
    EditText mobile,password;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    ProgressDialog dialog ;
    /**
     * Copied from the login reply's u_id before AsyncCallWS2 starts, because onProcess2 reads it
     * on the worker thread.
     */
    String userID ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the JVM default locale with English for the whole process, which changes how
        // default-locale formatting behaves from here on.
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_login);
        mobile=(EditText)findViewById(R.id.loginmobile);
        password=(EditText)findViewById(R.id.loginpassword);
        // The keys written below are id, bid, c_id, type, user_name and login.
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = pref.edit();
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading ...");
    }
    /**
     * Closes this screen and reopens main, the same path onBackPressed takes.
     */
    public void loginBack(View v){
        finish();
        startActivity(new Intent(this,main.class));
    }
    public void pwReset(View v){
        startActivity(new Intent(this,ResetPassword.class));
    }

    public void loginSign(View v){
        startActivity(new Intent(this, SignUp.class));

    }
    /**
     * Mobile is checked before password, so only the first empty field is reported. Both language
     * branches run the same checks and show the same messages. A new AsyncCallWS is built on each
     * tap because an AsyncTask instance can only be executed once.
     */
    public void openBusi(View v){
        if(Splash.isEnglish) {
            if (mobile.getText().toString().equals("")) {
                Toast.makeText(this, "Please enter mobile number", Toast.LENGTH_SHORT).show();
            } else if (password.getText().toString().equals("")) {
                Toast.makeText(this, "Please enter password", Toast.LENGTH_SHORT).show();
            } else {
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }
        }else {
            if (mobile.getText().toString().equals("")) {
                Toast.makeText(this, "Please enter mobile number", Toast.LENGTH_SHORT).show();
            } else if (password.getText().toString().equals("")) {
                Toast.makeText(this, "Please enter password", Toast.LENGTH_SHORT).show();
            } else {
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }
        }
    }

    /**
     * Runs on the AsyncTask worker thread. On any failure it only logs; result was cleared first, so
     * it stays null and onPostExecute shows the connection error.
     */
    public void onProcess() {
        result = null;
        String SOAP_ACTION = main.NAMESPACE + "#User_Login";
        String METHOD_NAME = "User_Login";

        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            // The server takes one string property, json_params, holding a JSON array with a
            // single object; u_type names both accepted roles, separated by a comma.
            JSONArray params = new JSONArray();
            JSONObject jsonWithListParams = new JSONObject();
            jsonWithListParams.put("u_mobilenumber", mobile.getText().toString());
            jsonWithListParams.put("u_password", password.getText().toString());
            jsonWithListParams.put("u_type", "partner,therapist");
            params.put(jsonWithListParams);
            Request.addProperty("json_params",params.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE httpTransport = new HttpTransportSE(URL);
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            // If the server returns nothing, result keeps the null set above, and onPostExecute
            // treats that as a connection error.
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }
    /**
     * Shows the shared progress dialog before the request, runs onProcess off the UI thread, then
     * dismisses the dialog and parses the reply on the UI thread.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void,Void> {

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
        protected void onPostExecute(Void dr) {
            if(result==null){
                if(Splash.isEnglish) {
                    Toast.makeText(getApplicationContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                }
            }
            dialog.dismiss();
            super.onPostExecute(dr);
            try {
                // fetchData runs even after the null-result toast; a JSONException is handled
                // inside it, and any other exception it throws is only logged here.
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }

    }

    /**
     * Expects an array whose first object carries u_id, where "-1" marks a rejected login that
     * comes with error_msg. An empty array or a missing key throws JSONException, which shows the
     * connection toast.
     */
    public void fetchData() {
        String error_msg;
        String msg;
        String msg1,msg2,user_firstname,user_lastname,type,reset;
        JSONObject jb;
        try {
            Log.d("reqresult", result);
        }catch(Exception ex){}

        try{
            JSONArray ja = new JSONArray(result);
            int len = ja.length();
            jb = ja.getJSONObject(0);
            msg = jb.getString("u_id");
            if(msg.equals("-1")) {
                error_msg = jb.getString("error_msg");
                // Underscores in the server text become spaces, so "Wrong_password" is shown as
                // "Wrong password".
                error_msg=error_msg.replace('_',' ');
                Toast.makeText(this, error_msg, Toast.LENGTH_SHORT).show();
            }else{
                // The device registration runs whenever u_id is not "-1". It reads userID from the
                // background thread, so userID is set first.
                userID=msg;
                // jb is already parsed, so onProcess2 clearing result does not affect the fields
                // read below. If one of those fields is missing, the device registration has still
                // already been started.
                AsyncCallWS2 task = new AsyncCallWS2();
                task.execute();
                msg1 = jb.getString("business_id");
                msg2 = jb.getString("u_country_id");
                reset = jb.getString("u_reset_password");
                type=jb.getString("u_type");
                user_firstname=jb.getString("u_firstname");
                user_lastname=jb.getString("u_lastname");
                // Any type containing "artner", such as "partner" or "Partner", takes the partner
                // branch; every other type is handled as a therapist.
                if(type.contains("artner")) {
                    // A temporary password must be changed first; only the id is stored, for
                    // ChangeTempPw.
                    if (reset.equals("1")) {
                        editor.putString("id", msg);
                        editor.commit();
                        startActivity(new Intent(this, ChangeTempPw.class));
                    } else if (!msg1.equals("null")) {
                        editor.putString("id", msg);
                        editor.putString("bid", msg1);
                        editor.putString("c_id", msg2);
                        editor.putString("type",type);
                        editor.putString("user_name",user_firstname+" "+user_lastname);
                        editor.putBoolean("login",true);
                        editor.commit();
                        startActivity(new Intent(this, MainMenu.class));
                        finish();
                    } else {
                        // Without a business, neither bid nor the login flag is stored.
                        // ListBusiness opens without finishing this screen, so Back returns here.
                        editor.putString("id", msg);
                        editor.putString("c_id", msg2);
                        editor.putString("type",type);
                        editor.commit();
                        if(Splash.isEnglish) {
                            Toast.makeText(this, "Please Create Business ", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(this, "برجاء ملئ بيانات الصالون", Toast.LENGTH_SHORT).show();
                        }
                        startActivity(new Intent(this, ListBusiness.class));
                    }
                }else{
                    // A therapist with a null business_id gets nothing stored and stays on this
                    // screen with no message.
                    if(!msg1.equals("null")) {
                        editor.putString("id", msg);
                        editor.putString("bid", msg1);
                        editor.putString("c_id", msg2);
                        editor.putString("type",type);
                        editor.putString("user_name",user_firstname+" "+user_lastname);
                        editor.putBoolean("login",true);
                        editor.commit();
                        startActivity(new Intent(this, TherapistMenu.class));
                        finish();
                    }
                }
            }
        }catch (JSONException e) {
            if(Splash.isEnglish) {
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Sends the device registration in the background without the progress dialog, then checks the
     * reply in fetchData2.
     */
    private class AsyncCallWS2 extends AsyncTask<Void, Void,Void> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            onProcess2();
            return null;
        }

        @Override
        protected void onPostExecute(Void dr) {
            super.onPostExecute(dr);
            try {
                fetchData2();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }

    }
    public void onProcess2() {
        // An empty string rather than null, so a failed call makes new JSONArray("") throw
        // JSONException in fetchData2 and show the connection toast.
        result = "";
        String SOAP_ACTION = main.NAMESPACE + "#User_Device_Insert";
        String METHOD_NAME = "User_Device_Insert";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray params = new JSONArray();
            JSONObject jsonWithListParams = new JSONObject();
            jsonWithListParams.put("user_id", userID);
            jsonWithListParams.put("ud_token_id", FirebaseInstanceId.getInstance().getToken());
            jsonWithListParams.put("ud_os_type", "android");
            // The SDK level and the release name are joined with " V ", and the manufacturer and
            // model are joined with a space.
            jsonWithListParams.put("ud_os_version", Build.VERSION.SDK_INT + " V " + Build.VERSION.RELEASE);
            jsonWithListParams.put("ud_device_type", Build.MANUFACTURER + " " + Build.MODEL);
            // App version and login state are sent as the fixed number 1.
            jsonWithListParams.put("ud_app_version", 1);
            jsonWithListParams.put("ud_loginstate", 1);
            Date installDate = null;

            PackageInfo packageInfo = null;
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            installDate = new Date(packageInfo.firstInstallTime);
            // getYear counts from 1900 and is added to 1900 before any string joins, because the
            // expression is evaluated left to right. The month index starts at 0, so an index of 2
            // is sent as 3. Parts are not zero-padded.
            jsonWithListParams.put("ud_installed_date", installDate.getYear() + 1900 + "-" + (installDate.getMonth() + 1) + "-" + installDate.getDate());
            params.put(jsonWithListParams);
            Request.addProperty("json_params",params.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE httpTransport = new HttpTransportSE(URL);
            httpTransport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }
    /**
     * A toast is shown only when the reply does not parse as an array or its first object lacks
     * error_msg; a successful reply has no visible effect.
     */
    public void fetchData2() {
        String msg1;
        JSONObject jb;
        try {
            Log.d("reqresult", result);
        }catch(Exception ex){}

        try{
            JSONArray ja = new JSONArray(result);
            int len = ja.length();
            jb = ja.getJSONObject(0);
            msg1 = jb.getString("error_msg");

        }catch (JSONException e) {
            if(Splash.isEnglish) {
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onBackPressed(){
        finish();
        startActivity(new Intent(this,main.class));
    }
}
