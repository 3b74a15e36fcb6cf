/*
 * Hosts the partner app's main screen: a navigation drawer whose items swap fragments into the
 * content area, plus back handling, date and time picker callbacks, and logout. Drawer taps go
 * through handleClick or subClciked, which restyle the previous selection, set the title and pass
 * the view's tag to openFragment, which maps it to a fragment class and replaces flContent.
 * onBackPressed maps detail screens back to their list screens using the static flags
 * bookingOpened and todayOpened, which openFragment resets. Picker and toggle callbacks write into
 * static fields and methods of SpecialOfferFrag, SpecialOfferUpdate and WorkingHoursFrag. Logout
 * runs AsyncCallWS2: onProcess2 sends a device record over SOAP in the background, then fetchData2
 * parses the reply on the UI thread and may clear the login flag and restart at main.
 */
package com.solvovel.ladycarepartner;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainMenu extends AppCompatActivity implements DatePickerFragment.DateListener{

    /**
     * Set in onCreate to the application context; isNetworkAvailable and logOUT use it for their
     * toasts, so it is null until the first onCreate.
     */
    public static Context context;
    DrawerLayout drawer;
    /**
     * Static so that colorIndicator and onBackPressed share the one toggle built in onCreate;
     * onBackPressed turns its drawer indicator back on when leaving a detail screen.
     */
    static ActionBarDrawerToggle toggle;
    /**
     * When bookingOpened is true, back finishes the activity; todayOpened makes back from
     * OrderDetails return to TodayAppointFrag instead of BookingFrag. openFragment resets both to
     * false and nothing in this class sets them to true.
     */
    public static boolean bookingOpened = false, todayOpened = false;
    /**
     * Modal progress shown by AsyncCallWS2 for the whole logout request.
     */
    ProgressDialog dialog;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Read from the "id" key of MyPref, or an empty string if it is absent; sent as user_id by
     * onProcess2.
     */
    String userID;
    /**
     * Raw SOAP reply written by onProcess2 on the worker thread and read by fetchData2 on the UI
     * thread after the task finishes.
     */
    String result;
    /**
     * True when tv is a top-level item (set by handleClick) and false for a sub-item (set by
     * subClciked); decides whether a deselected item gets the purble or the black background back.
     */
    boolean lastNormal;
    /**
     * tv is the currently highlighted drawer item and is null until the first click; titleText
     * replaces the action bar title.
     */
    TextView tv = null, titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the process default locale to English before any view is built, so locale-sensitive
        // formatting done later uses English rules.
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_main_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = getApplicationContext();
        // The same MyPref file holds the user id and the login flag; the editor is kept so
        // fetchData2 can clear the flag.
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = pref.edit();
        userID = pref.getString("id", "");
        // Built with the activity rather than the application context because a dialog needs a
        // window to attach to.
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading ...");
        titleText = (TextView) findViewById(R.id.titleText);

        //clear the action bar title, the title is shown in titleText instead
        getSupportActionBar().setTitle("");

        //set the menu and the action bar toggle
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Binds the toolbar's hamburger icon to the drawer; syncState after adding the listener
        // aligns the icon with the drawer's current open state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Context.getColor(int) exists only from API 23, so older versions use the deprecated
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggle.getDrawerArrowDrawable().setColor(getColor(R.color.golden));
        } else {
            toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.golden));
        }

//open the booking item by default
        TextView booking = (TextView) findViewById(R.id.booking);
        // Simulates a tap on the booking item, so it is highlighted, titled and BookingFrag is
        // loaded before anything else.
        handleClick(booking);

        // Checked after the first fragment is loaded; when the login flag is missing or false, the
        // activity finishes and Splash is started instead.
        if (!pref.getBoolean("login", false)) {
            finish();
            startActivity(new Intent(this, Splash.class));
        }
    }


    /**
     * Reapplies the golden tint to the toggle's arrow drawable, with the same API-level split as
     * onCreate.
     */
    public void colorIndicator()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggle.getDrawerArrowDrawable().setColor(getColor(R.color.golden));
        } else {
            toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.golden));
        }
    }

    @Override
    public void onBackPressed() {
        // Order of checks: an open drawer is closed first; otherwise, if bookingOpened is false,
        // the current fragment is mapped to its parent screen; otherwise the activity finishes.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!bookingOpened) {
            FragmentManager fragManager = getSupportFragmentManager();
            int count = getSupportFragmentManager().getBackStackEntryCount();
            List<Fragment> fragments = fragManager.getFragments();
            // Picks the fragment at index count-1, or index 0 when the back stack is empty; the
            // transactions in this class never call addToBackStack, so from them alone count stays
            // 0 and the first fragment in the list is the one inspected.
            Fragment frag = fragments.get(count > 0 ? count - 1 : count);

//if the current fragment is the therapist details , return to the therapists list fragment
            if (frag instanceof TherapistDetailsFrag) {
                // Turns the hamburger icon back on before the list screen is shown again.
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = TherapistListFrag.class;
                try {
                    // newInstance needs a public no-argument constructor; if it throws, the trace
                    // is printed and fragment stays null for the replace below.
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                // replace without addToBackStack, so the fragment manager has no entry to pop and
                // back navigation rests entirely on this method.
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
//if the current fragment is the service details , return to the services list fragment
            else if (frag instanceof ServiceDetailsFrag) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = ServiceListFrag.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
//if the current fragment is the map pin , return to the location fragment
            else if (frag instanceof MapPinFragment) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = LocationFragment.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
//if the current fragment is the show booking view details , return to the calender fragment
            else if (frag instanceof BookingDetailsFrag) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = CalenderFragment.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
//if the current fragment is the client review view , return to the clients fragment
            else if (frag instanceof ClientReview) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = ClientsFragment.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
//if the current fragment is the special offer create or update , return to the offer list fragment
            else if (frag instanceof SpecialOfferFrag || frag instanceof SpecialOfferUpdate) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = SpecialOfferList.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
//if the current fragment is the therapist update , return to the therapist list fragment
            else if (frag instanceof TherapistDetailsFrag || frag instanceof UpdateTherapist) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = TherapistListFrag.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
//if the current fragment is the change password , return to the account fragment
            else if (frag instanceof TherapistChangePW) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = AccountFragment.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            }
//if the current fragment is the order details , return to the previous view(today or booking)
            else if (frag instanceof OrderDetails) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass;
                // Picks the screen OrderDetails was opened from; since openFragment clears
                // todayOpened, it is true only if other code set it after the last menu
                // navigation.
                if (todayOpened) {
                    fragmentClass = TodayAppointFrag.class;
                } else {
                    fragmentClass = BookingFrag.class;
                }
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            } else {
//return to the booking by default if the previous conditions are false
                TextView booking = (TextView) findViewById(R.id.booking);
                handleClick(booking);
            }
        } else {
            // Reached when bookingOpened is true, so back leaves the activity.
            finish();
        }

    }

//the function to handle the sub-items click in the menu
public void subClciked(View view)
{
    // Restores the previous item's look: golden text, and a purble background if it was a
    // top-level item or black if it was a sub-item.
    if(tv!=null) {
        tv.setTextColor(getResources().getColor(R.color.golden));
        if (lastNormal)
            tv.setBackgroundColor(getResources().getColor(R.color.purble));
        else
            tv.setBackgroundColor(getResources().getColor(android.R.color.black));
    }
    // Closes the drawer before loading, so the new fragment is visible at once.
    drawer.closeDrawer(GravityCompat.START);
    ((TextView) view).setBackgroundColor(getResources().getColor(R.color.golden));
    ((TextView) view).setTextColor(getResources().getColor(R.color.purble));
    // Sub-items use their own label as the title unchanged, unlike handleClick, which renames two
    // labels.
    titleText.setText(((TextView) view).getText());

// Records the new selection as a sub-item so the next click restores it to black.
tv = (TextView) view;
    lastNormal = false;
    // The view's tag must be set: getTag().toString() throws a NullPointerException on a null tag;
    // the tag string picks the fragment in openFragment.
    openFragment(((TextView) view).getTag().toString());
}
//the function to handle the items click in the menu
    public void handleClick(View view) {
        if(tv!=null) {
        tv.setTextColor(getResources().getColor(R.color.golden));
        if (lastNormal)
            tv.setBackgroundColor(getResources().getColor(R.color.purble));
        else
            tv.setBackgroundColor(getResources().getColor(android.R.color.black));
    }
        drawer.closeDrawer(GravityCompat.START);
        ((TextView) view).setBackgroundColor(getResources().getColor(R.color.golden));
        ((TextView) view).setTextColor(getResources().getColor(R.color.purble));

        // Two labels get a different title: "Calender Appointements" shows "Appointments" and
        // "Offers" shows "Special Offer"; any other label is shown as is.
        String text = ((TextView) view).getText().toString();
        if(text.equals("Calender Appointements"))
            titleText.setText("Appointments");
        else if(text.equals("Offers"))
            titleText.setText("Special Offer");
        else
            titleText.setText(text);
        tv = (TextView) view;
        // Marks this item as top-level so it later reverts to the purble background.
        lastNormal = true;
        openFragment(((TextView) view).getTag().toString());
    }
//the function to handle the menu close  click in the menu
    public void closeDrawer(View view) {
        drawer.closeDrawer(GravityCompat.START);
    }
//the function to open the menu item (will replace the fragment with the suitable one )
    public void openFragment(String tag) {
        // Starts from BookingFrag, so an unknown tag or a missing connection both load
        // BookingFrag; for example tag "gallery" while offline shows the offline toast and opens
        // BookingFrag.
        Fragment fragment = null;
        Class fragmentClass = BookingFrag.class;
        // isNetworkAvailable also shows the offline toast itself, so no message is needed here.
        if (isNetworkAvailable()) {
            switch (tag) {
                case "booking":
                    fragmentClass = BookingFrag.class;
                    break;
                case "clients":
                    fragmentClass = ClientsFragment.class;
                    break;
                case "information":
                    fragmentClass = BusinessInfoFrag.class;
                    break;
                case "hours":
                    fragmentClass = WorkingHoursFrag.class;
                    break;
                case "gallery":
                    fragmentClass = GalleryFragment.class;
                    break;
                case "appointments":
                    fragmentClass = TodayAppointFrag.class;
                    break;
                case "history":
                    fragmentClass = BookingHistory.class;
                    break;
                case "calender":
                    fragmentClass = CalenderFragment.class;
                    break;
                case "services":
                    fragmentClass = ServiceListFrag.class;
                    break;
                case "therapists":
                    fragmentClass = TherapistListFrag.class;
                    break;
                case "payment":
                    fragmentClass = PaymentSettingFrag.class;
                    break;
                case "card":
                    fragmentClass = CreaditCardFrag.class;
                    break;
                case "offers":
                    fragmentClass = SpecialOfferList.class;
                    break;
                case "account":
                    fragmentClass = AccountFragment.class;
                    break;
                case "location":
                    fragmentClass = LocationFragment.class;
                    break;
            }
        }
        // If newInstance throws, fragment stays null and is still passed to replace.
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Every menu navigation clears both back-navigation flags.
        bookingOpened = false;
        todayOpened = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

    }
//the function to be called after the date picker is called (change the text in the requester textView)
    @Override
    public void returnDate(String date) {
        // isUpdate picks which offer screen's fields get the date; within it two static flags
        // choose the field: isEnd and isBookEnd gives bookStart, only isBookEnd gives bookEnd,
        // only isEnd gives end, and neither gives start. The flags are read as they stand when the
        // picker returns.
        if (!SpecialOfferFrag.isUpdate) {
            if (SpecialOfferFrag.isEnd && SpecialOfferFrag.isBookEnd)
                SpecialOfferFrag.bookStart.setText(date);
            else if (!SpecialOfferFrag.isEnd && SpecialOfferFrag.isBookEnd)
                SpecialOfferFrag.bookEnd.setText(date);
            else if (SpecialOfferFrag.isEnd && !SpecialOfferFrag.isBookEnd)
                SpecialOfferFrag.end.setText(date);
            else
                SpecialOfferFrag.start.setText(date);
        } else {
            if (SpecialOfferUpdate.isEnd && SpecialOfferUpdate.isBookEnd)
                SpecialOfferUpdate.bookStart.setText(date);
            else if (!SpecialOfferUpdate.isEnd && SpecialOfferUpdate.isBookEnd)
                SpecialOfferUpdate.bookEnd.setText(date);
            else if (SpecialOfferUpdate.isEnd && !SpecialOfferUpdate.isBookEnd)
                SpecialOfferUpdate.end.setText(date);
            else
                SpecialOfferUpdate.start.setText(date);
        }
    }
//the function to launch the time picker
    public void launchPicker2(final View v) {
        // Parses a label shaped like "h:mm AM" into 24-hour values: "3:05 PM" gives hour 3 plus 12
        // = 15 and minute 5, and "12:30 AM" gives hour 0. Text without a colon, with fewer than
        // two characters after it, or with a non-numeric hour throws.
        TextView time = (TextView) v;
        String timeText = time.getText().toString();
        Calendar mcurrentTime = Calendar.getInstance();
        int mHour = Integer.valueOf(timeText.substring(0, timeText.indexOf(':')));
        int mMinute = Integer.valueOf(timeText.substring(timeText.indexOf(':') + 1, timeText.indexOf(':') + 3));
        String format = timeText.substring(timeText.length() - 2, timeText.length());
        if (format.equalsIgnoreCase("pm") && mHour != 12)
            mHour += 12;
        if (format.equalsIgnoreCase("am") && mHour == 12)
            mHour = 0;


        TimePickerDialog mTimePicker;
        // Converts the picked 24-hour time back into the label format: 15:05 becomes "3:05 PM",
        // 12:00 becomes "12:00 PM" and 0:07 becomes "12:07 AM".
        mTimePicker = new TimePickerDialog(this, R.style.TimePickerTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Keeps the 24-hour hour before conversion, because WorkingHoursFrag receives the
                // 24-hour form.
                int hour24 = selectedHour;
                String format = "AM";
                if (selectedHour == 12)
                    format = "PM";
                if (selectedHour > 12) {
                    format = "PM";
                    selectedHour -= 12;
                }
                if (selectedHour == 0) {
                    selectedHour = 12;
                    format = "AM";
                }

                // Pads single-digit minutes, so 5 becomes "05"; hours are not padded.
                String min = String.valueOf(selectedMinute);
                if (min.length() < 2) {
                    min = "0" + min;
                }
                ((TextView) v).setText(selectedHour + ":" + min + " " + format);
                // Sends the 24-hour time, for example "15:05" or "9:05", along with the view so
                // WorkingHoursFrag can tell which slot changed.
                WorkingHoursFrag.fillArray(v, hour24 + ":" + min);
            }
        }, mHour, mMinute, false);
        mTimePicker.show();
    }
//the function to change the select image
    public void changeState2(View view) {
        // The cast requires the view's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // An image with no drawable is switched to the icon with no background and zero margins
        // and reported as "1"; one with a drawable is cleared to the rectangle background with
        // vertical margins and reported as "0".
        if (((ImageView) view).getDrawable() == null) {
            ((ImageView) view).setImageResource(R.drawable.ic_action_name);
            ((ImageView) view).setBackgroundDrawable(null);
            params.setMargins(0, 0, 0, 0);
            ((ImageView) view).setLayoutParams(params);
            WorkingHoursFrag.fillOffArray(view, "1");
        } else {

            ((ImageView) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_background));
            ((ImageView) view).setImageResource(0);
            // getDimension returns pixels for the _10sdp resource, truncated to an int for the
            // margins.
            int margin = (int) (getResources().getDimension(R.dimen._10sdp));
            params.setMargins(0, margin, 0, margin);
            ((ImageView) view).setLayoutParams(params);
            WorkingHoursFrag.fillOffArray(view, "0");
        }
    }
//the function to check the network state
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean connect = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        if (!connect) {
            // The offline message language follows Splash.isEnglish.
            if (Splash.isEnglish)
                Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
        }
        return connect;
    }
//the function to handle the logout function
    public void logOUT(View view) {
        // Runs the request through AsyncCallWS2 so the network call stays off the UI thread.
        if (isNetworkAvailable()) {
            AsyncCallWS2 task = new AsyncCallWS2();
            task.execute();
        } else {
            if (Splash.isEnglish)
                Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, "تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
        }
    }

    public void onProcess2() {
        // Cleared first, so a reply left over from an earlier call is never parsed as this one's
        // result.
        result = "";
        // The SOAP action is the namespace, then "#", then the method name.
        String SOAP_ACTION = main.NAMESPACE + "#User_Device_Insert";
        String METHOD_NAME = "User_Device_Insert";
        String NAMESPACE = main.NAMESPACE;
        String URL = main.URL;

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            // Builds a one-object JSON array describing this user and device, sent as a string in
            // the json_params property.
            JSONArray jsonArray = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("user_id", userID);
            // getToken can return null before a token exists; JSONObject.put with a null value
            // leaves the key out.
            object.put("ud_token_id", FirebaseInstanceId.getInstance().getToken());
            object.put("ud_os_type", "android");
            // Sent as the SDK level, " V ", then the release string.
            object.put("ud_os_version", Build.VERSION.SDK_INT + " V " + Build.VERSION.RELEASE);
            object.put("ud_device_type", Build.MANUFACTURER + " " + Build.MODEL);
            object.put("ud_app_version", 1);
            object.put("ud_loginstate", 0);
            // firstInstallTime is in milliseconds since the epoch; getYear counts from 1900 and
            // getMonth is zero-based, hence +1900 and +1, and parts are not zero-padded, so March
            // 5 gives "-3-5".
            Date installDate = new Date(getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime);
            object.put("ud_installed_date", (installDate.getYear() + 1900) + "-" + (installDate.getMonth() + 1) + "-" + installDate.getDate());
            jsonArray.put(object);
            Request.addProperty("json_params", jsonArray.toString());
            // Builds a SOAP 1.1 envelope and posts it to main.URL; transport.call blocks, which is
            // why it runs from doInBackground.
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(SOAP_ACTION, soapEnvelope);
            // result is only replaced on a non-null response. After a failure it stays "", which
            // fetchData2 shows as a connection error.
            if (soapEnvelope.getResponse() != null) {
                result = soapEnvelope.getResponse().toString();
            }
        } catch (Exception ex) {
            Log.d("reqresult", ex.toString());
        }
    }
//the function to fetch the results from the success query and act depending on it
    public void fetchData2() {
        try {
            Log.d("reqresult", result);
        } catch (Exception ex) {
        }

        try {
            // An empty or non-JSON result, or an empty array at index 0, throws JSONException and
            // leads to the toast below.
            JSONArray jsonMainNode = new JSONArray(result);
            //you could check the json array length over here to check the result
            int lengthJsonArr = jsonMainNode.length();
            JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
            // Only the string "true" in error_msg of the first object logs the user out; any other
            // value leaves the screen as it is.
            if (jsonChildNode.getString("error_msg").equals("true")) {
                // commit writes synchronously, so the cleared flag is stored before main starts.
                this.editor.putBoolean("login", false);
                this.editor.commit();
                finish();
                Intent intent = new Intent(this, main.class);
                // These flags clear the existing task, so back from main cannot return to this
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (JSONException e) {
            Toast.makeText(this, "Connection error , please try again", Toast.LENGTH_SHORT).show();
        }

    }
//helping function to fetch data on thread
    private class AsyncCallWS2 extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a worker thread; its only output is the result field.
            onProcess2();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground; any exception from fetchData2 other than
            // the JSONException it handles is logged here.
            dialog.dismiss();
            super.onPostExecute(result);
            try {
                fetchData2();
            } catch (Exception ex) {
                Log.d("reqresult", ex.toString());
            }
        }
}
}
