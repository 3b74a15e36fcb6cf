/*
 * Checks the therapist side of bookings. Before each test, four bookings are seeded through
 * BookingsTest.business, and a therapist session for user 2 opens TherapistMenu. Tests move
 * between its fragments with menu and read rows and detail fields through the BookingsTest
 * helpers. They confirm state changes in the booking_details and bookings tables, whose row
 * indexes follow seeding order (Amal 0, Bana 1).
 */
package com.solvovel.ladycarepartner;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.solvovel.ladycarepartner.BookingsTest.booking;
import static com.solvovel.ladycarepartner.BookingsTest.menu;
import static com.solvovel.ladycarepartner.BookingsTest.row;
import static com.solvovel.ladycarepartner.BookingsTest.rowNames;
import static com.solvovel.ladycarepartner.BookingsTest.shown;
import static com.solvovel.ladycarepartner.BookingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Therapist Sara (user 2) starts and ends her bookings, sees today, the calendar and details. */
public class TherapistBookingsTest extends AppTest {
    /**
     * Created fresh for each test; every helper and assertion reads its views from it.
     */
    TherapistMenu m;

    @Before
    public void sara() throws Exception {
        // Caro's booking is for the next day, and Bana's is seeded with state "1", already
        // started; Dana's never appears in any of this therapist's lists.
        BookingsTest.business(this, booking("Amal", "today", "0", "1:0:2") + "," + booking("Bana", "today", "1", "2:1:2") + ","
                + booking("Caro", "today+1", "0", "1:0:2") + "," + booking("Dana", "today", "0", "1:0:3"));
        loggedIn("2", "1", "1", "therapist");
        m = start(TherapistMenu.class);
    }

    /**
     * Returns one column of the given table row as text, so states are compared as strings such as
     * "1".
     */
    String state(String table, int index, String column) {
        return rows(table).get(index).get(column);
    }

    /**
     * Reads a field of whichever fragment fills flContent; used once BookingDetailsFrag is shown.
     */
    String details(int id) {
        return text(m.findViewById(R.id.flContent), id);
    }

    @Test
    public void therapistStartsAndEndsHerBookingsAndSeesDetails() {
        assertTrue(shown(m) instanceof BookingFrag);
        assertEquals(Arrays.asList("Amal", "Bana", "Caro"), rowNames(m));
        // Today's unstarted booking offers Start, the started one offers End, and the next day's
        // booking offers no button.
        assertEquals("Start", text(row(m, "Amal"), R.id.approveBtn));
        assertEquals("End", text(row(m, "Bana"), R.id.approveBtn));
        assertEquals(View.GONE, row(m, "Caro").findViewById(R.id.approveBtn).getVisibility());

        // Start sets both the detail and the booking state to "1" and relabels the button End; End
        // then sets "2" and hides the button.
        click(row(m, "Amal").findViewById(R.id.approveBtn));
        assertEquals("1", state("booking_details", 0, "bd_state"));
        assertEquals("1", state("bookings", 0, "bm_state"));
        assertEquals("End", text(row(m, "Amal"), R.id.approveBtn));
        click(row(m, "Bana").findViewById(R.id.approveBtn));
        assertEquals("2", state("booking_details", 1, "bd_state"));
        assertEquals("2", state("bookings", 1, "bm_state"));
        assertEquals(View.GONE, row(m, "Bana").findViewById(R.id.approveBtn).getVisibility());

        // Tapping the client name opens the details, even for the next day's booking.
        click(row(m, "Caro").findViewById(R.id.clientName));
        assertTrue(shown(m) instanceof BookingDetailsFrag);
        assertEquals("Caro", details(R.id.BDFname));
        assertEquals("Caro St", details(R.id.BDFlocation));
        assertEquals("Home", details(R.id.BDFsalon));
        assertEquals("02:30 PM", details(R.id.BDFtime));
        assertEquals("Haircut", details(R.id.BDFservice));
    }

    @Test
    public void therapistTodayListsTodaysAndOpensTheTappedOne() {
        menu(m, "appointments");
        assertTrue(shown(m) instanceof TodayAppointFrag);
        // Today's list drops Caro. Starting a booking keeps the list shown and relabels the button
        // in place.
        assertEquals(Arrays.asList("Amal", "Bana"), rowNames(m));
        click(row(m, "Amal").findViewById(R.id.approveBtn));
        assertEquals("1", state("booking_details", 0, "bd_state"));
        assertTrue(shown(m) instanceof TodayAppointFrag);
        assertEquals("End", text(row(m, "Amal"), R.id.approveBtn));

        click(row(m, "Bana").findViewById(R.id.clientName));
        assertTrue(shown(m) instanceof BookingDetailsFrag);
        assertEquals("Bana", details(R.id.BDFname));
        assertEquals("Manicure", details(R.id.BDFservice));
    }

    @Test
    public void therapistCalendarOpensTheTappedBooking() {
        menu(m, "calender");
        ViewGroup list = m.findViewById(R.id.bookingArea);
        // The calendar holds only today's two bookings, in seeding order, and tapping a whole
        // entry opens its details.
        assertEquals(2, list.getChildCount());
        assertEquals("Amal", text(list.getChildAt(0), R.id.clentName));
        assertEquals("Started", text(list.getChildAt(1), R.id.state));
        click(list.getChildAt(1));
        assertTrue(shown(m) instanceof BookingDetailsFrag);
        assertEquals("Bana", details(R.id.BDFname));
        assertEquals("02:30 PM", details(R.id.BDFtime));
    }

    @Test
    public void failedStartShowsTheConnectionErrorAndKeepsTheBooking() throws Exception {
        menu(m, "appointments");
        // While offline, a start from today's list shows the connection error and stays on the
        // list.
        offline();
        ShadowToast.reset();
        click(row(m, "Amal").findViewById(R.id.approveBtn));
        assertEquals(CONNECTION_ERROR, toast());
        assertTrue(shown(m) instanceof TodayAppointFrag);

        online();
        menu(m, "booking");
        server.stop(); // the bookings screen keeps the address it was made with
        ShadowToast.reset();
        click(row(m, "Amal").findViewById(R.id.approveBtn));
        assertEquals(CONNECTION_ERROR, toast());
        assertTrue(shown(m) instanceof BookingFrag);
        // The booking stays unstarted after the failed call.
        assertEquals("0", state("booking_details", 0, "bd_state"));
    }

    @Test
    public void therapistChangesPasswordAfterFourRefusals() {
        menu(m, "theraChangePW");
        assertTrue(shown(m) instanceof TherapistChangePW);
        View save = m.findViewById(R.id.updateTherapist);
        // Each step fills one more field and expects the next refusal: old password, new password,
        // repeat, then a mismatch. The stored password stays "sara1" on users row 1 throughout.
        String[][] steps = {{"", "", ""}, {"sara1", "", ""}, {"sara1", "new1", ""}, {"sara1", "new1", "new2"}};
        int[] refusals = {R.string.Please_enter_old_password, R.string.Please_enter_new_password,
                R.string.Please_repeat_the_new_password, R.string.Password_doesnt_match};
        for (int i = 0; i < steps.length; i++) {
            type(m, R.id.oldPW, steps[i][0]);
            type(m, R.id.newPW, steps[i][1]);
            type(m, R.id.repPW, steps[i][2]);
            click(save);
            assertEquals(m.getString(refusals[i]), toast());
        }
        assertEquals("sara1", state("users", 1, "u_password"));
        // Only repPW changes, so the earlier old "sara1" and new "new1" now pass; the password
        // becomes "new1" and the change screen stays shown.
        type(m, R.id.repPW, "new1");
        click(save);
        assertEquals(m.getString(R.string.Changed_Succefuly), toast());
        assertEquals("new1", state("users", 1, "u_password"));
        assertTrue(shown(m) instanceof TherapistChangePW);
    }
}
