/*
 * Shows one booking's client, location, home or salon choice, time and services. It first puts a
 * back arrow on the toolbar toggle of the menu that matches the stored user type; that arrow's
 * handler restores the drawer icon and replaces the content with CalenderFragment. It then copies
 * the fields from the static booking list that detailsLAST names, converting calendar times to
 * 12-hour form.
 */
package com.solvovel.ladycarepartner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BookingDetailsFrag  extends Fragment {
    TextView location, time, service, name, salon, therapist;
    /**
     * Set by the screen that opens the details and read in onCreateView, so it must be non-null by
     * then; only "calender" selects the calendar list.
     */
    static public String detailsLAST;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_booking_details, container, false);
        // Cleared as OrderDetails does, so Back returns to the list the details came from.
        MainMenu.bookingOpened = false;
        String type  = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("type", "");
        name = v.findViewById(R.id.BDFname);
        location = v.findViewById(R.id.BDFlocation);
        time = v.findViewById(R.id.BDFtime);
        service = v.findViewById(R.id.BDFservice);
        salon = v.findViewById(R.id.BDFsalon);
        // "therapist" uses TherapistMenu's toggle, any other type, including an empty one, MainMenu's.
        if(!type.equals("therapist")){
                // The drawer icon is switched off so the home-as-up back arrow shows in its place.
                MainMenu.toggle.setDrawerIndicatorEnabled(false);
                final Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back, getActivity().getTheme());
                MainMenu.toggle.setHomeAsUpIndicator(drawable);
                MainMenu.toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The drawer icon is turned back on before leaving, so the calendar screen
                        // shows the menu icon again.
                        MainMenu.toggle.setDrawerIndicatorEnabled(true);
                        Fragment fragment = null;
                        Class fragmentClass;
                        fragmentClass = CalenderFragment.class;
                        try {
                            fragment = (Fragment) fragmentClass.newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // The details screen is replaced, not kept on the back stack.
                        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                    }

                });
        }
        else{
                final Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back, getActivity().getTheme());
                TherapistMenu.toggle.setHomeAsUpIndicator(drawable);
                TherapistMenu.toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TherapistMenu.toggle.setDrawerIndicatorEnabled(true);
                        Fragment fragment = null;
                        Class fragmentClass;
                        fragmentClass = CalenderFragment.class;
                        try {
                            fragment = (Fragment) fragmentClass.newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                    }

                });
        }
        // The data comes from the screen the details were opened from: CalenderFragment.booking at
        // bookIndex (24-hour times) for "calender", else BookingFrag.booking at openIndex, whose
        // times are already in 12-hour form. The chosen list must already hold that index.
        if (detailsLAST.equals("calender")) {
                name.setText(CalenderFragment.booking.get(CalenderFragment.bookIndex).clientName);
                location.setText(CalenderFragment.booking.get(CalenderFragment.bookIndex).location);
                salon.setText(CalenderFragment.booking.get(CalenderFragment.bookIndex).homesalon);
                time.setText(format12(CalenderFragment.booking.get(CalenderFragment.bookIndex).time));
                service.setText(CalenderFragment.booking.get(CalenderFragment.bookIndex).list);
        } else {
                name.setText(BookingFrag.booking.get(BookingFrag.openIndex).clientName);
                location.setText(BookingFrag.booking.get(BookingFrag.openIndex).location);
            salon.setText(BookingFrag.booking.get(BookingFrag.openIndex).homesalon);
                time.setText(BookingFrag.booking.get(BookingFrag.openIndex).time);
                service.setText(BookingFrag.booking.get(BookingFrag.openIndex).list);
        }

        return v;
    }
    /**
     * Parses the text as 24-hour "HH:mm" and prints it as "hh:mm a" with English AM/PM, e.g.
     * "14:05" gives "02:05 PM" and "00:30" gives "12:30 AM". Because parse stops after the
     * pattern, "14:05:00" also gives "02:05 PM". Text that does not parse returns null.
     */
    private String format12(String time){
        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String _12Hour = null;
        try {
            Date _24HourDt = _24HourSDF.parse(time);
            _12Hour = _12HourSDF.format(_24HourDt);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return  _12Hour;
    }
}
