/*
 * Drives the partner's MainMenu and the therapist's TherapistMenu the way a user would, opening
 * the drawer, tapping items and pressing Back. Each step checks which fragment fills flContent,
 * the title text and the highlight colours of the chosen and previous items. The tests use the
 * shared SignInTest seeders to add a partner, a therapist, an offer and a booking dated today
 * before any screen is tapped. With the network cut, every drawer item must leave bookings showing
 * and raise a toast.
 */
package com.solvovel.ladycarepartner;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stacktips.view.DayView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static com.solvovel.ladycarepartner.SignInTest.partner;
import static com.solvovel.ladycarepartner.SignInTest.soap;
import static com.solvovel.ladycarepartner.SignInTest.therapist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The partner menu (drawer items, titles, highlight, offline, Back) and the therapist menu. */
public class MenuTest extends AppTest {
    /**
     * Formatted once when the class loads and used both as the seeded offer and booking dates and
     * as the key for finding the calendar cell to tap.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

    /**
     * Returns whatever fragment currently fills flContent, which is where both menus put the
     * screen for the chosen item.
     */
    private static Fragment shown(Activity menu) {
        return ((android.support.v4.app.FragmentActivity) menu).getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Opens the drawer and taps the item with this tag, as a user does; the drawer's closing is let finish. */
    private static TextView pick(Activity menu, String tag) {
        DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer is open at once and its item views can
        // be clicked without waiting for idle.
        drawer.openDrawer(GravityCompat.START, false);
        // Items are found by tag inside nav_drawer, so the tags in the tables below must match the
        // layout's tags.
        TextView item = menu.findViewById(R.id.nav_drawer).findViewWithTag(tag);
        click(item);
        drawer.closeDrawer(GravityCompat.START, false);
        // Returns the tapped item so callers can check its colours and later check how it looks
        // once deselected.
        return item;
    }

    /** Taps the first view showing this text, or the nearest parent that listens for taps. */
    private static void tap(Activity menu, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches a view's visible text, and only views inside the content
        // frame are searched, never the drawer. If nothing matches, get(0) throws and the test
        // fails at this point.
        menu.findViewById(R.id.flContent).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    private static int background(TextView item) {
        // Assumes the item's background is a plain ColorDrawable. Any other drawable makes the
        // cast fail.
        return ((ColorDrawable) item.getBackground()).getColor();
    }

    private MainMenu partnerMenu() throws Exception {
        // Seeds partner Sara and logs her in before the activity starts, because the menu reads
        // the session when it is created.
        loggedIn(partner("01000000001", "sara@mail.com", "Sara Salon"), "1", "1", "partner");
        return start(MainMenu.class);
    }

    /** A business with service 1, therapist Huda and an offer, and client Mona's booking of today. */
    private void businessWithABookingToday() throws Exception {
        // The id returned for therapist Huda is put into the booking's services, so the calendar
        // and booking screens can show her against the booking.
        String huda = therapist("01000000002");
        // Offer dates are all TODAY, so the offer is current and shows up on the offers list.
        soap("Special_Offer_Insert", "business_id", "1", "so_name", "Eid Offer", "so_startdate", TODAY, "so_enddate", TODAY,
                "so_booking_startdate", TODAY, "so_booking_enddate", TODAY,
                "Services_json", new JSONArray().put(new JSONObject().put("service_id", "1").put("new_price", "80")));
        loadCustomers("{\"bookings\":[{\"business_id\":\"1\",\"client_name\":\"Mona Adel\",\"booking_date\":\"today\","
                + "\"booking_time\":\"14:30\",\"bm_state\":\"0\",\"services\":[{\"business_service_id\":\"1\","
                + "\"therapist_user_id\":\"" + huda + "\"}],\"review\":{\"rate\":4,\"review\":\"Nice\"}}]}");
    }

    /**
     * Each row of the table gives a drawer tag, the fragment class it must show and the title it
     * must set.
     */
    @Test
    public void drawerItemsOpenTheirScreensWithTitlesAndHighlightAndOfflineOpenBookings() throws Exception {
        MainMenu menu = partnerMenu();
        Object[][] items = {
                {"booking", BookingFrag.class, "Bookings"}, {"appointments", TodayAppointFrag.class, "Today's Appointments"},
                {"calender", CalenderFragment.class, "Appointments"}, {"history", BookingHistory.class, "Booking History"},
                {"clients", ClientsFragment.class, "Clients"}, {"offers", SpecialOfferList.class, "Special Offer"},
                {"information", BusinessInfoFrag.class, "Business Information"}, {"hours", WorkingHoursFrag.class, "Working Hours"},
                {"gallery", GalleryFragment.class, "Gallery"}, {"services", ServiceListFrag.class, "Services"},
                {"therapists", TherapistListFrag.class, "Therapists"}, {"location", LocationFragment.class, "Location"},
                {"payment", PaymentSettingFrag.class, "Payment Settings"}, {"card", CreaditCardFrag.class, "Credit Card"},
                {"account", AccountFragment.class, "Account"}};
        // A selected item has a golden background and purple text. A deselected item gets golden
        // text back.
        int golden = menu.getResources().getColor(R.color.golden), purple = menu.getResources().getColor(R.color.purble);
        TextView titleText = menu.findViewById(R.id.titleText), last = menu.findViewById(R.id.booking);
        assertEquals("Bookings", titleText.getText().toString());
        // Tells whether the previous item was one of the first six (booking to offers), which go
        // back to purple when deselected; later items go back to black. For example, at i=6 the
        // previous item is offers, set with 5<6, so purple is expected; at i=7 the previous item
        // is information, set with 6<6, so black is expected.
        boolean lastTop = true;
        for (int i = 0; i < items.length; i++) {
            TextView chosen = pick(menu, (String) items[i][0]);
            assertEquals((String) items[i][0], items[i][1], shown(menu).getClass());
            assertEquals(items[i][2], titleText.getText().toString());
            assertEquals(golden, background(chosen));
            assertEquals(purple, chosen.getCurrentTextColor());
            // On the first pass the chosen item is bookings, which is also the starting item, so
            // there is no previous item to check.
            if (last != chosen) {
                assertEquals((String) items[i][0], lastTop ? purple : 0xFF000000, background(last));
                assertEquals(golden, last.getCurrentTextColor());
            }
            last = chosen;
            lastTop = i < 6;
        }

        // Clearing the active network makes the app see no connection. From here on, every item
        // must show bookings and toast instead of opening its own screen.
        shadowOf((ConnectivityManager) menu.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (Object[] item : items) {
            pick(menu, (String) item[0]);
            assertEquals((String) item[0], BookingFrag.class, shown(menu).getClass());
            assertEquals("No internet connection", toast());
        }
    }

    @Test
    public void backFromEachDetailScreenReturnsToItsListAndBackOnBookingsLeaves() throws Exception {
        MainMenu menu = partnerMenu();
        businessWithABookingToday();
        // Each row gives the drawer item, then what to tap (a view id or a row's text), then the
        // detail fragment expected, then the list fragment that Back must return to.
        Object[][] paths = {
                {"therapists", R.id.addThera, TherapistDetailsFrag.class, TherapistListFrag.class},
                {"therapists", "Huda", UpdateTherapist.class, TherapistListFrag.class},
                {"services", R.id.addService, ServiceDetailsFrag.class, ServiceListFrag.class},
                {"location", R.id.locationPin, MapPinFragment.class, LocationFragment.class},
                {"offers", R.id.addOFFER, SpecialOfferFrag.class, SpecialOfferList.class},
                {"offers", "Eid Offer", SpecialOfferUpdate.class, SpecialOfferList.class},
                {"account", R.id.changePW, TherapistChangePW.class, AccountFragment.class},
                {"clients", "Mona Adel", ClientReview.class, ClientsFragment.class},
                {"booking", "Mona Adel", OrderDetails.class, BookingFrag.class},
                {"appointments", "Mona Adel", OrderDetails.class, TodayAppointFrag.class},
                {"calender", "Mona Adel", BookingDetailsFrag.class, CalenderFragment.class}};
        for (Object[] path : paths) {
            pick(menu, (String) path[0]);
            // The calendar lists bookings only for a chosen day, so today's cell is clicked before
            // Mona's booking can be tapped.
            if (path[0].equals("calender")) {
                View day = find(menu.findViewById(R.id.flContent), TODAY);
                click(day);
            }
            // Integer triggers are clicked by id; strings go through tap, which searches the
            // content frame's text.
            if (path[1] instanceof Integer) click(menu.findViewById((Integer) path[1]));
            else tap(menu, (String) path[1]);
            // The trigger is used as the failure message. For an id this prints the resource
            // number.
            assertEquals(path[1].toString(), path[2], shown(menu).getClass());
            menu.onBackPressed();
            // Back pops the fragment back stack, which may be finished only after the looper runs,
            // so idle comes before the check.
            idle();
            assertEquals(path[1].toString(), path[3], shown(menu).getClass());
        }

        // Back from a top-level screen other than bookings goes to bookings with its title. Only a
        // second Back, pressed on bookings, finishes the activity.
        pick(menu, "clients");
        menu.onBackPressed();
        idle();
        assertEquals(BookingFrag.class, shown(menu).getClass());
        assertEquals("Bookings", ((TextView) menu.findViewById(R.id.titleText)).getText().toString());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    /** The calendar's cell of this day (yyyy-MM-dd). */
    private static View find(View v, String day) {
        // Depth-first search over the view tree for a DayView whose date formats to the wanted
        // day. Returns null when none is found, for example when the shown month does not contain
        // that day.
        if (v instanceof DayView && new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(((DayView) v).getDate()).equals(day))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), day);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void therapistMenuItemsOpenTheirScreensAndBackReturnsOrLeaves() throws Exception {
        // The partner and business are seeded but never logged in; the session below is user 2
        // with the therapist role.
        partner("01000000001", "sara@mail.com", "Sara Salon");
        businessWithABookingToday();
        loggedIn("2", "1", "1", "therapist");
        TherapistMenu menu = start(TherapistMenu.class);
        TextView titleText = menu.findViewById(R.id.titleText);
        // The therapist menu has only four items, and Change Password is one of them.
        Object[][] items = {{"appointments", TodayAppointFrag.class, "Today's Appointments"},
                {"calender", CalenderFragment.class, "Appointments"},
                {"theraChangePW", TherapistChangePW.class, "Change Password"}, {"booking", BookingFrag.class, "Bookings"}};
        TextView last = menu.findViewById(R.id.booking);
        for (Object[] item : items) {
            TextView chosen = pick(menu, (String) item[0]);
            assertEquals(item[1], shown(menu).getClass());
            assertEquals(item[2], titleText.getText().toString());
            assertEquals(menu.getResources().getColor(R.color.golden), background(chosen));
            // Unlike the partner menu, every deselected item here is expected back on purple. On
            // the first pass the previous item is bookings.
            assertEquals(menu.getResources().getColor(R.color.purble), background(last));
            last = chosen;
        }

        // From the therapist's bookings, tapping a booking opens BookingDetailsFrag, while the
        // partner's bookings open OrderDetails.
        tap(menu, "Mona Adel");
        assertEquals(BookingDetailsFrag.class, shown(menu).getClass());
        menu.onBackPressed();
        idle();
        assertEquals(BookingFrag.class, shown(menu).getClass());
        // Back from Change Password also lands on bookings, and only Back on bookings closes the
        // menu.
        pick(menu, "theraChangePW");
        menu.onBackPressed();
        idle();
        assertEquals(BookingFrag.class, shown(menu).getClass());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
