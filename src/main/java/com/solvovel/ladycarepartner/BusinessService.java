/*
 * Lets a business add services to its profile through SOAP calls, each run off the UI thread by an
 * AsyncTask behind one blocking progress dialog. On start, categories and durations are fetched
 * together and turned into two spinners. Choosing a category fetches that category's services into
 * a third spinner. The add and done buttons check the form, post the chosen ids, price and notes,
 * and then read the reply. The raw reply strings and the id arrays are fields shared between the
 * background steps and the UI steps, and each id array lines up with its spinner's positions.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BusinessService extends AppCompatActivity {
    /**
     * Supplies the user id under "id" and the business id under "bid". Both are read as strings
     * with "" as the default when the key is absent.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Each string holds the last raw reply text of its request. It is written in a task's
     * doInBackground and parsed in that task's onPostExecute.
     */
    Spinner categoryS , durationS , serviceS;
    String categories , duration , service;
    /**
     * Each array runs parallel to its spinner's items: index 0 is "-1" for the placeholder, and
     * index i is the server id of item i.
     */
    String [] catID , durID , serviceID;
    EditText price , description;
    /**
     * Holds the raw reply of the insert call. It is reset to "" before each call, so a failed call
     * is parsed as "" and ends in the connection-error toast.
     */
    String result ;
    /**
     * One dialog is shared by all three tasks. Each task shows it in onPreExecute and dismisses it
     * in onPostExecute.
     */
    ProgressDialog dialog ;
    ImageView forward ;
    /**
     * Tells fetchData whether a successful insert should keep the user here (true) or open
     * BusinessThera (false).
     */
    boolean another = true ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Changes the process-wide default locale, not just this screen's, so locale-dependent
        // formatting elsewhere in the app is affected too.
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_business_service);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading ...");
        dialog.setCanceledOnTouchOutside(false);
        // Because the dialog cannot be cancelled, it blocks input until the running task dismisses
        // it.
        dialog.setCancelable(false);
        categoryS = (Spinner)findViewById(R.id.category);
        durationS = (Spinner)findViewById(R.id.duration);
        serviceS = (Spinner)findViewById(R.id.servName);
        price = (EditText)findViewById(R.id.servicePrice);
        description = (EditText)findViewById(R.id.serviceDesc);
        forward = (ImageView) findViewById(R.id.forward);
        // Hidden until addAnotherS is first pressed, so the forward arrow appears only after the
        // user has tried to add a service.
        forward.setVisibility(View.INVISIBLE);
        pref = getApplicationContext().getSharedPreferences("MyPref" , MODE_PRIVATE);
        editor = pref.edit();
        // Starts the category and duration download. The spinners stay empty until its
        // onPostExecute parses the replies.
        AsyncCallWS2 task2 = new AsyncCallWS2();
        task2.execute();
    }

    /**
     * Runs on a background thread from AsyncCallWS2. It makes two SOAP 1.1 calls in sequence to
     * the same URL and stores each reply's string form in categories and duration.
     */
    public void getCatDur(){
        String SOAP_ACTION = main.NAMESPACE + "#ServiceCategories_Get";
        String METHOD_NAME = "ServiceCategories_Get" ;
        String SOAP_ACTION2 = main.NAMESPACE + "#Durations_Get";
        String METHOD_NAME2 = "Durations_Get" ;
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        // Each call has its own try, so a failure of one still lets the other fill its field. A
        // failed call leaves its field "", which fails to parse and shows the connection error
        // toast.
        categories = "";
        duration = "";
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            // Sends the stored user id, or "" if none is stored.
            Request.addProperty("user_id", pref.getString("id" , ""));
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null){
                categories = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult" ,e.toString());
        }
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME2);
            Request.addProperty("user_id", pref.getString("id" , ""));
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION2, soapEnvelope);
            if (soapEnvelope.getResponse() != null){
                duration = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult" ,e.toString());
        }
    }

    /**
     * Runs on a background thread from AsyncCallWS3. It sends the id of the selected category and
     * stores the reply text in service. If catID is still null, indexing it throws, and the catch
     * leaves service as "".
     */
    public void getServName(){
        String SOAP_ACTION = main.NAMESPACE + "#Service_Get_AccordingCategory";
        String METHOD_NAME = "Service_Get_AccordingCategory" ;
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        service = "";
        try {
            Log.d("reqresult - getService" , pref.getString("id" , "")+"  "+catID[categoryS.getSelectedItemPosition()]);
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            // The selected position picks the id. Position 0, the placeholder, sends "-1", so the
            // listener's first call sends "-1".
            object.put("servicecategory_id" , catID[categoryS.getSelectedItemPosition()]);
            object.put("user_id" , pref.getString("id" , ""));
            array.put(object);
            // The parameters go as a one-element JSON array serialised to a string, for example
            // [{"servicecategory_id":"4","user_id":"9"}].
            Request.addProperty("json_params",array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null){
                service = soapEnvelope.getResponse().toString();
            }
        } catch (Exception e) {
            Log.d("reqresult" ,e.toString());
        }
    }

    /**
     * Shows the forward arrow first, even if the form then fails validation. exec only starts a
     * task, so another is set to true before that task's onPostExecute can run on this same UI
     * thread.
     */
    public void addAnotherS(View view) {
        forward.setVisibility(View.VISIBLE);
        exec();
        another = true ;
    }

    /**
     * Setting another to false after exec is still in time, because fetchData runs later in the
     * task's onPostExecute on the UI thread.
     */
    public void Done(View view) {
        exec();
        another = false ;
    }

    public void bkk(View view) {
        finish();
    }
    /**
     * Opens BusinessThera without finishing this activity, so Back returns to this form.
     */
    public void forward(View view) { startActivity(new Intent(this,BusinessThera.class));}

    private void fillServSpinner() {
        Log.d("reqresult - service", service);
        try{
            // A failed request leaves service "", which throws JSONException here and shows the
            // toast below.
            JSONArray mainObject = new JSONArray(service);
            int n = mainObject.length();
            // One extra slot holds the placeholder. A reply with two services gives ["Choose
            // Service", s1, s2] and ids ["-1", id1, id2].
            final String[] spinnerArray = new String[n+1];
            final String[] ids = new String[n+1];
            spinnerArray[0] = "Choose Service";
            ids[0] = "-1";
            for (int i = 1; i < n+1; i++) {
                JSONObject jb = mainObject.getJSONObject(i-1);
                String cid = jb.getString("service_id");
                String cname = jb.getString("service_name");
                ids[i] = cid;
                spinnerArray[i] = cname;
            }
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getApplicationContext(),R.layout.countryspinner,spinnerArray)
                    {
                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            Typeface externalFont=Typeface.createFromAsset(getAssets(), "lorabold.otf");
                            ((TextView) v).setTypeface(externalFont);
                            // Shows the closed spinner's text in gray while the placeholder at
                            // position 0 is selected, and in black once a real service is chosen.
                            if (serviceS.getSelectedItemPosition() == 0){
                                ((TextView) v).setTextColor(getResources().getColor(R.color.spinnerGRAY));
                            }
                            else {
                                ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                            }
                            return v;
                        }
                        @Override
                        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            // Items in the open list are always black, including the placeholder.
                            View v = super.getDropDownView(position, convertView, parent);
                            Typeface externalFont=Typeface.createFromAsset(getAssets(), "lorabold.otf");
                            ((TextView) v).setTypeface(externalFont);
                            ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                            return v;
                        }
                    };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // serviceID is replaced only after every entry has parsed, so it always matches the
            // adapter set on the next line.
            serviceID = ids;
            serviceS.setAdapter(adapter);
        }
        catch (JSONException e){
            // A response that is not a JSON array of objects with these keys ends here, and the
            // spinner keeps its previous adapter and serviceID its previous ids.
            if (Splash.isEnglish){
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult" , e.toString());
        }
    }

    private void fillCateSpinner() {
        Log.d("reqresult - categories", categories);
        try{
            JSONArray mainObject = new JSONArray(categories);
            int n = mainObject.length();
            final String[] spinnerArray = new String[n+1];
            // Unlike serviceID, catID is replaced before the entries are parsed, while the adapter
            // is set only after they all parse.
            catID = new String[n+1];
            spinnerArray[0] = "Choose Service Category";
            catID[0] = "-1";
            for (int i = 1; i < n+1; i++) {
                JSONObject jb = mainObject.getJSONObject(i-1);
                String cid = jb.getString("sc_id");
                String cname = jb.getString("sc_name");
                catID[i] = cid;
                spinnerArray[i] = cname;
            }
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getApplicationContext(),R.layout.countryspinner,spinnerArray)
                    {
                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            Typeface externalFont=Typeface.createFromAsset(getAssets(), "lorabold.otf");
                            ((TextView) v).setTypeface(externalFont);
                            // Same gray-placeholder rule as the service spinner, but keyed to
                            // categoryS's own selection.
                            if (categoryS.getSelectedItemPosition() == 0){
                                ((TextView) v).setTextColor(getResources().getColor(R.color.spinnerGRAY));
                            }
                            else {
                                ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                            }
                            return v;
                        }
                        @Override
                        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            View v = super.getDropDownView(position, convertView, parent);
                            Typeface externalFont=Typeface.createFromAsset(getAssets(), "lorabold.otf");
                            ((TextView) v).setTypeface(externalFont);
                            ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                            return v;
                        }
                    };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categoryS.setAdapter(adapter);
            // The listener is attached only after catID is filled, so every request it starts can
            // look up a category id. Any selection, including the placeholder, reloads the service
            // list.
            categoryS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each selection starts a new task, and the service spinner is rebuilt from
                    // the reply when that task finishes.
                    AsyncCallWS3 task = new AsyncCallWS3();
                    task.execute();
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
        catch (JSONException e){
            if (Splash.isEnglish){
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult" , e.toString());
        }
    }

    private void fillDurSpinner() {
        Log.d("reqresult - duration", duration);
        try{
            JSONArray mainObject = new JSONArray(duration);
            int n = mainObject.length();
            final String[] spinnerArray = new String[n+1];
            // A reply with three durations gives durID ["-1", d1, d2, d3], matching durationS
            // positions 0 to 3.
            durID = new String[n+1];
            spinnerArray[0] = "Choose Service Duration";
            durID[0] = "-1";
            for (int i = 1; i < n+1; i++) {
                JSONObject jb = mainObject.getJSONObject(i-1);
                String cid = jb.getString("d_id");
                String cname = jb.getString("d_name");
                durID[i] = cid;
                spinnerArray[i] = cname;
            }
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getApplicationContext(),R.layout.countryspinner,spinnerArray)
                    {
                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            Typeface externalFont=Typeface.createFromAsset(getAssets(), "lorabold.otf");
                            ((TextView) v).setTypeface(externalFont);
                            if (durationS.getSelectedItemPosition() == 0){
                                ((TextView) v).setTextColor(getResources().getColor(R.color.spinnerGRAY));
                            }
                            else {
                                ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                            }
                            return v;
                        }
                        @Override
                        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            View v = super.getDropDownView(position, convertView, parent);
                            Typeface externalFont=Typeface.createFromAsset(getAssets(), "lorabold.otf");
                            ((TextView) v).setTypeface(externalFont);
                            ((TextView) v).setTextColor(getResources().getColor(R.color.black));
                            return v;
                        }
                    };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            durationS.setAdapter(adapter);
        }
        catch (JSONException e){
            if (Splash.isEnglish){
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult" , e.toString());
        }
    }

    /**
     * Loads categories and durations once, from onCreate. Both requests share one task and one
     * dialog showing.
     */
    private class AsyncCallWS2 extends AsyncTask<Void , Void , Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            getCatDur();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before parsing, so a parse failure still releases the
            // screen.
            dialog.dismiss();
            super.onPostExecute(aVoid);
            try
            {
                // Categories are filled first. Their parse error is caught inside fillCateSpinner,
                // so the durations are filled whatever happens there, and this outer catch only
                // sees other runtime exceptions.
                fillCateSpinner();
                fillDurSpinner();
            }
            catch (Exception e)
            {
                Log.d("reqresult",e.toString());
            }
        }
    }

    /**
     * Reloads the service list for the selected category. It is started from the category
     * spinner's listener on every selection.
     */
    private class AsyncCallWS3 extends AsyncTask<Void , Void , Void> {
        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            getServName();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            super.onPostExecute(aVoid);
            try
            {
                fillServSpinner();
            }
            catch (Exception e)
            {
                Log.d("reqresult",e.toString());
            }
        }
    }

    /**
     * Runs on a background thread from AsyncCallWS. It builds one JSON object from the form and
     * the stored ids, posts it as json_params to the insert method, and stores the reply text in
     * result.
     */
    public void onProcess() {
        String SOAP_ACTION = main.NAMESPACE + "#Business_InsertService";
        String METHOD_NAME = "Business_InsertService" ;
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        result = "";
        try {
            /////// service adding
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("business_id" , pref.getString("bid" , ""));
            // Each selected position is turned into a server id through its parallel array. exec
            // has already made sure the service and duration positions are not 0.
            object.put("bs_service_id" , serviceID[serviceS.getSelectedItemPosition()]);
            // The price is sent exactly as typed, as a string. Only emptiness is checked before
            // this point.
            object.put("bs_price" , price.getText().toString());
            object.put("bs_duration_id" , durID[durationS.getSelectedItemPosition()]);
            object.put("bs_notes" , description.getText().toString());
            object.put("user_id" , pref.getString("id" , ""));
            array.put(object);
            Request.addProperty("json_params",array.toString());
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            if (soapEnvelope.getResponse() != null)
            {
                result = soapEnvelope.getResponse().toString();
            }

        } catch (Exception e) {
            Log.d("reqresult" ,e.toString());
        }
    }

    /**
     * Checks the fields in a fixed order: category, service, price, duration. Only the first
     * missing one gets a toast, in English or Arabic according to Splash.isEnglish. The
     * description is optional. The insert task starts only when every check passes.
     */
    public void exec (){
        if (Splash.isEnglish){
            if (categoryS.getSelectedItemPosition() == 0){
                Toast.makeText(this, "Please choose category", Toast.LENGTH_SHORT).show();
            }
            else if(serviceS.getSelectedItemPosition() == 0){
                Toast.makeText(this, "Please choose service", Toast.LENGTH_SHORT).show();
            }
            else if(price.getText().toString().equals("")){
                Toast.makeText(this, "Please enter price", Toast.LENGTH_SHORT).show();
            }
            else if(durationS.getSelectedItemPosition() == 0){
                Toast.makeText(this, "Please choose duration", Toast.LENGTH_SHORT).show();
            }
            else {
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }
        }
        else {
            if (categoryS.getSelectedItemPosition() == 0){
                Toast.makeText(this, "برجاء اختيار قسم الخدمة", Toast.LENGTH_SHORT).show();
            }
            else if(serviceS.getSelectedItemPosition() == 0){
                Toast.makeText(this, "برجاء اختيار الخدمة", Toast.LENGTH_SHORT).show();
            }
            else if(price.getText().toString().equals("")){
                Toast.makeText(this, "برجاء ادخال السعر", Toast.LENGTH_SHORT).show();
            }
            else if(durationS.getSelectedItemPosition() == 0){
                Toast.makeText(this, "برجاء اختيار الوقت", Toast.LENGTH_SHORT).show();
            }
            else {
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            }
        }
    }

    /**
     * Performs the insert: onProcess in the background, then fetchData on the UI thread reads the
     * reply.
     */
    private class AsyncCallWS extends AsyncTask<Void , Void , Void> {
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
            try
            {
                fetchData();
            }
            catch (Exception e)
            {
                Log.d("reqresult",e.toString());
            }
        }
    }

    /**
     * Expects the reply to be a JSON array whose first object has an "error_msg" value. The text
     * "true" means success, and any other text is an error to show the user.
     */
    public void fetchData(){
        try {
            // Logs the raw reply. This has its own try, so a logging failure cannot stop the
            // parsing below.
            Log.d("reqresult",result);

        }
        catch (Exception e){}
        try {
            // An empty or non-JSON reply, an empty array, or a first object without "error_msg"
            // throws JSONException and falls to the connection-error toast.
            JSONArray mainObject = new JSONArray(result);
            String msg = mainObject.getJSONObject(0).getString("error_msg");
            if (msg.equals("true")){
                if (another){ // add another
                    if (Splash.isEnglish){
                        Toast.makeText(this, " Service added successfully", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(this, " تم اضافة الخدمة", Toast.LENGTH_SHORT).show();
                    }
                    price.setText("");
                    description.setText("");
                    // Clearing result keeps a stale success reply from being parsed again.
                    // Resetting the spinners to position 0 brings back the placeholders, and
                    // moving the category selection also goes through the category listener.
                    result = "";
                    categoryS.setSelection(0);
                    durationS.setSelection(0);
                    serviceS.setSelection(0);
                }
                else { // done
                    price.setText("");
                    description.setText("");
                    result = "";
                    categoryS.setSelection(0);
                    durationS.setSelection(0);
                    serviceS.setSelection(0);
                    // The form is cleared before BusinessThera opens, so pressing Back returns to
                    // an empty form.
                    startActivity(new Intent(this,BusinessThera.class));
                }
            }
            else {
                // The server's message is shown with underscores turned into spaces, so a value
                // like no_price shows as "no price".
                msg = msg.replace('_',' ');
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e){
            // Any JSON problem is reported as a connection error. Parse failures are not told
            // apart from failed requests.
            if (Splash.isEnglish){
                Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }
            Log.d("reqresult" , e.toString());
        }
    }
}
