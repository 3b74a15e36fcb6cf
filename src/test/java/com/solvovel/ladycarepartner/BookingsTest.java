/*
 * Drives the partner's booking screens in Robolectric against the local service. business() clears
 * the fragments' static fields, creates a partner, a business, two business services and two
 * therapists through soap() calls, then loads customer bookings that booking() builds as JSON.
 * partner() runs that setup before logging in and starting MainMenu, so the first screen finds the
 * data when it loads. Each test moves between screens through drawer tags and row clicks, reads
 * row text by view id, and checks the booking_details and bookings rows the service stored after a
 * therapist is assigned or a booking is ended.
 */
package com.solvovel.ladycarepartner;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.stacktips.view.DayView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The partner's bookings, assigning therapists, today, history and the calendar. */
public class BookingsTest extends AppTest {

    /**
     * kv holds alternating parameter names and values. The test fails, with the method name and
     * the raw reply in the message, unless the reply contains "true" in quotes.
     */
    static void soap(String method, Object... kv) throws Exception {
        String r = callService(method, kv);
        assertTrue(method + ": " + r, r.contains("\"true\""));
    }

    /**
     * Partner Nour (user 1) with business 1, its services Haircut (1) and Manicure (2), therapists Sara
     * (user 2: both services) and Huda (user 3: Haircut), as the sign-up screens create them; then the
     * customers' bookings. The app's statics start as in a new process.
     */
    static void business(AppTest t, String bookings) throws Exception {
        // These fields are static, so they outlive one test's activity within the same JVM; they
        // are set back to null or zero before any data is created.
        BookingFrag.booking = null;
        BookingFrag.openIndex = 0;
        BookingFrag.openID = null;
        BookingDetailsFrag.detailsLAST = null;
        CalenderFragment.bookIndex = 0;
        // The ids used below assume these calls run in this order with nothing created before
        // them: partner user 1, business 1, business services 1 and 2, then therapist users 2 and
        // 3.
        soap("User_Partner_SignUp", "u_firstname", "Nour", "u_lastname", "", "u_country_id", "1",
                "u_mobilenumber", "0100", "u_password", "nour1", "u_email", "nour@x.com");
        soap("Business_InsertBasic", "b_name", "Nour Salon", "b_salonservice", "1", "b_homeservice", "0", "b_user_id", "1");
        // Catalogue services 1 and 4 become business services 1 and 2. The tests expect them to
        // show as Haircut and Manicure.
        for (String service : new String[]{"1", "4"})
            soap("Business_InsertService", "business_id", "1", "bs_service_id", service, "bs_price", "150",
                    "bs_duration_id", "1", "bs_notes", "", "user_id", "1");
        // Services_json holds business service ids: Sara is linked to both services, and Huda only
        // to business service 1.
        soap("Business_InsertTherapist", "Services_json", "[{\"business_service_id\":\"1\"},{\"business_service_id\":\"2\"}]",
                "u_firstname", "Sara", "u_mobilenumber", "0101", "u_password", "sara1", "business_id", "1", "user_id", "1");
        soap("Business_InsertTherapist", "Services_json", "[{\"business_service_id\":\"1\"}]",
                "u_firstname", "Huda", "u_mobilenumber", "0102", "u_password", "huda1", "business_id", "1", "user_id", "1");
        // With an empty bookings string the array is empty, which gives a business that has no
        // bookings.
        t.loadCustomers("{\"bookings\":[" + bookings + "]}");
    }

    /** One customer booking at 14:30 for business 1; services are "bsId:bdState:therapistUserId" or "bsId". */
    static String booking(String client, String date, String bmState, String... services) {
        // Example: services "1:1:3" and "2" give
        // {"business_service_id":"1","bd_state":"1","therapist_user_id":"3"},{"business_service_id":"2"}.
        // Every entry needs either one field or three fields, because p[2] is read whenever a
        // colon is present.
        StringBuilder s = new StringBuilder();
        for (String sv : services) {
            String[] p = sv.split(":");
            s.append(s.length() == 0 ? "" : ",").append("{\"business_service_id\":\"").append(p[0]).append('"');
            if (p.length > 1) s.append(",\"bd_state\":\"").append(p[1]).append("\",\"therapist_user_id\":\"").append(p[2]).append('"');
            s.append('}');
        }
        // date is passed on untouched, so relative forms such as "today+1" and ISO dates both
        // reach loadCustomers. The time is always 14:30, which is why the screens are expected to
        // show 02:30 PM.
        return "{\"business_id\":\"1\",\"client_name\":\"" + client + "\",\"client_address\":\"" + client + " St\","
                + "\"booking_date\":\"" + date + "\",\"booking_time\":\"14:30\",\"booking_type\":\"Home\","
                + "\"bm_state\":\"" + bmState + "\",\"services\":[" + s + "]}";
    }

    /**
     * The fragment currently shown in the flContent container, used to tell which screen a click
     * led to.
     */
    static Fragment shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The list rows (booking_layout) of a bookings screen, by client name. */
    static View row(Activity a, String client) {
        // Returns the first row whose clientName matches, or null. A caller that asks for a
        // missing client fails with a NullPointerException on the next findViewById.
        ViewGroup list = a.findViewById(R.id.bookingParent);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.clientName).equals(client)) return list.getChildAt(i);
        return null;
    }

    /**
     * Names in the order the rows appear, so tests can check how a screen sorts its bookings.
     */
    static List<String> rowNames(Activity a) {
        ViewGroup list = a.findViewById(R.id.bookingParent);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.clientName));
        return names;
    }

    /**
     * The drawer items are found by view tag inside drawer_layout. The tags used here are
     * "booking", "appointments", "history" and "calender".
     */
    static void menu(Activity a, String tag) {
        click(a.findViewById(R.id.drawer_layout).findViewWithTag(tag));
    }

    /** The partner's menu, opened with the business and these bookings. */
    MainMenu partner(String bookings) throws Exception {
        business(this, bookings);
        loggedIn("1", "1", "1", "partner");
        return start(MainMenu.class);
    }

    String detail(int bdId, String column) {
        // Treats the booking_details list as ordered by id starting at 1, so detail(3, ...) reads
        // index 2.
        return rows("booking_details").get(bdId - 1).get(column);
    }

    int background(MainMenu m, int id) {
        // The drawable resource the background was inflated from, compared against R.drawable ids.
        return shadowOf(m.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void partnerSeesBookingsAndAssignsTherapists() throws Exception {
        // Mona (state 0) has no therapists yet; Laila (state 1) has Haircut assigned to Huda and
        // Manicure to Sara; Rana has state 2. Their details are ids 1–2, 3–4 and 5.
        MainMenu m = partner(booking("Mona", "today+1", "0", "1", "2") + ","
                + booking("Laila", "today+2", "1", "1:1:3", "2:0:2") + "," + booking("Rana", "today+3", "2", "1"));
        assertTrue(shown(m) instanceof BookingFrag);
        assertEquals(Arrays.asList("Mona", "Laila", "Rana"), rowNames(m));
        View mona = row(m, "Mona");
        assertEquals("Haircut, Manicure", text(mona, R.id.serviceList));
        assertEquals(LocalDate.now().plusDays(1).toString(), text(mona, R.id.date));
        assertEquals("02:30 PM", text(mona, R.id.time));
        assertEquals("Home", text(mona, R.id.type));
        assertEquals("Mona St", text(mona, R.id.location));
        assertEquals(View.GONE, mona.findViewById(R.id.ex).getVisibility());
        click(mona.findViewById(R.id.indicator));
        assertEquals(View.VISIBLE, mona.findViewById(R.id.ex).getVisibility());
        // A booking in state 2 does not open details, so the list stays shown.
        click(row(m, "Rana").findViewById(R.id.clientName));
        assertTrue(shown(m) instanceof BookingFrag);

        click(mona.findViewById(R.id.clientName));
        assertTrue(shown(m) instanceof OrderDetails);
        assertEquals("Mona", text(m.findViewById(R.id.flContent), R.id.name));
        ListView services = m.findViewById(R.id.ordersList);
        // The services list fills after a call to the service, so the test polls until both rows
        // exist.
        waitFor(() -> services.getChildCount() == 2);
        Spinner haircut = services.getChildAt(0).findViewById(R.id.therapistNames);
        assertEquals("Haircut", text(services.getChildAt(0), R.id.serviceName));
        // Haircut offers both linked therapists, Sara first; Manicure offers only Sara.
        assertEquals(2, haircut.getCount());
        assertEquals("Sara", haircut.getItemAtPosition(0));
        assertEquals("Huda", haircut.getItemAtPosition(1));
        assertEquals(1, ((Spinner) services.getChildAt(1).findViewById(R.id.therapistNames)).getCount());
        // idle() lets the spinner's selection listener run before Assign reads the choice.
        haircut.setSelection(1);
        idle();
        click(m.findViewById(R.id.assignTherapists));
        assertEquals("Assigned Successfully", toast());
        assertTrue(shown(m) instanceof BookingFrag);
        // Mona's Haircut (detail 1) goes to Huda, who was picked. Her Manicure (detail 2) goes to
        // Sara, the only and first entry.
        assertEquals("3", detail(1, "bd_therapist_user_id"));
        assertEquals("2", detail(2, "bd_therapist_user_id"));

        // A service under way: the assigned one is preselected and the confirm dialog comes first.
        click(row(m, "Laila").findViewById(R.id.clientName));
        ListView laila = m.findViewById(R.id.ordersList);
        waitFor(() -> laila.getChildCount() == 2);
        Spinner lailaHaircut = laila.getChildAt(0).findViewById(R.id.therapistNames);
        // The spinner starts on the therapist already stored for the service (user 3).
        assertEquals("Huda", lailaHaircut.getSelectedItem());
        lailaHaircut.setSelection(0);
        idle();
        click(m.findViewById(R.id.assignTherapists));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling keeps the details screen open and sends nothing, so detail 3 still holds 3.
        click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(shown(m) instanceof OrderDetails);
        assertEquals("3", detail(3, "bd_therapist_user_id"));
        click(m.findViewById(R.id.assignTherapists));
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming sends the new choice, and Laila's Haircut moves to Sara (2).
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Assigned Successfully", toast());
        assertTrue(shown(m) instanceof BookingFrag);
        assertEquals("2", detail(3, "bd_therapist_user_id"));
    }

    @Test
    public void partnerOpensTodaysBookingFromToday() throws Exception {
        // Only the booking dated today is listed. Its Manicure is detail 2, because Old's single
        // service was stored first as detail 1.
        MainMenu m = partner(booking("Old", "today-1", "0", "1") + "," + booking("Now", "today", "0", "2") + ","
                + booking("Later", "today+1", "0", "1"));
        menu(m, "appointments");
        assertTrue(shown(m) instanceof TodayAppointFrag);
        assertEquals(Arrays.asList("Now"), rowNames(m));
        click(row(m, "Now").findViewById(R.id.clientName));
        assertTrue(shown(m) instanceof OrderDetails);
        assertEquals("Now", text(m.findViewById(R.id.flContent), R.id.name));
        assertEquals(LocalDate.now().toString(), text(m.findViewById(R.id.flContent), R.id.date));
        ListView services = m.findViewById(R.id.ordersList);
        waitFor(() -> services.getChildCount() == 1);
        assertEquals("Manicure", text(services.getChildAt(0), R.id.serviceName));
        click(m.findViewById(R.id.assignTherapists));
        assertTrue(shown(m) instanceof BookingFrag);
        // Assigning without touching the spinner sends its first entry, Sara. Old's detail is left
        // null.
        assertEquals("2", detail(2, "bd_therapist_user_id"));
        assertNull(detail(1, "bd_therapist_user_id"));
    }

    @Test
    public void partnerHistoryShowsStatesAndEndsStartedBooking() throws Exception {
        MainMenu m = partner(booking("Ana", "today-2", "2", "1:2:2") + "," + booking("Bea", "today-1", "1", "1:1:3", "2:0:2") + ","
                + booking("Cat", "today", "0", "1") + "," + booking("Dina", "today+1", "3", "1") + ","
                + booking("Eve", "today+2", "4", "1"));
        menu(m, "history");
        assertTrue(shown(m) instanceof BookingHistory);
        // History lists the newest date first, the reverse of the order the bookings were
        // inserted.
        assertEquals(Arrays.asList("Eve", "Dina", "Cat", "Bea", "Ana"), rowNames(m));
        // Traced by row: Eve's state 4 shows Confirmed, Dina's 3 Canceled, Cat's 0 Opened, Bea's 1
        // Started and Ana's 2 Ended. Only the Started row, index 3, shows the End button.
        String[] states = {"Confirmed", "Canceled", "Opened", "Started", "Ended"};
        for (int i = 0; i < states.length; i++) {
            View r = row(m, rowNames(m).get(i));
            assertEquals(states[i], text(r, R.id.state));
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, r.findViewById(R.id.approveBtn).getVisibility());
        }
        assertEquals("End", text(row(m, "Bea"), R.id.approveBtn));
        // Ending Bea sets her booking (the second inserted, index 1) to 2, and sets both her
        // details, ids 2 and 3, to 2. Ana's detail 1 comes first and is not checked.
        click(row(m, "Bea").findViewById(R.id.approveBtn));
        assertEquals("2", rows("bookings").get(1).get("bm_state"));
        assertEquals("2", detail(2, "bd_state"));
        assertEquals("2", detail(3, "bd_state"));
        assertTrue(shown(m) instanceof BookingHistory);
        assertEquals("Ended", text(row(m, "Bea"), R.id.state));
        assertEquals(View.GONE, row(m, "Bea").findViewById(R.id.approveBtn).getVisibility());
    }

    /** The shown day cell of the calendar for date, or null when its month is not shown. */
    static DayView day(Activity a, LocalDate date) {
        // The calendar can hold more than one cell with the same day number, such as days of the
        // next or previous month. A cell is therefore taken only when it is visible and its own
        // date formats to the same yyyy-MM-dd.
        ArrayList<View> cells = new ArrayList<>();
        a.findViewById(R.id.calender).findViewsWithText(cells, String.valueOf(date.getDayOfMonth()), View.FIND_VIEWS_WITH_TEXT);
        for (View v : cells)
            if (v instanceof DayView && v.getVisibility() == View.VISIBLE
                    && new java.text.SimpleDateFormat("yyyy-MM-dd").format(((DayView) v).getDate()).equals(date.toString()))
                return (DayView) v;
        return null;
    }

    @Test
    public void partnerCalendarMarksDaysAndOpensDetails() throws Exception {
        // The 15th of next month can never fall in the month shown when the calendar opens.
        LocalDate today = LocalDate.now(), next = today.plusMonths(1).withDayOfMonth(15);
        MainMenu m = partner(booking("Now", "today", "0", "1") + "," + booking("Next", next.toString(), "4", "1", "2"));
        menu(m, "calender");
        assertTrue(shown(m) instanceof CalenderFragment);
        assertTrue(day(m, today).getBackground() != null);
        // A day of the current month that has no booking: the 1st, or the 2nd when today is the
        // 1st. Its cell has no background.
        assertNull(day(m, today.getDayOfMonth() == 1 ? today.plusDays(1) : today.withDayOfMonth(1)).getBackground());
        ViewGroup list = m.findViewById(R.id.bookingArea);
        // On opening, the area under the calendar lists today's bookings only.
        assertEquals(1, list.getChildCount());
        View now = list.getChildAt(0);
        assertEquals("Now", text(now, R.id.clentName));
        // The calendar rows split the time into "2:30" and "pm", unlike the "02:30 PM" of the list
        // rows.
        assertEquals("2:30", text(now, R.id.bookTime));
        assertEquals("pm", text(now, R.id.timeFormat));
        assertEquals("Now St", text(now, R.id.clientAddress));
        assertEquals("Opened", text(now, R.id.state));

        // Moving to next month hides today's cell, and moving back hides next month's cell.
        click(m.findViewById(R.id.rightButton));
        assertNull(day(m, today));
        assertTrue(day(m, next).getBackground() != null);
        click(m.findViewById(R.id.leftButton));
        assertNull(day(m, next));
        assertTrue(day(m, today).getBackground() != null);
        click(m.findViewById(R.id.rightButton));
        // Tapping a day lists that date's bookings; Next has state 4, shown as Confirmed.
        click(day(m, next));
        assertEquals(1, list.getChildCount());
        assertEquals("Confirmed", text(list.getChildAt(0), R.id.state));
        click(list.getChildAt(0));
        assertTrue(shown(m) instanceof BookingDetailsFrag);
        View d = m.findViewById(R.id.flContent);
        assertEquals("Next", text(d, R.id.BDFname));
        assertEquals("Next St", text(d, R.id.BDFlocation));
        assertEquals("Home", text(d, R.id.BDFsalon));
        assertEquals("02:30 PM", text(d, R.id.BDFtime));
        assertEquals("Haircut, Manicure", text(d, R.id.BDFservice));
    }

    @Test
    public void partnerWithoutBookingsSeesNoBookingPictures() throws Exception {
        // With no bookings, each screen uses a placeholder drawable; history uses its own.
        MainMenu m = partner("");
        assertEquals(0, rowNames(m).size());
        assertEquals(R.drawable.nobooking, background(m, R.id.bookingback));
        menu(m, "appointments");
        assertEquals(R.drawable.nobooking, background(m, R.id.todaybookBack));
        menu(m, "history");
        assertEquals(R.drawable.nohistory, background(m, R.id.bookingback));
    }

    @Test
    public void bookingScreensListBookingsWhoseTextHoldsBrackets() throws Exception {
        // A client name holding square brackets must still be listed on all four screens.
        MainMenu m = partner(booking("Mona []", "today", "0", "1"));
        assertEquals(Arrays.asList("Mona []"), rowNames(m));
        menu(m, "appointments");
        assertEquals(Arrays.asList("Mona []"), rowNames(m));
        menu(m, "history");
        assertEquals(Arrays.asList("Mona []"), rowNames(m));
        menu(m, "calender");
        assertEquals(1, ((ViewGroup) m.findViewById(R.id.bookingArea)).getChildCount());
    }

    @Test
    public void orderDetailsKeepsThePickedTherapistAndListsAServiceWithoutTherapists() throws Exception {
        // Business service 3, catalogue service 2, is added after the menu has started, and no
        // therapist is linked to it. Mona's booking refers to it as her second service.
        MainMenu m = partner(booking("Mona", "today+1", "0", "1", "3"));
        soap("Business_InsertService", "business_id", "1", "bs_service_id", "2", "bs_price", "80",
                "bs_duration_id", "1", "bs_notes", "", "user_id", "1");
        click(row(m, "Mona").findViewById(R.id.clientName));
        ListView services = m.findViewById(R.id.ordersList);
        waitFor(() -> services.getChildCount() == 2);
        assertEquals("Hair Coloring", text(services.getChildAt(1), R.id.serviceName));
        assertEquals("No Therapists", ((Spinner) services.getChildAt(1).findViewById(R.id.therapistNames)).getSelectedItem());
        ((Spinner) services.getChildAt(0).findViewById(R.id.therapistNames)).setSelection(1);
        idle();
        // The list binds its rows again, as it does for a row scrolled back into view.
        services.invalidateViews();
        idle();
        assertEquals("Huda", ((Spinner) services.getChildAt(0).findViewById(R.id.therapistNames)).getSelectedItem());
        click(m.findViewById(R.id.assignTherapists));
        assertEquals("Assigned Successfully", toast());
        assertEquals("3", detail(1, "bd_therapist_user_id"));
        // A service whose spinner shows "No Therapists" gets no therapist.
        assertNull(detail(2, "bd_therapist_user_id"));
    }

    @Test
    public void bookingScreensShowTheConnectionErrorWhenTheyCannotLoad() throws Exception {
        MainMenu m = partner(booking("Mona", "today", "0", "1"));
        offline();
        // Clearing earlier toasts makes toast() report only what this click shows.
        ShadowToast.reset();
        click(row(m, "Mona").findViewById(R.id.clientName));
        assertEquals(CONNECTION_ERROR, toast());
        // The details screen still opens even though its list could not load.
        assertTrue(shown(m) instanceof OrderDetails);
        for (String screen : new String[]{"booking", "appointments", "history", "calender"}) {
            ShadowToast.reset();
            menu(m, screen);
            // The screen tag is the failure message, which names the screen that did not show the
            // error.
            assertEquals(screen, CONNECTION_ERROR, toast());
        }
    }

    @Test
    public void failedAssignAndEndShowTheConnectionError() throws Exception {
        // Mona's service is detail 1, and Bea's started booking is the second booking.
        MainMenu m = partner(booking("Mona", "today+1", "0", "1") + "," + booking("Bea", "today-1", "1", "1:1:3"));
        click(row(m, "Mona").findViewById(R.id.clientName));
        ListView services = m.findViewById(R.id.ordersList);
        waitFor(() -> services.getChildCount() == 1);
        offline();
        ShadowToast.reset();
        click(m.findViewById(R.id.assignTherapists));
        assertEquals(CONNECTION_ERROR, toast());
        assertTrue(shown(m) instanceof OrderDetails);
        // The failed call leaves the stored assignment unchanged.
        assertNull(detail(1, "bd_therapist_user_id"));

        online();
        menu(m, "history");
        server.stop(); // the history screen keeps the address it was made with
        ShadowToast.reset();
        click(row(m, "Bea").findViewById(R.id.approveBtn));
        assertEquals(CONNECTION_ERROR, toast());
        assertTrue(shown(m) instanceof BookingHistory);
        // The failed End leaves Bea's booking in state 1.
        assertEquals("1", rows("bookings").get(1).get("bm_state"));
    }
}
