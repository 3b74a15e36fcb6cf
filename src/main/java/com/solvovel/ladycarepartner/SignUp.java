/*
 * Partner sign-up screen. onCreate sets the default locale to English, opens the "MyPref"
 * preferences and starts AsyncCallWS2, which fetches countries in getCountries and fills the
 * spinner in fillSpinner. fillSpinner keeps the country ids in spinnerID, aligned with the spinner
 * positions. SignUP checks the form fields in the current language and then runs AsyncCallWS,
 * whose onProcess posts the form and whose fetchData reads error_msg from the reply. On "true" it
 * saves the new user id, country id and account type, opens ListBusiness and starts AsyncCallWS3
 * to register the device through onProcess3 and fetchData3. The result field is shared by the
 * sign-up call and the device call, and each call resets it to "" first.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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

public class SignUp extends AppCompatActivity {


    EditText firstname, lastname, mobile, email, password;
    Spinner spinner;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * result holds the raw reply of the sign-up call and later of the device call; countryresult
     * holds only the countries reply.
     */
    String result, countryresult;
    /**
     * The country id taken at submit time; it is saved under "c_id" only after a successful
     * sign-up.
     */
    String c_id;
    /**
     * Parallel to the spinner entries: spinnerID[i] is the id of entry i, and slot 0 holds "-1"
     * for the placeholder; it is null until fillSpinner parses a reply.
     */
    String[] spinnerID;
    ProgressDialog dialog;
    private String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_sign_up);
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        // One editor is kept for the activity's lifetime and committed in fetchData after a
        // successful sign-up.
        editor = pref.edit();


        firstname = (EditText) findViewById(R.id.firstname);
        lastname = (EditText) findViewById(R.id.lastname);
        mobile = (EditText) findViewById(R.id.mobile);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        spinner = (Spinner) findViewById(R.id.country);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading ...");
        // Countries are requested as soon as the screen opens; the spinner has no adapter until
        // fillSpinner sets one.
        AsyncCallWS2 task2 = new AsyncCallWS2();
        task2.execute();
    }

    /**
     * The screen is finished before main starts, so SignUp is not left on the back stack;
     * onBackPressed does the same.
     */
    public void signBack(View view) {
        finish();
        startActivity(new Intent(SignUp.this, main.class));
    }

    /**
     * The checks run in order and the first failing one shows its toast and stops: first and last
     * name at least 3 characters, a country other than the placeholder at position 0, mobile at
     * least 11 characters, password at least 6. Email is not checked, e.g. "Al" fails at the first
     * name.
     */
    public void SignUP(View view) {
        if (Splash.isEnglish) {
            if (firstname.getText().toString().length() < 3) {
                Toast.makeText(this, "Please enter valid first name", Toast.LENGTH_SHORT).show();
            } else if (lastname.getText().toString().length() < 3) {
                Toast.makeText(this, "Please enter valid last name", Toast.LENGTH_SHORT).show();
            } else if (spinner.getSelectedItemPosition() == 0) {
                Toast.makeText(this, "Please select country", Toast.LENGTH_SHORT).show();
            } else if (mobile.getText().toString().length() < 11) {
                Toast.makeText(this, "Enter valid mobile number", Toast.LENGTH_SHORT).show();
            } else if (password.getText().toString().length() < 6) {
                Toast.makeText(this, "Password must contain 6 characters at least", Toast.LENGTH_SHORT).show();

            } else {
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }
        } else {
            if (firstname.getText().toString().length() < 3) {
                Toast.makeText(this, "برجاء ادخال اسم صحيح", Toast.LENGTH_SHORT).show();
            } else if (lastname.getText().toString().length() < 3) {
                Toast.makeText(this, "برجاء ادخال اسم صحيح", Toast.LENGTH_SHORT).show();
            } else if (spinner.getSelectedItemPosition() == 0) {
                Toast.makeText(this, "برجاء اختيار البلد", Toast.LENGTH_SHORT).show();
            } else if (mobile.getText().toString().length() < 11) {
                Toast.makeText(this, "ادخل رقم هاتف صحيح", Toast.LENGTH_SHORT).show();
            } else if (password.getText().toString().length() < 6) {
                Toast.makeText(this, "كلمة المرور يجب ان تحتوى على 6 احرف على الاقل", Toast.LENGTH_SHORT).show();

            } else {
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }
        }
    }

    /**
     * Worker-thread sign-up call. If the countries never loaded, spinnerID is null, indexing
     * throws, the exception is logged, and result stays empty, shown as a connection error.
     */
    public void onProcess() {
        result = "";

        String SOAP_ACTION = main.NAMESPACE + "#User_Partner_SignUp";
        String METHOD_NAME = "User_Partner_SignUp";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;


        try {
            // The selected position maps to its country id through spinnerID; SignUP has already
            // ruled out the placeholder at position 0.
            c_id = spinnerID[spinner.getSelectedItemPosition()];
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("u_firstname", firstname.getText().toString());
            object.put("u_lastname", lastname.getText().toString());
            object.put("u_country_id", spinnerID[spinner.getSelectedItemPosition()]);
            object.put("u_mobilenumber", mobile.getText().toString());
            object.put("u_password", password.getText().toString());
            // Email is sent as typed, including an empty value, because SignUP does not check it.
            object.put("u_email", email.getText().toString());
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
     * Runs on the UI thread from AsyncCallWS.onPostExecute; it expects a JSON array whose first
     * object has error_msg, where "true" means the account was created.
     */
    public void fetchData() {
        try {
            Log.d("reqresult", result);

            JSONArray mainObject = new JSONArray(result);

            JSONObject jb = mainObject.getJSONObject(0);

            String msg = jb.getString("error_msg");

            // commit writes the preferences synchronously, so the id, country and type are saved
            // before ListBusiness starts.
            if (msg.equals("true")) {
                String id = jb.getString("user_id");
                userID = id;
                editor.putString("id", id);
                editor.putString("c_id", c_id);
                editor.putString("type", "partner");
                editor.commit();

                // This activity finishes before the device task starts; that task still runs and
                // reads this activity's userID and result fields.
                openListBis();
                AsyncCallWS3 task = new AsyncCallWS3();
                task.execute();
            } else {
                // Underscores in the server text become spaces, e.g. a message such as
                // "Email_exists" is shown as "Email exists".
                msg = msg.replace('_', ' ');
                if (!Splash.isEnglish) {
                    // In Arabic mode, a message that contains "number" or "Email" (case-sensitive)
                    // is replaced by fixed Arabic text; the Email check runs second, so it wins if
                    // both words appear.
                    if (msg.contains("number"))
                        msg = "رقم الهاتف مسجل سابقاً";
                    if (msg.contains("Email"))
                        msg = "البريد الالكترونى مسجل سابقاً";
                }
                msg = msg.replace('_', ' ');
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            if (Splash.isEnglish)
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    private void openListBis() {
        finish();
        startActivity(new Intent(SignUp.this, ListBusiness.class));
    }

    /**
     * Runs on the worker thread of AsyncCallWS2 and sends a request with no parameters;
     * countryresult stays "" if the call fails or returns nothing.
     */
    public void getCountries() {
        countryresult = "";

        String SOAP_ACTION = main.NAMESPACE + "#Countries_Get";
        String METHOD_NAME = "Countries_Get";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;


        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);


            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);

            if (soapEnvelope.getResponse() != null) {
                countryresult = soapEnvelope.getResponse().toString();
            }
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
        protected Void doInBackground(Void... voids) {
            getCountries();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);
            try {
                // fillSpinner runs even when countryresult is empty, and the parse then fails into
                // its connection toast.
                fillSpinner();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }

    }

    /**
     * Runs on the UI thread. An empty countryresult (the call failed) shows the connection error.
     */
    private void fillSpinner() {
        Log.d("reqresult", countryresult);
        try {

            // The reply must be a JSON array of objects with c_id and c_name; for example, 3
            // countries give two arrays of length 4.
            JSONArray mainObject = new JSONArray(countryresult);
            int n = mainObject.length();


            // Index 0 holds the "Choose Country" placeholder
            String[] spinnerArray = new String[n + 1];
            spinnerID = new String[n + 1];
            spinnerArray[0] = "Choose Country";
            spinnerID[0] = "-1";
            // The loop is offset by one: JSON element i-1 fills slot i, so slot 0 keeps the
            // placeholder.
            for (int i = 1; i < n + 1; i++) {
                JSONObject jb = mainObject.getJSONObject(i - 1);

                String cid = jb.getString("c_id");
                String cname = jb.getString("c_name");

                spinnerID[i] = cid;
                spinnerArray[i] = cname;

            }


            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this.getApplicationContext(), R.layout.countryspinner, spinnerArray) {

                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    // The font is loaded from assets each time a view is built, both for the
                    // closed spinner and for each dropdown row.
                    Typeface externalFont = Typeface.createFromAsset(getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);
                    // The color follows the spinner's current selection, not position, so the
                    // closed spinner is gray while the placeholder is selected and black after a
                    // real country is chosen.
                    if (spinner.getSelectedItemPosition() == 0)
                        ((TextView) v).setTextColor(getResources().getColor(R.color.spinnerGRAY));
                    else
                        ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                    return v;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);

                    Typeface externalFont = Typeface.createFromAsset(getAssets(), "lorabold.otf");
                    ((TextView) v).setTypeface(externalFont);
                    ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                    return v;
                }
            };
            // The dropdown layout set here is still passed through the getDropDownView override
            // above, which applies the font and black text.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

        } catch (JSONException e) {
            if (Splash.isEnglish)
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }
    }

    /**
     * Runs the sign-up request: onProcess on the worker thread, then fetchData on the UI thread.
     */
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
     * Device registration call, started only after a successful sign-up; userID is set in
     * fetchData before this task is created.
     */
    public void onProcess3() {
        result = "";

        String SOAP_ACTION = main.NAMESPACE + "#User_Device_Insert";
        String METHOD_NAME = "User_Device_Insert";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("user_id", userID);
            // FirebaseInstanceId.getToken returns null if no token has been generated yet, and
            // JSONObject.put with a null value removes the key instead of storing it.
            object.put("ud_token_id", FirebaseInstanceId.getInstance().getToken());
            object.put("ud_os_type", "android");
            // The OS version joins the SDK level and the release name, e.g. "28 V 9".
            object.put("ud_os_version", Build.VERSION.SDK_INT + " V " + Build.VERSION.RELEASE);
            object.put("ud_device_type", (Build.MANUFACTURER + " " + Build.MODEL));
            object.put("ud_app_version", 1);
            object.put("ud_loginstate", 0);
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            Date date = new Date(packageInfo.firstInstallTime);
            // The Date getters count years from 1900 and months from 0, hence the +1900 and +1;
            // days and months are not zero-padded, and the local time zone is used.
            object.put("ud_installed_date", date.getYear() + 1900 + "-" + (date.getMonth() + 1) + "-" + date.getDate());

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
     * Runs on the UI thread after the device call; only a JSON parse failure, such as an empty
     * result, shows a toast.
     */
    public void fetchData3() {
        try {
            Log.d("reqresult", result);

        } catch (Exception e) {
        }

        try {

            JSONArray mainObject = new JSONArray(result);
            int n = mainObject.length();

            JSONObject jb = mainObject.getJSONObject(0);

            String msg = jb.getString("error_msg");

            if (msg.equals("true")) {

            }

        } catch (JSONException e) {
            if (Splash.isEnglish)
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * Back goes to main and finishes this screen, the same as signBack.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(SignUp.this, main.class));
    }

    /**
     * No progress dialog is shown for this task because it starts after the activity has already
     * finished.
     */
    private class AsyncCallWS3 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            onProcess3();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            try {
                fetchData3();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }

    }
}
