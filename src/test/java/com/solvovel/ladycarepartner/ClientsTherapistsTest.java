/*
 * Drives the partner's client and therapist screens through Robolectric. Each test first calls
 * partner() to create a partner, a business with three services and a logged-in MainMenu. It then
 * seeds data with service calls or loadCustomers, opens screens from the navigation drawer, and
 * checks the fragment in flContent, its row views and the stored table rows. offline() and
 * online() are toggled around actions to check that the connection error toast appears and that
 * failed calls leave stored rows as they were.
 */
package com.solvovel.ladycarepartner;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clients and their reviews; therapists listed, switched off/on, added and edited. */
public class ClientsTherapistsTest extends AppTest {
    /**
     * Set only by partner(), so screen, open and the type calls on it need partner() to have run
     * first in the same test.
     */
    private MainMenu menu;

    /**
     * Service replies here are JSON arrays, so the key is read from element 0; an empty array or a
     * missing key throws and fails the test.
     */
    private static String field(String answer, String key) throws Exception {
        return new JSONArray(answer).getJSONObject(0).getString(key);
    }

    /** Partner 1 with business 1 offering Haircut (1), Hair Coloring (2) and Manicure (3), logged in on MainMenu. */
    private void partner() throws Exception {
        // The signup reply's user_id becomes b_user_id below, which ties the business to this
        // partner.
        String uid = field(callService("User_Partner_SignUp", "u_firstname", "Hoda", "u_mobilenumber", "01100000001",
                "u_password", "pw", "u_email", "hoda@example.com", "u_country_id", "1"), "user_id");
        String bid = field(callService("Business_InsertBasic", "b_user_id", uid, "b_name", "Hoda Salon",
                "b_salonservice", "1", "b_homeservice", "0"), "business_id");
        // The catalogue ids 1, 2 and 4 become business services 1, 2 and 3 in insertion order,
        // which is why later data uses business service 3 for Manicure. Client totals come from
        // the prices inside loaded bookings, not from this 100.
        for (String service : new String[]{"1", "2", "4"})
            callService("Business_InsertService", "business_id", bid, "bs_service_id", service, "bs_duration_id", "1", "bs_price", "100");
        // Records the partner session before MainMenu starts, so the activity opens as this
        // partner with its business.
        loggedIn(uid, bid, "1", "partner");
        menu = start(MainMenu.class);
    }

    /**
     * Passes business_id 1 and user_id 1, which match only because partner() created the first
     * user and business in a fresh test. services is a JSON array of business_service_id objects,
     * and the result is the new user's u_id.
     */
    private String addTherapist(String name, String phone, String services) throws Exception {
        return field(callService("Business_InsertTherapist", "Services_json", services, "u_firstname", name,
                "u_mobilenumber", phone, "u_password", "secret", "business_id", "1", "user_id", "1"), "u_id");
    }

    private View screen(Class<? extends Fragment> expected) {
        // Whatever fragment currently fills flContent; asserting its class first makes a wrong
        // navigation fail here rather than as a later null view.
        Fragment f = menu.getSupportFragmentManager().findFragmentById(R.id.flContent);
        assertEquals(expected, f.getClass());
        return f.getView();
    }

    private View open(int menuItem, Class<? extends Fragment> expected) {
        click(menu.findViewById(menuItem));
        return screen(expected);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int picture(View v, int id) {
        // Robolectric records the resource id a drawable was created from, so pictures can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(View v, int id) {
        return shadowOf(v.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static View row(View screen, int list, int i) {
        // Rows are the container's direct children, and a row index past the end gives null.
        return ((ViewGroup) screen.findViewById(list)).getChildAt(i);
    }

    private static List<CheckBox> boxes(View screen) {
        ListView list = screen.findViewById(R.id.servicesList);
        List<CheckBox> out = new ArrayList<>();
        // Only the child views the ListView has laid out are collected, in on-screen order, each
        // row's CheckBox being sName.
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i).findViewById(R.id.sName));
        return out;
    }

    private static String shown(View screen) {
        StringBuilder sb = new StringBuilder();
        // Checked labels are joined in list order with ", ", giving the same format as the
        // services text on therapist rows, and "" when nothing is checked.
        for (CheckBox b : boxes(screen)) if (b.isChecked()) sb.append(sb.length() == 0 ? "" : ", ").append(b.getText());
        return sb.toString();
    }

    /** The therapist's linked services (business service id and state) as the stand-in holds them. */
    private String links(String btId) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> l : rows("therapist_services"))
            if (l.get("bts_business_therapist_id").equals(btId))
                sb.append(sb.length() == 0 ? "" : " ").append(l.get("bts_business_service_id")).append(':').append(l.get("bts_state"));
        return sb.toString();
    }

    @Test
    public void clientsShowTotalsAndRatesAndOpenTheirReviews() throws Exception {
        partner();
        // With no bookings loaded yet, the clients screen shows the noclients background instead
        // of rows.
        assertEquals(R.drawable.noclients, background(open(R.id.nav_clients, ClientsFragment.class), R.id.clentsBackGround));

        // Quotes are written as ' for readability and turned into " before loading. Two bookings
        // share a name and mobile, and the third belongs to another client.
        loadCustomers(("{'bookings':["
                + "{'business_id':'1','client_name':'Mona Adel','client_mobilenumber':'0101','booking_date':'2025-05-01','booking_time':'10:00','bm_state':'2',"
                + "'services':[{'business_service_id':'1','price':'150'},{'business_service_id':'2','price':'80'}],'review':{'rate':4,'review':'Good'}},"
                + "{'business_id':'1','client_name':'Sara Hassan','client_mobilenumber':'0102','booking_date':'2025-05-03','booking_time':'11:15',"
                + "'services':[{'business_service_id':'3','price':'60'}]},"
                + "{'business_id':'1','client_name':'Mona Adel','client_mobilenumber':'0101','booking_date':'2025-05-09','booking_time':'14:30','bm_state':'2',"
                + "'services':[{'business_service_id':'1','price':'150'}],'review':{'rate':5,'review':'Lovely place and very kind staff'}}]}")
                .replace('\'', '"'));
        View clients = open(R.id.nav_clients, ClientsFragment.class);
        // The two bookings with the same name and mobile merge into one row, so three bookings
        // give two clients.
        assertEquals(2, ((ViewGroup) clients.findViewById(R.id.clentParent)).getChildCount());
        View mona = row(clients, R.id.clentParent, 0), sara = row(clients, R.id.clentParent, 1);
        assertEquals("Mona Adel", text(mona, R.id.clientName));
        assertEquals("2", text(mona, R.id.nOfOrders));
        // 150 + 80 from the first booking plus 150 from the second gives 380.
        assertEquals("380", text(mona, R.id.totalPrice));
        // The last rate is the later booking's 5, and the average of 4 and 5 is 4.5.
        assertEquals("5", text(mona, R.id.lastRateTXT));
        assertEquals(R.drawable.fivestar, picture(mona, R.id.lastRateIMG));
        assertEquals("4.5", text(mona, R.id.avgRateTXT));
        // A 4.5 average is expected to show the four-star picture.
        assertEquals(R.drawable.fourstars, picture(mona, R.id.AVGrateIMG));
        assertEquals("Sara Hassan", text(sara, R.id.clientName));
        assertEquals("1", text(sara, R.id.nOfOrders));
        assertEquals("60", text(sara, R.id.totalPrice));
        // A client with no review gets the nostar picture for the average.
        assertEquals(R.drawable.nostar, picture(sara, R.id.AVGrateIMG));
        // The details section stays hidden until the row's indicator is clicked.
        assertEquals(View.GONE, mona.findViewById(R.id.ex).getVisibility());
        click(mona.findViewById(R.id.indicator));
        assertEquals(View.VISIBLE, mona.findViewById(R.id.ex).getVisibility());

        click(mona.findViewById(R.id.clientName));
        View reviews = screen(ClientReview.class);
        assertEquals(2, ((ViewGroup) reviews.findViewById(R.id.clientReviewParent)).getChildCount());
        // Reviews are listed newest first, so row 0 is the later booking.
        View last = row(reviews, R.id.clientReviewParent, 0), first = row(reviews, R.id.clientReviewParent, 1);
        // The title shows only a leading part of a long review, while the short review "Good"
        // below is shown whole.
        assertEquals("Lovely place and", text(last, R.id.clientName));
        assertEquals("Lovely place and very kind staff", text(last, R.id.OrderReview));
        assertEquals("2025-05-09", text(last, R.id.orderDate));
        assertEquals("14:30", text(last, R.id.orderTime));
        assertEquals("5", text(last, R.id.OrderRateTXT));
        assertEquals(R.drawable.fivestar, picture(last, R.id.OrderRateIMG));
        assertEquals("150", text(last, R.id.orderMoney));
        assertEquals("Good", text(first, R.id.clientName));
        assertEquals("4", text(first, R.id.OrderRateTXT));
        assertEquals(R.drawable.fourstars, picture(first, R.id.OrderRateIMG));
        // A booking's money is the sum of its service prices: 150 + 80 = 230.
        assertEquals("230", text(first, R.id.orderMoney));

        // The second client has no reviewed booking, so the review list is empty and the noreview
        // background is shown.
        click(row(open(R.id.nav_clients, ClientsFragment.class), R.id.clentParent, 1).findViewById(R.id.clientName));
        reviews = screen(ClientReview.class);
        assertEquals(0, ((ViewGroup) reviews.findViewById(R.id.clientReviewParent)).getChildCount());
        assertEquals(R.drawable.noreview, background(reviews, R.id.reviewBack));
    }

    @Test
    public void clientsAndReviewsWithBracketsAreListedAndAFailedLoadShowsTheConnectionError() throws Exception {
        partner();
        // Brackets in the name and review text must survive parsing, and the service carries no
        // price.
        loadCustomers(("{'bookings':[{'business_id':'1','client_name':'Mona []','booking_date':'2025-05-01','booking_time':'10:00',"
                + "'bm_state':'2','services':[{'business_service_id':'1'}],'review':{'rate':4,'review':'Lovely staff []'}}]}")
                .replace('\'', '"'));
        View clients = open(R.id.nav_clients, ClientsFragment.class);
        assertEquals("Mona []", text(row(clients, R.id.clentParent, 0), R.id.clientName));
        click(row(clients, R.id.clentParent, 0).findViewById(R.id.clientName));
        assertEquals("Lovely staff []", text(row(screen(ClientReview.class), R.id.clientReviewParent, 0), R.id.OrderReview));

        clients = open(R.id.nav_clients, ClientsFragment.class);
        // The list was loaded before going offline, so its row is still there to click.
        offline();
        // Clearing old toasts makes toast() report only what the next action shows.
        ShadowToast.reset();
        click(row(clients, R.id.clentParent, 0).findViewById(R.id.clientName));
        assertEquals(CONNECTION_ERROR, toast());
        ShadowToast.reset();
        open(R.id.nav_clients, ClientsFragment.class);
        // Reopening the clients screen fails the same way.
        assertEquals(CONNECTION_ERROR, toast());
    }

    @Test
    public void therapistsAreListedAndSwitchedOffAndOn() throws Exception {
        partner();
        // With no therapists, the list shows the notherapists background.
        assertEquals(R.drawable.notherapists, background(open(R.id.nav_therapists, TherapistListFrag.class), R.id.therapistBackGround));

        addTherapist("Nadia", "01200000001", "[{\"business_service_id\":\"1\"},{\"business_service_id\":\"2\"}]");
        // The second therapist's id is put into the bookings so that their reviews and open work
        // count for that therapist.
        String rana = addTherapist("Rana", "01200000002", "[{\"business_service_id\":\"3\"}]");
        // One completed booking from three days ago with rate 3, and one open booking for today,
        // both assigned to the second therapist.
        loadCustomers(("{'bookings':["
                + "{'business_id':'1','client_name':'Mona','booking_date':'today-3','booking_time':'10:00','bm_state':'2',"
                + "'services':[{'business_service_id':'3','bd_state':'2','therapist_user_id':'" + rana + "'}],'review':{'rate':3,'review':'Fine'}},"
                + "{'business_id':'1','client_name':'Sara','booking_date':'today','booking_time':'09:00','bm_state':'1',"
                + "'services':[{'business_service_id':'3','bd_state':'1','therapist_user_id':'" + rana + "'}]}]}").replace('\'', '"'));
        View list = open(R.id.nav_therapists, TherapistListFrag.class);
        View nadia = row(list, R.id.therapistParent, 0), ranaRow = row(list, R.id.therapistParent, 1);
        assertEquals("Nadia", text(nadia, R.id.name));
        assertEquals("01200000001", text(nadia, R.id.phone));
        assertEquals("Haircut, Hair Coloring", text(nadia, R.id.services));
        // The first therapist has no reviewed booking, so the rate reads 0 with the nostar
        // picture.
        assertEquals("0", text(nadia, R.id.OrderRateTXT));
        assertEquals(R.drawable.nostar, picture(nadia, R.id.OrderRateIMG));
        assertEquals("Available", text(nadia, R.id.workingstate));
        assertTrue(((Switch) nadia.findViewById(R.id.therapistState)).isChecked());
        assertEquals("Rana", text(ranaRow, R.id.name));
        assertEquals("Manicure", text(ranaRow, R.id.services));
        assertEquals("3", text(ranaRow, R.id.OrderRateTXT));
        assertEquals(R.drawable.threestar, picture(ranaRow, R.id.OrderRateIMG));
        // Today's open booking makes the second therapist Busy, while the first therapist, with
        // none, shows Available.
        assertEquals("Busy", text(ranaRow, R.id.workingstate));
        click(nadia.findViewById(R.id.indicator));
        assertEquals(View.VISIBLE, nadia.findViewById(R.id.ex).getVisibility());

        ((Switch) ranaRow.findViewById(R.id.therapistState)).setChecked(false);
        // Runs the queued work so the state change and its reply finish before the assertions.
        idle();
        assertEquals("Changed successfully", toast());
        // bt_state is read in insertion order: the first therapist stays 1 and the switched one
        // becomes 0.
        assertEquals("1 0", rows("therapists").get(0).get("bt_state") + " " + rows("therapists").get(1).get("bt_state"));
        // Fetched again because the list is rebuilt after the change, and the rebuilt row's switch
        // must show the stored off state.
        list = screen(TherapistListFrag.class);
        Switch reloaded = row(list, R.id.therapistParent, 1).findViewById(R.id.therapistState);
        assertFalse(reloaded.isChecked());
        reloaded.setChecked(true);
        idle();
        assertEquals("1", rows("therapists").get(1).get("bt_state"));
        assertTrue(((Switch) row(screen(TherapistListFrag.class), R.id.therapistParent, 1).findViewById(R.id.therapistState)).isChecked());
    }

    @Test
    public void addedTherapistHasTheCheckedServicesAndLogsIn() throws Exception {
        partner();
        click(open(R.id.nav_therapists, TherapistListFrag.class).findViewById(R.id.addThera));
        View add = screen(TherapistDetailsFrag.class);
        List<CheckBox> boxes = boxes(add);
        // There is one box per business service, in insertion order, and none is checked on a new
        // therapist.
        assertEquals(3, boxes.size());
        assertEquals("Haircut Hair Coloring Manicure", boxes.get(0).getText() + " " + boxes.get(1).getText() + " " + boxes.get(2).getText());
        assertEquals("", shown(add));
        click(add.findViewById(R.id.checkall));
        assertEquals("Haircut, Hair Coloring, Manicure", shown(add));
        click(add.findViewById(R.id.uncheckall));
        assertEquals("", shown(add));

        View save = add.findViewById(R.id.updateTherapist);
        // Required fields are checked in order: name, then phone, then password, then at least one
        // service.
        click(save);
        assertEquals("Please enter name", toast());
        type(menu, R.id.theraName, "Layla");
        click(save);
        assertEquals("Please enter phone", toast());
        type(menu, R.id.theraPhone, "01200000009");
        click(save);
        assertEquals("Please enter password", toast());
        type(menu, R.id.theraPW, "layla1");
        click(save);
        assertEquals("Select at least one service", toast());
        // Refused saves add no user, so only the partner's row exists.
        assertEquals(1, rows("users").size());

        click(add.findViewById(R.id.checkall));
        // After checking all boxes, this unchecks Hair Coloring.
        click(boxes(add).get(1));
        assertEquals("Haircut, Manicure", shown(add));
        click(save);
        // A successful save goes back to the therapist list.
        View list = screen(TherapistListFrag.class);
        assertEquals("Layla", text(row(list, R.id.therapistParent, 0), R.id.name));
        assertEquals("Haircut, Manicure", text(row(list, R.id.therapistParent, 0), R.id.services));
        Map<String, String> layla = rows("users").get(1);
        assertEquals("therapist 01200000009 layla1", layla.get("u_type") + " " + layla.get("u_mobilenumber") + " " + layla.get("u_password"));
        // Business therapist 1 gets links to services 1 and 3, both with state 1, and no link for
        // Hair Coloring.
        assertEquals("1:1 3:1", links("1"));

        // The typed mobile and password must log in as a therapist, open TherapistMenu and store
        // the type and id in preferences.
        login logIn = start(login.class);
        type(logIn, R.id.loginmobile, "01200000009");
        type(logIn, R.id.loginpassword, "layla1");
        click(logIn.findViewById(R.id.openBusi));
        next(TherapistMenu.class);
        assertEquals("therapist " + layla.get("u_id"), pref().getString("type", "") + " " + pref().getString("id", ""));
    }

    @Test
    public void editedTherapistKeepsNewNamePhoneAndServices() throws Exception {
        partner();
        String nadia = addTherapist("Nadia", "01200000001", "[{\"business_service_id\":\"1\"},{\"business_service_id\":\"2\"}]");
        // Switches off link 2 (the second service) through the service, so the edit screen starts
        // with only Haircut checked.
        callService("Business_UpdateTherapist", "u_id", nadia, "u_firstname", "Nadia", "u_mobilenumber", "01200000001", "user_id", "1",
                "insert_Services_json", "[]", "update_Services_json", "[{\"bts_id\":\"2\",\"bts_state\":0}]");
        click(row(open(R.id.nav_therapists, TherapistListFrag.class), R.id.therapistParent, 0).findViewById(R.id.name));
        View edit = screen(UpdateTherapist.class);
        assertEquals("Nadia", text(edit, R.id.theraName));
        assertEquals("01200000001", text(edit, R.id.theraPhone));
        assertEquals("Haircut", shown(edit));

        type(menu, R.id.theraName, "Nadia Samir");
        type(menu, R.id.theraPhone, "01200000005");
        List<CheckBox> boxes = boxes(edit);
        // Each click toggles one box: Haircut goes off, and Hair Coloring and Manicure go on.
        click(boxes.get(0));
        click(boxes.get(1));
        click(boxes.get(2));
        assertEquals("Hair Coloring, Manicure", shown(edit));
        click(edit.findViewById(R.id.updateTherapist));

        View list = screen(TherapistListFrag.class);
        assertEquals("Nadia Samir", text(row(list, R.id.therapistParent, 0), R.id.name));
        assertEquals("Hair Coloring, Manicure", text(row(list, R.id.therapistParent, 0), R.id.services));
        Map<String, String> u = rows("users").get(1);
        assertEquals("Nadia Samir 01200000005", u.get("u_firstname") + " " + u.get("u_mobilenumber"));
        // Link 1 goes to 0, link 2 is turned back to 1 instead of getting a new row, and Manicure
        // gets a new link with state 1.
        assertEquals("1:0 2:1 3:1", links("1"));
    }

    @Test
    public void therapistCallsThatFailShowTheConnectionError() throws Exception {
        partner();
        // Brackets in a therapist name must survive the list parsing later in this test.
        addTherapist("Nadia []", "01200000001", "[{\"business_service_id\":\"1\"}]");
        offline();
        View list = open(R.id.nav_therapists, TherapistListFrag.class);
        assertEquals(CONNECTION_ERROR, toast());
        // A failed load leaves the list empty even though a therapist exists.
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.therapistParent)).getChildCount());
        ShadowToast.reset();
        click(list.findViewById(R.id.addThera));
        View add = screen(TherapistDetailsFrag.class);
        assertEquals(CONNECTION_ERROR, toast());
        // Check all and uncheck all run with no boxes loaded, and must not throw.
        click(add.findViewById(R.id.checkall));
        click(add.findViewById(R.id.uncheckall));

        online();
        click(open(R.id.nav_therapists, TherapistListFrag.class).findViewById(R.id.addThera));
        add = screen(TherapistDetailsFrag.class);
        type(menu, R.id.theraName, "Layla");
        // This mobile already belongs to the first therapist, so the save is refused.
        type(menu, R.id.theraPhone, "01200000001");
        type(menu, R.id.theraPW, "layla1");
        click(add.findViewById(R.id.checkall));
        click(add.findViewById(R.id.updateTherapist));
        assertEquals("This mobile number is already registered", toast());
        offline();
        click(add.findViewById(R.id.updateTherapist));
        assertEquals(CONNECTION_ERROR, toast());
        // A failed save keeps the details screen open instead of going back to the list.
        screen(TherapistDetailsFrag.class);

        online();
        list = open(R.id.nav_therapists, TherapistListFrag.class);
        assertEquals("Nadia []", text(row(list, R.id.therapistParent, 0), R.id.name));
        offline();
        ShadowToast.reset();
        ((Switch) row(list, R.id.therapistParent, 0).findViewById(R.id.therapistState)).setChecked(false);
        idle();
        assertEquals(CONNECTION_ERROR, toast());
        // A failed switch change leaves the stored bt_state at 1.
        assertEquals("1", rows("therapists").get(0).get("bt_state"));
        ShadowToast.reset();
        click(row(list, R.id.therapistParent, 0).findViewById(R.id.name));
        screen(UpdateTherapist.class);
        assertEquals(CONNECTION_ERROR, toast());

        online();
        click(row(open(R.id.nav_therapists, TherapistListFrag.class), R.id.therapistParent, 0).findViewById(R.id.name));
        View edit = screen(UpdateTherapist.class);
        // This is the partner's own mobile, so it counts as already registered.
        type(menu, R.id.theraPhone, "01100000001");
        click(edit.findViewById(R.id.updateTherapist));
        assertEquals("This mobile number is already registered", toast());
        offline();
        click(edit.findViewById(R.id.updateTherapist));
        assertEquals(CONNECTION_ERROR, toast());
        screen(UpdateTherapist.class);
        // Neither the refused save nor the failed save changed the stored mobile.
        assertEquals("01200000001", rows("users").get(1).get("u_mobilenumber"));
    }

    @Test
    public void editedTherapistStillNeedsAServiceAfterARefusedSave() throws Exception {
        partner();
        addTherapist("Nadia", "01200000001", "[{\"business_service_id\":\"1\"},{\"business_service_id\":\"2\"}]");
        click(row(open(R.id.nav_therapists, TherapistListFrag.class), R.id.therapistParent, 0).findViewById(R.id.name));
        View edit = screen(UpdateTherapist.class);
        assertEquals("Haircut, Hair Coloring", shown(edit));
        View save = edit.findViewById(R.id.updateTherapist);
        type(menu, R.id.theraPhone, "01100000001");
        click(save);
        // The save is refused for the duplicate mobile, and the edit screen stays open.
        assertEquals("This mobile number is already registered", toast());

        click(boxes(edit).get(0));
        click(boxes(edit).get(1));
        assertEquals("", shown(edit));
        type(menu, R.id.theraPhone, "01200000001");
        click(save);
        // The edit screen uses its own wording for this message, which differs from the add
        // screen's.
        assertEquals("Select one service at least", toast());
        screen(UpdateTherapist.class);
        // Neither refused save changed the therapist's service links.
        assertEquals("1:1 2:1", links("1"));
    }
}
