/*
 * Lets the user set a start time, an end time and a day-off flag for each of seven days and send
 * them as the business's working hours. The From, To and Off arrays hold that state by index 0 to
 * 6; launchPicker and changeState update the screen, then write into the arrays through fillArray
 * and fillOffArray, chosen by each view's tag. submit has prepareJson turn the arrays into JSON
 * and refuses to send when every day is off; otherwise AsyncCallWS runs onProcess off the UI
 * thread and fetchData opens BusinessService on success or shows the server's message.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WorkingHours extends AppCompatActivity {

    /**
     * Index i is the day sent with day_id[i]; From and To hold 24-hour "H:mm" text, and Off holds
     * "1" for a day off and "0" for a working day.
     */
    String[] From, To, Off;
    boolean workFound;
    String[] day_id = {"1", "2", "3", "4", "5", "6", "7"};
    TextView SunT, SunF, MonT, MonF, TueT, TueF, WedT, WedF, ThuT, ThuF, FriT, FriF, SatT, SatF;
    ImageView Sun, Mon, Tue, Wed, Thu, Fri, Sat;
    ProgressDialog dialog;
    /**
     * JsonArray is the days JSON text built by prepareJson and read by onProcess; result is the
     * server reply.
     */
    String result, JsonArray;
    SharedPreferences pref;
    String userID, BusID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Changes the default locale for the whole process, not only this activity.
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_working_hours);

        SunT = findViewById(R.id.SunT);
        SunF = findViewById(R.id.SunF);
        MonT = findViewById(R.id.MonT);
        MonF = findViewById(R.id.MonF);
        TueT = findViewById(R.id.TueT);
        TueF = findViewById(R.id.TueF);
        WedT = findViewById(R.id.WedT);
        WedF = findViewById(R.id.WedF);
        ThuF = findViewById(R.id.ThuF);
        ThuT = findViewById(R.id.ThuT);
        FriT = findViewById(R.id.FriT);
        FriF = findViewById(R.id.FriF);
        SatT = findViewById(R.id.SatT);
        SatF = findViewById(R.id.SatF);

        Sun = findViewById(R.id.Sun);
        Mon = findViewById(R.id.Mon);
        Tue = findViewById(R.id.Tue);
        Wed = findViewById(R.id.Wed);
        Thu = findViewById(R.id.Thu);
        Fri = findViewById(R.id.Fri);
        Sat = findViewById(R.id.Sat);

        // Values used until the user edits a day: 11:00 to 23:00 every day, with the first and
        // last index off.
        From = new String[7];
        Arrays.fill(From, "11:00");
        To = new String[7];
        Arrays.fill(To, "23:00");
        Off = new String[]{"1", "0", "0", "0", "0", "0", "1"};

        dialog = new ProgressDialog(WorkingHours.this);
        dialog.setMessage("Loading ...");
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");
    }

    /**
     * Reads the time shown on the clicked TextView, in the form "h:mm AM" or "h:mm PM", to open
     * the picker there. The text needs a colon, two minute digits after it and a two-letter
     * suffix, or parsing throws. Example: "11:30 PM" gives hour 23, minute 30; "12:15 AM" gives
     * hour 0; "12:15 PM" stays 12.
     */
    public void launchPicker(View v) {
        final TextView time = (TextView) v;
        String timeText = time.getText().toString();
        final Calendar c = Calendar.getInstance();
        int mHour = Integer.valueOf(timeText.substring(0, timeText.indexOf(':')));
        int mMinute = Integer.valueOf(timeText.substring(timeText.indexOf(':') + 1, timeText.indexOf(':') + 3));
        String format = timeText.substring(timeText.length() - 2, timeText.length());
        if (format.equalsIgnoreCase("pm") && mHour < 12)
            mHour = mHour + 12;
        if (format.equalsIgnoreCase("am"))
            if (mHour == 12)
                mHour = 0;

        // false requests a 12-hour picker; the listener still receives hourOfDay in 0–23.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.TimePickerTheme,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // hour24 keeps the picker's 0–23 hour for storage while hourOfDay is
                        // rewritten for display: 0 becomes 12 AM, 12 stays 12 PM, 21 becomes 9 PM.
                        int hour24 = hourOfDay;
                        String format = "AM";
                        if (hourOfDay == 12)
                            format = "PM";
                        if (hourOfDay > 12) {
                            hourOfDay = hourOfDay - 12;
                            format = "PM";
                        }
                        if (hourOfDay == 0) {
                            hourOfDay = 12;
                            format = "AM";
                        }

                        String min = String.valueOf(minute);
                        if (min.length() < 2)
                            min = "0" + min;

                        // The display carries the suffix that launchPicker parses on the next
                        // click; the stored value has no suffix and no hour padding, e.g. 9:05 AM
                        // stores "9:05" and 9:05 PM stores "21:05".
                        time.setText(hourOfDay + ":" + min + " " + format);
                        fillArray(v, hour24 + ":" + min);
                    }
                }, mHour, mMinute, false);
        timePickerDialog.show();
    }

    /**
     * Tags "0"–"6" mark start-time views and write From at that index; tags "7"–"13" mark end-time
     * views and write To at tag minus 7. Any other tag is ignored.
     */
    public void fillArray(View view, String time) {
        switch (view.getTag().toString()) {
            case "0":
                From[0] = time;
                break;
            case "1":
                From[1] = time;
                break;
            case "2":
                From[2] = time;
                break;
            case "3":
                From[3] = time;
                break;
            case "4":
                From[4] = time;
                break;
            case "5":
                From[5] = time;
                break;
            case "6":
                From[6] = time;
                break;
            case "7":
                To[0] = time;
                break;
            case "8":
                To[1] = time;
                break;
            case "9":
                To[2] = time;
                break;
            case "10":
                To[3] = time;
                break;
            case "11":
                To[4] = time;
                break;
            case "12":
                To[5] = time;
                break;
            case "13":
                To[6] = time;
                break;
        }
    }

    /**
     * Uses whether the ImageView has a drawable as its state. With none, it shows the icon, drops
     * the background and margins and marks the day off; otherwise it shows the rectangle
     * background, clears the icon, adds the 10sdp vertical margins and marks the day working. Each
     * click flips between the two.
     */
    public void changeState(View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (((ImageView) view).getDrawable() == null) {
            ((ImageView) view).setImageResource(R.drawable.ic_action_name);
            ((ImageView) view).setBackgroundDrawable(null);
            params.setMargins(0, 0, 0, 0);
            ((ImageView) view).setLayoutParams(params);
            fillOffArray(view, "1");
        } else {
            ((ImageView) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_background));
            ((ImageView) view).setImageResource(0);
            int margin = (int) getResources().getDimension(R.dimen._10sdp);
            params.setMargins(0, margin, 0, margin);
            ((ImageView) view).setLayoutParams(params);
            fillOffArray(view, "0");
        }

    }

    /**
     * Tags "0"–"6" select the Off index, and any state other than "0" is stored as "1"; other tags
     * are ignored.
     */
    public void fillOffArray(View view, String state) {
        switch (view.getTag().toString()) {
            case "0":
                if (state.equals("0"))
                    Off[0] = "0";
                else
                    Off[0] = "1";
                break;
            case "1":
                if (state.equals("0"))
                    Off[1] = "0";
                else
                    Off[1] = "1";
                break;
            case "2":
                if (state.equals("0"))
                    Off[2] = "0";
                else
                    Off[2] = "1";
                break;
            case "3":
                if (state.equals("0"))
                    Off[3] = "0";
                else
                    Off[3] = "1";
                break;
            case "4":
                if (state.equals("0"))
                    Off[4] = "0";
                else
                    Off[4] = "1";
                break;
            case "5":
                if (state.equals("0"))
                    Off[5] = "0";
                else
                    Off[5] = "1";
                break;
            case "6":
                if (state.equals("0"))
                    Off[6] = "0";
                else
                    Off[6] = "1";
                break;
        }
    }

    /**
     * json_days carries the string built by prepareJson, nested as text. A failure or null
     * response leaves result "", which fetchData reports as a connection error.
     */
    public void onProcess() {
        String SOAP_ACTION = main.NAMESPACE + "#Business_Insert_Update_WorkHours";
        String METHOD_NAME = "Business_Insert_Update_WorkHours";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        result = "";
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            JSONArray JsonMainArr = new JSONArray();

            JSONObject JsonObj = new JSONObject();
            JsonObj.put("business_id", BusID);
            JsonObj.put("json_days", JsonArray);
            JsonObj.put("user_id", userID);

            JsonMainArr.put(JsonObj);
            Request.addProperty("json_params", JsonMainArr.toString());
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

    /**
     * prepareJson runs first so JsonArray and workFound reflect the current arrays; a save always
     * sends the latest edits.
     */
    public void submit(View view) {
        prepareJson();
        if (workFound) {
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        } else
            Toast.makeText(this, R.string.Cant_be_off_all_days, Toast.LENGTH_SHORT).show();

    }

    /**
     * Closes the activity without sending anything.
     */
    public void bckk(View view) {
        finish();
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
            // fetchData runs on the UI thread after the dialog closes; its own catch turns a bad
            // reply into a toast.
            dialog.dismiss();
            super.onPostExecute(aVoid);
            try {
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult", e.toString());
            }
        }

    }

    public void fetchData() {

        try {
            Log.d("reqresult", result);
            JSONArray mainobj = new JSONArray(result);
            int x = mainobj.length();
            JSONObject jb = mainobj.getJSONObject(0);
            String loginStatus = jb.getString("error_msg");
            // Success is any error_msg containing "true"; BusinessService is started and this
            // activity is not finished, so it stays on the back stack.
            if (loginStatus.contains("true")) {
                startActivity(new Intent(this, BusinessService.class));
            } else {
                // Underscores become spaces before display, e.g. "a_b" gives "a b".
                loginStatus = loginStatus.replace('_', ' ');
                Toast.makeText(this, loginStatus, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any parse failure, including an empty or unset result, is reported as a connection error.
            Toast.makeText(this, R.string.Connection_error_please_try_again, Toast.LENGTH_SHORT).show();
            Log.d("reqresult", e.toString());
        }

    }

    /**
     * Builds one object per day with day_id, start_date, end_date and day_off from index i of each
     * array. workFound turns true if any day has Off "0"; with the default values indexes 1 to 5
     * are working, so it is true. A day off still sends its times.
     */
    public void prepareJson() {
        JSONArray JsonMainArr = new JSONArray();
        workFound = false;
        for (int i = 0; i < 7; i++) {
            try {
                JSONObject object = new JSONObject();
                object.put("day_id", day_id[i]);
                object.put("start_date", From[i]);
                object.put("end_date", To[i]);
                object.put("day_off", Off[i]);

                if (Off[i].equals("0"))
                    workFound = true;
                JsonMainArr.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JsonArray = JsonMainArr.toString();
        Log.d("lol", JsonMainArr.toString());
    }
}
