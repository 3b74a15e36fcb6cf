/*
 * Shows a month calendar of the business's bookings and lists the bookings of the chosen day under
 * it. onCreateView reads the user, business and type from shared preferences and starts
 * AsyncCallWS2. Its background step, onProcess2, fetches the bookings over SOAP into result, and
 * its UI-thread step, fetchData, parses result into the static booking list. fetchData then joins
 * the booking dates into bookingDays for ColorDecorator, refreshes the calendar and calls
 * getDayBooking for today; the calendar listener also calls getDayBooking for each picked date.
 * Tapping a listed booking stores its position in bookIndex and swaps in BookingDetailsFrag.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stacktips.view.CalendarListener;
import com.stacktips.view.CustomCalendarView;
import com.stacktips.view.DayDecorator;
import com.stacktips.view.DayView;
import com.stacktips.view.utils.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CalenderFragment extends Fragment {

    CustomCalendarView calendarView;

    ArrayList<DayDecorator> decorators;
    Calendar currentCalendar;

    LinearLayout bookingArea;
    /**
     * One yyyy-MM-dd formatter is shared by the listener, fetchData and ColorDecorator, so a
     * booking only matches a day when the server sends booking_date in that same text form.
     */
    SimpleDateFormat df;

    ProgressDialog dialog;

    SharedPreferences pref;
    String userID, BusID, type;

    private boolean isPartner = false;

    /**
     * Static, so it outlives this fragment; onCreateView replaces it with a new empty list each
     * time the view is created.
     */
    public static ArrayList<Booking> booking; //all loaded bookings

    //getting booking days to be marked in the date
    String bookingDays;

    /**
     * Position in booking (the full list, not today) of the row last tapped; it is set just before
     * BookingDetailsFrag replaces this fragment.
     */
    public static int bookIndex = 0;
    public ArrayList<Booking> today;//selected day booking

    public CalenderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_calender, container, false);

        calendarView = (CustomCalendarView) v.findViewById(R.id.calender);

        decorators = new ArrayList<>();
        // Passed to refreshCalendar after loading, so the redrawn month is the one current when
        // the view was created.
        currentCalendar = Calendar.getInstance(Locale.ENGLISH);


        bookingArea = (LinearLayout) v.findViewById(R.id.bookingArea);

        ImageView leftbtn = (ImageView) calendarView.findViewById(R.id.leftButton);
        leftbtn.setImageResource(R.drawable.ic_left_arrow);
        leftbtn.setPadding(50, 0, 0, 0);

        ImageView rightbtn = (ImageView) calendarView.findViewById(R.id.rightButton);
        rightbtn.setImageResource(R.drawable.ic_right_arrow);
        rightbtn.setPadding(0, 0, 50, 0);

        df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        calendarView.setCalendarListener(new CalendarListener() {
            @Override
            public void onDateSelected(Date date) {
                // The picked date goes through df so getDayBooking can compare it by plain string
                // equality with each booking's date.
                getDayBooking(df.format(date)); //pass day date to get day booking

            }

            @Override
            public void onMonthChanged(Date date) {
                SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
            }

        });

        // Each new view starts with an empty list; fetchData fills it only after the call returns.
        booking = new ArrayList<>();

        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading ...");

        // Preferences are read once, here; a missing key gives an empty string, which is sent as
        // it is.
        pref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userID = pref.getString("id", "");
        BusID = pref.getString("bid", "");

        type = pref.getString("type", "");

        // isPartner decides which JSON key fetchData reads as a booking's state: bm_state when
        // true, bd_state otherwise. The test ignores case, so "Partner" also counts.
        if (type.equalsIgnoreCase("partner"))
            isPartner = true;
        else
            isPartner = false;

        //load the bookings
        AsyncCallWS2 task = new AsyncCallWS2();
        // The call runs off the UI thread, so the view is returned empty and the bookings appear
        // later through fetchData.
        task.execute();

        return v;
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
            // Runs on the UI thread, so fetchData may touch views; any exception other than the
            // JSONException that fetchData handles itself is only logged here.
            dialog.dismiss();
            super.onPostExecute(aVoid);

            try {
                fetchData();
            } catch (Exception e) {
                Log.d("reqresult in post exec", e.toString());
            }

        }
    }

    /**
     * Raw reply handed from the background step to fetchData; onProcess2 writes it, and
     * onPostExecute reads it after doInBackground has finished.
     */
    String result;

    /**
     * Runs on the background thread. It sends the ids as a one-element JSON array in json_params.
     * On any failure, or a null response, result stays "", which fetchData shows as a connection
     * error.
     */
    public void onProcess2() {
        result = "";
        String SOAP_ACTION = "urn:LadyCare_Class_wsdl#Business_GetBooking";
        String METHOD_NAME = "Business_GetBooking";

        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;
        try {

            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();

            object.put("business_id", BusID);
            object.put("user_id", userID);
            object.put("user_type", type);

            array.put(object);

            Request.addProperty("json_params", array.toString());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);
            // A blocking network call, which is why this method is called from doInBackground.
            transport.call(SOAP_ACTION, soapEnvelope);

            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }


        } catch (Exception e) {
            Log.d("reqresult", e.toString());
        }
    }

    public void fetchData() {

        try {
            Log.d("reqresult", result);
        } catch (Exception e) {
        }

        // Only a response that is exactly "[]" counts as no bookings. The list and the calendar
        // stay as they were.
        if (!result.equals("[]")) {
            // The list is cleared before parsing. A reply that is not a JSON array leaves it
            // empty, and one whose k-th item lacks a key keeps only the items before that item.
            try {
                booking.clear();
                JSONArray mainObject = new JSONArray(result);
                int n = mainObject.length();
                for (int i = 0; i < n; i++) {
                    JSONObject jb = mainObject.getJSONObject(i);

                    String id = jb.getString("bm_id");
                    String clientname = jb.getString("client_name");
                    String date = jb.getString("booking_date");
                    String time = jb.getString("booking_time");
                    String type = jb.getString("booking_type");
                    String address = jb.getString("client_address");
                    String list = jb.getString("services_list");
                    String state;

                    if (isPartner == true) {
                        state = jb.getString("bm_state");
                    } else //LadyCare
                        state = jb.getString("bd_state");

                    Booking book = new Booking(id, clientname, list, date, time, type, address, state);
                    booking.add(book);

                    // For three bookings dated A, B and B, bookingDays ends as "A|B|B";
                    // ColorDecorator uses it as a regular expression, where | separates
                    // alternatives.
                    if (i == 0)
                        bookingDays = date;
                    else
                        bookingDays += "|" + date;

                }
                // Adds a decorator and hands the whole list to the calendar; refreshCalendar then
                // redraws, which applies the decorators to the day cells.
                decorators.add(new ColorDecorator());
                calendarView.setDecorators(decorators);
                calendarView.refreshCalendar(currentCalendar);

                // Shows the bookings for today by the device clock, in the same yyyy-MM-dd form.
                getDayBooking(df.format(new Date())); // pass today date to get day's booking

            } catch (JSONException e) {
                // An empty result is a failed call, not an answer without bookings.
                if (result.equals("")) {
                    if (Splash.isEnglish)
                        Toast.makeText(getContext(), "Connection error , please try again", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getContext(), "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getContext(), "No Booking Available", Toast.LENGTH_SHORT).show();
                Log.d("reqresult", "hereeeee" + e.toString());
            }
        }
    }

    public void getDayBooking(String bookDay) {

        // Removing the old rows and starting a new today list makes each call show only the given
        // day, instead of adding to the previous one.
        bookingArea.removeAllViews();
        today = new ArrayList<>();
        for (int i = 0; i < booking.size(); i++) {
            // Copied to a final local so the click listener keeps this row's index into booking.
            final int index = i;
            // Exact string match: a booking_date with a time part or another layout never equals
            // bookDay.
            if (booking.get(i).date.equals(bookDay)) {
                today.add(booking.get(i));

                final View child = getLayoutInflater().inflate(R.layout.calender_booking_layout, null);

                TextView time = (TextView) child.findViewById(R.id.bookTime);
                TextView format = (TextView) child.findViewById(R.id.timeFormat);
                TextView name = (TextView) child.findViewById(R.id.clentName);
                TextView address = (TextView) child.findViewById(R.id.clientAddress);
                TextView state = (TextView) child.findViewById(R.id.state);

                format.setText(getFormat(booking.get(i).time));
                time.setText(getHour(booking.get(i).time));
                name.setText(booking.get(i).clientName);
                address.setText(booking.get(i).location);

                state.setText(getState(booking.get(i).state));

                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BookingDetailsFrag.detailsLAST = "calender";
                        // Stores the index into booking, not into today, before the fragment is
                        // swapped.
                        bookIndex = index;

                        Fragment fragment = null;
                        Class fragmentClass;
                        fragmentClass = BookingDetailsFrag.class;
                        try {
                            fragment = (Fragment) fragmentClass.newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // Replaces whatever is in the activity's flContent container without
                        // adding a back-stack entry, so this fragment is swapped out rather than
                        // stacked.
                        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

                    }
                });
                bookingArea.addView(child);
            }

        }

    }


    /**
     * Turns a time starting "HH:mm" into 12-hour text without am/pm. For example, "14:30:00" gives
     * "2:30", while "09:15" keeps its zero and "12:05" stays "12:05". The time needs at least five
     * characters, with digits in the first two, or this throws.
     */
    public String getHour(String time) {
        String Hour = time.substring(0, 2);

        int hour = Integer.valueOf(time.substring(0, 2));
        if (hour > 12)
            Hour = String.valueOf(hour - 12);

        return Hour + ":" + time.substring(3, 5);
    }

    /**
     * Pairs with getHour: hours 12 to 23 give "pm" and 00 to 11 give "am", so "12:05" is pm and
     * "00:40" is am.
     */
    public String getFormat(String time) {
        String format = "am";
        int hour = Integer.valueOf(time.substring(0, 2));
        if (hour > 11)
            format = "pm";

        return format;
    }

    /**
     * Maps a numeric state code to a label. When type contains partner, codes 0 to 4 give Opened,
     * Started, Ended, Canceled and Confirmed; otherwise only 0 to 2 are known. Any other code
     * gives an empty label. type.contains is case-sensitive, unlike the equalsIgnoreCase test
     * behind isPartner.
     */
    String getState(String state) {
        String bookState = "";
        if (type.contains("partner")) {  // partner
            switch (state) { // start booking state
                case "0":
                    state = "0";
                    break;
                case "1":
                    state = "1";
                    break;
                case "2":
                    state = "2";
                    break;
                case "3":
                    state = "3";
                    break;
                case "4":
                    state = "4";
                    break;
            }

            switch (state) { // user booking state
                case "0":
                    bookState = "Opened";
                    break;
                case "1":
                    bookState = "Started";
                    break;
                case "2":
                    bookState = "Ended";
                    break;
                case "3":
                    bookState = "Canceled";
                    break;
                case "4":
                    bookState = "Confirmed";
                    break;
            }
        } else {  // ladyCare
            switch (state) { //start booking state
                case "0":
                    state = "0";
                    break;
                case "1":
                    state = "1";
                    break;
                case "2":
                    state = "2";
                    break;
            }

            switch (state) { //end booking state
                case "0":
                    bookState = "Opened";
                    break;
                case "1":
                    bookState = "Started";
                    break;
                case "2":
                    bookState = "Ended";
                    break;
            }
        }

        return bookState;
    }

    /**
     * Gives a day cell the yellow circle when its yyyy-MM-dd text matches one alternative in
     * bookingDays; matches needs the whole text to equal an alternative, so with "A|B" only cells
     * formatted as A or B are marked.
     */
    private class ColorDecorator implements DayDecorator {
        @Override
        public void decorate(DayView cell) {
            String date = df.format(cell.getDate());
            Log.d("dateee", date);
            if (date.matches(bookingDays))
                cell.setBackgroundResource(R.drawable.yellow_circle);
            if (CalendarUtils.isPastDay(cell.getDate())) {
                int color = Color.parseColor("#a9afb9");
            }
        }
    }
}
