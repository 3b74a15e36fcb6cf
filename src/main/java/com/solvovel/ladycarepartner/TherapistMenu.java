/*
 * Hosts the therapist's navigation drawer and swaps fragments into flContent. onCreate sets the
 * default locale to English, shows the stored user name, builds the drawer toggle and selects the
 * booking entry through handleClick. handleClick restyles the chosen entry, restores the previous
 * one, sets the toolbar title from the entry's text and passes the entry's tag to openFragment,
 * which maps tags to fragment classes or logs out. onBackPressed closes an open drawer first.
 * Otherwise it finishes when MainMenu.bookingOpened is set, or steps back from detail screens to
 * their list screens.
 */
package com.solvovel.ladycarepartner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class TherapistMenu extends AppCompatActivity {
    /**
     * Holds the application context rather than the activity; it is assigned on each onCreate.
     */
    public static Context context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    TextView titleText, user_name;
    /**
     * Static, and reassigned on each onCreate, so it always refers to the drawer of the latest
     * instance.
     */
    static ActionBarDrawerToggle toggle;
    public static boolean bookingOpened = false;
    DrawerLayout drawer;
    /**
     * The drawer entry highlighted last; handleClick restores its colours before highlighting a
     * new one.
     */
    TextView tv = null;
    /**
     * Chooses the restore background for tv: purble when true, black otherwise.
     */
    boolean lastNormal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This changes the process-wide default locale, which affects locale-sensitive formatting
        // of numbers and dates that rely on the default.
        Locale.setDefault(Locale.ENGLISH);
        setContentView(R.layout.activity_therapist_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = getApplicationContext();
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = pref.edit();
        user_name = (TextView) findViewById(R.id.userName);
        String name = pref.getString("user_name", "");
        // A missing or empty stored name shows the "Therapist Name" placeholder instead.
        if (name.equals(""))
            user_name.setText("Therapist Name");
        else
            user_name.setText(name);
        titleText = (TextView) findViewById(R.id.titleText);
        getSupportActionBar().setTitle("");
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Context.getColor exists only from API 23, so older devices use Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            toggle.getDrawerArrowDrawable().setColor(getColor(R.color.golden));
        else
            toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.golden));
        final TextView booking = (TextView) findViewById(R.id.booking);
        // Opening through handleClick both highlights the booking entry and loads BookingFrag, so
        // the first screen matches the drawer.
        handleClick(booking);
    }

    /**
     * view must be a TextView with a non-null tag, because getTag().toString() below throws on a
     * missing tag.
     */
    public void handleClick(View view) {
        // On the first call tv is null, so there is nothing to restore.
        if (tv != null) {
            tv.setTextColor(getResources().getColor(R.color.golden));
            if (lastNormal)
                tv.setBackgroundColor(getResources().getColor(R.color.purble));
            else
                tv.setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        drawer.closeDrawer(GravityCompat.START);
        ((TextView) view).setBackgroundColor(getResources().getColor(R.color.golden));
        ((TextView) view).setTextColor(getResources().getColor(R.color.purble));
        String text = ((TextView) view).getText().toString();
        // Two entries get a title that differs from their label; every other entry uses its own
        // text as the title.
        if (text.equals("Calendar Appointments"))
            titleText.setText("Appointments");
        else if (text.equals("Offers"))
            titleText.setText("Special Offer");
        else
            titleText.setText(text);
        tv = (TextView) view;
        lastNormal = true;
        openFragment(((TextView) view).getTag().toString());
    }

    public void openFragment(String tag) {
        Fragment fragment = null;
        // BookingFrag is also the class used for any tag that no case matches.
        Class fragmentClass = BookingFrag.class;
        switch (tag) {
            case "booking":
                fragmentClass = BookingFrag.class;
                break;
            case "appointments":
                fragmentClass = TodayAppointFrag.class;
                break;
            case "calender":
                fragmentClass = CalenderFragment.class;
                break;
            case "theraChangePW":
                fragmentClass = TherapistChangePW.class;
                break;
            case "logout":
                // commit writes the flag synchronously, so it is stored before the activity
                // finishes.
                editor.putBoolean("login", false);
                editor.commit();
                finish();
                Intent login = new Intent(this, main.class);
                // NEW_TASK together with CLEAR_TASK starts main in a fresh task and clears the
                // existing one.
                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(login);
                break;


        }

        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any drawer navigation clears bookingOpened, so Back navigates rather than finishing.
        // BookingFrag sets MainMenu.bookingOpened in either menu, so that flag is the one used.
        MainMenu.bookingOpened = false;
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
    }

    /**
     * The view argument allows this method to serve as a click handler; the drawer closes
     * whichever view is passed.
     */
    public void closeDrawer(View view) {
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        if (!MainMenu.bookingOpened) {
            FragmentManager fragManager = getSupportFragmentManager();
            // The back stack count picks the fragment: with no entries, index 0 of the manager's
            // fragment list is used.
            int count = getSupportFragmentManager().getBackStackEntryCount();
            List<Fragment> fragments = fragManager.getFragments();
            Fragment frag;
            if (count > 0)
                frag = fragments.get(count - 1);
            else
                frag = fragments.get(count);
            // A details screen returns to the screen named by detailsLAST: "calender", "booking"
            // or "today".
            if (frag instanceof BookingDetailsFrag) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = null;
                if (BookingDetailsFrag.detailsLAST.equals("calender"))
                    fragmentClass = CalenderFragment.class;
                else if (BookingDetailsFrag.detailsLAST.equals("booking"))
                    fragmentClass = BookingFrag.class;
                else if (BookingDetailsFrag.detailsLAST.equals("today"))
                    fragmentClass = TodayAppointFrag.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            } else if (frag instanceof TherapistDetailsFrag || frag instanceof UpdateTherapist) {
                toggle.setDrawerIndicatorEnabled(true);
                Fragment fragment = null;
                Class fragmentClass = TherapistListFrag.class;
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            } else {
                // Any other screen goes back to booking, highlighting its entry as well.
                TextView booking = (TextView) findViewById(R.id.booking);
                handleClick(booking);
            }
        } else {
            // Reached only while MainMenu.bookingOpened is true.
            finish();
        }
    }
}
