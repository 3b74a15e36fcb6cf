/*
 * Drives the business-services screens reached from MainMenu. business() seeds a partner, a
 * business and its services through callService, and partner() also logs in. openServices() starts
 * MainMenu, taps the drawer item and keeps the activity in the menu field, which shown(), row(),
 * spinner(), pick() and save() all read, so it must run before them. The tests check list rows and
 * their expand toggle, adding a service, the form's refusals, editing a prefilled service and the
 * connection error after failed calls.
 */
package com.solvovel.ladycarepartner;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The business's services listed, added and edited through MainMenu's "services" item. */
public class ServicesTest extends AppTest {
    /**
     * Only openServices sets this field, and every view helper below dereferences it.
     */
    private MainMenu menu;

    /** Partner (user 1) with business 1 and its services: service id, price, duration id, notes. */
    static void business(String... services) throws Exception {
        // Arguments come in groups of four per service, so a count that is not a multiple of four
        // makes services[i + 3] throw. The ids "1" used here and in loggedIn refer to the partner
        // and business created by these first two calls.
        callService("User_Partner_SignUp", "u_firstname", "Sara", "u_mobilenumber", "0100", "u_password", "pw",
                "u_email", "sara@x.com", "u_country_id", "1");
        callService("Business_InsertBasic", "b_user_id", "1", "b_name", "Salon", "b_salonservice", "1");
        // For example, eight arguments give two passes, i = 0 and i = 4, and so two stored
        // services.
        for (int i = 0; i < services.length; i += 4)
            callService("Business_InsertService", "business_id", "1", "bs_service_id", services[i], "bs_price", services[i + 1],
                    "bs_duration_id", services[i + 2], "bs_notes", services[i + 3], "user_id", "1");
    }

    private void partner(String... services) throws Exception {
        // Seeding comes first, so the data is already stored when the list screen loads it.
        business(services);
        loggedIn("1", "1", "1", "partner");
    }

    private Fragment openServices() {
        menu = start(MainMenu.class);
        // The screen is opened through the drawer item, as a user would open it, and the assertion
        // fails early if some other screen took flContent.
        click(menu.findViewById(R.id.nav_services));
        assertTrue(shown() instanceof ServiceListFrag);
        return shown();
    }

    private Fragment shown() {
        // MainMenu shows each screen as a fragment in flContent, so this returns whatever the last
        // navigation put there.
        return menu.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private View row(int i) {
        // Rows are the children of serviceParent in list order, and getChildAt returns null past
        // the end.
        return ((LinearLayout) menu.findViewById(R.id.serviceParent)).getChildAt(i);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Spinner spinner(int id) {
        return (Spinner) menu.findViewById(id);
    }

    /** Waits for the spinner's choices, then picks the named one. */
    private void pick(int id, final String item) throws Exception {
        final Spinner s = spinner(id);
        // The spinner's entries arrive asynchronously, so the wait keeps the loop below from
        // finding nothing. A name that never appears leaves waitFor to give up.
        waitFor(() -> {
            for (int i = 0; i < s.getCount(); i++) if (item.equals(s.getItemAtPosition(i))) return true;
            return false;
        });
        // The selection is made without animation, and if the name appears twice the last match
        // wins.
        for (int i = 0; i < s.getCount(); i++) if (item.equals(s.getItemAtPosition(i))) s.setSelection(i, false);
        // idle lets the selection listener run; choosing a category starts a request, as the
        // offline test shows.
        idle();
    }

    private void save() {
        click(menu.findViewById(R.id.updateService));
    }

    @Test
    public void listShowsEachServiceAndARowExpands() throws Exception {
        partner("1", "150", "3", "Long hair", "4", "80", "1", "");
        openServices();
        assertEquals(2, ((LinearLayout) menu.findViewById(R.id.serviceParent)).getChildCount());
        View first = row(0);
        assertEquals("Haircut", text(first, R.id.name));
        assertEquals("Waiting", text(first, R.id.approve));
        assertEquals("0", text(first, R.id.noBooking));
        assertEquals("Hair", text(first, R.id.category));
        assertEquals("150", text(first, R.id.price));
        // The row shows labels, not the seeded ids: duration id 3 comes out as "1 hour", and
        // service id 1 as "Haircut" in the category "Hair".
        assertEquals("1 hour", text(first, R.id.duration));
        assertEquals("Manicure", text(row(1), R.id.name));
        assertEquals("80", text(row(1), R.id.price));
        // Notes are not checked in the row view; they are read from ServiceListFrag's static
        // services list, which holds the loaded entries in row order.
        assertEquals("Long hair", ServiceListFrag.services.get(0).notes);

        View details = first.findViewById(R.id.ex);
        assertEquals(View.GONE, details.getVisibility());
        // Each tap on indicator switches the ex panel between GONE and VISIBLE.
        click(first.findViewById(R.id.indicator));
        assertEquals(View.VISIBLE, details.getVisibility());
        click(first.findViewById(R.id.indicator));
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void newServiceIsStoredAndListed() throws Exception {
        partner();
        openServices();
        // When no services are stored, the list background comes from the noservices drawable.
        assertEquals(R.drawable.noservices,
                shadowOf(menu.findViewById(R.id.serviceBack).getBackground()).getCreatedFromResId());

        click(menu.findViewById(R.id.addService));
        assertTrue(shown() instanceof ServiceDetailsFrag);
        // The active switch is hidden for a new service and shown when an existing service is
        // edited.
        assertEquals(View.GONE, menu.findViewById(R.id.switchLayout).getVisibility());
        assertEquals("", text(menu.findViewById(android.R.id.content), R.id.servicePrice));
        // The category is chosen first because the service names are loaded for that category.
        pick(R.id.category, "Nails");
        pick(R.id.servName, "Pedicure");
        assertEquals(3, spinner(R.id.servName).getCount());
        type(menu, R.id.servicePrice, "120");
        pick(R.id.duration, "45 minutes");
        type(menu, R.id.serviceDesc, "With polish");
        save();

        assertTrue(shown() instanceof ServiceListFrag);
        Map<String, String> bs = rows("business_services").get(0);
        assertEquals("1", bs.get("business_id"));
        // The form stores ids rather than labels: "Pedicure" is saved as service 5 and "45
        // minutes" as duration 2.
        assertEquals("5", bs.get("bs_service_id"));
        assertEquals("120", bs.get("bs_price"));
        assertEquals("2", bs.get("bs_duration_id"));
        assertEquals("With polish", bs.get("bs_notes"));
        assertEquals("Pedicure", text(row(0), R.id.name));
        assertEquals("45 minutes", text(row(0), R.id.duration));
    }

    @Test
    public void incompleteOrRepeatedServiceIsRefused() throws Exception {
        // Each save fills one more field, so the refusals come in the form's order: category,
        // service, price, duration, and then the duplicate check against the Haircut already
        // stored.
        partner("1", "150", "3", "");
        openServices();
        click(menu.findViewById(R.id.addService));
        // Waiting for more than one category entry makes the first refusal concern the missing
        // choice, not entries that have not loaded yet.
        waitFor(() -> spinner(R.id.category).getCount() > 1);
        save();
        assertEquals("Please choose category", toast());
        pick(R.id.category, "Hair");
        save();
        assertEquals("Please choose service", toast());
        pick(R.id.servName, "Haircut");
        save();
        assertEquals("Please enter price", toast());
        type(menu, R.id.servicePrice, "90");
        save();
        assertEquals("Please choose duration", toast());
        pick(R.id.duration, "30 minutes");
        save();
        // Haircut was already seeded for this business, so the complete form is refused, stays
        // open and adds no row.
        assertEquals("This service is already added to your business", toast());
        assertTrue(shown() instanceof ServiceDetailsFrag);
        assertEquals(1, rows("business_services").size());
    }

    @Test
    public void serviceOpensPrefilledAndChangesAreStored() throws Exception {
        partner("1", "150", "3", "Long hair");
        openServices();
        click(row(0).findViewById(R.id.name));
        assertTrue(shown() instanceof ServiceDetailsFrag);
        // The service name is selected only after its list loads, so position 0 means the form is
        // not yet filled.
        waitFor(() -> spinner(R.id.servName).getSelectedItemPosition() > 0);
        assertEquals("Hair", spinner(R.id.category).getSelectedItem());
        assertEquals("Haircut", spinner(R.id.servName).getSelectedItem());
        assertEquals("1 hour", spinner(R.id.duration).getSelectedItem());
        View form = menu.findViewById(android.R.id.content);
        assertEquals("150", text(form, R.id.servicePrice));
        assertEquals("Long hair", text(form, R.id.serviceDesc));
        Switch active = (Switch) menu.findViewById(R.id.serviceActive);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.switchLayout).getVisibility());
        // The stored service is active, and unchecking the switch below is saved as bs_state "0".
        assertTrue(active.isChecked());

        pick(R.id.servName, "Blow Dry");
        type(menu, R.id.servicePrice, "170");
        pick(R.id.duration, "45 minutes");
        type(menu, R.id.serviceDesc, "Short hair");
        active.setChecked(false);
        save();

        assertTrue(shown() instanceof ServiceListFrag);
        // There is still one row, because editing updates the stored service instead of adding a
        // new one.
        assertEquals(1, rows("business_services").size());
        Map<String, String> bs = rows("business_services").get(0);
        assertEquals("3", bs.get("bs_service_id"));
        assertEquals("170", bs.get("bs_price"));
        assertEquals("2", bs.get("bs_duration_id"));
        assertEquals("Short hair", bs.get("bs_notes"));
        assertEquals("0", bs.get("bs_state"));
        assertEquals("Blow Dry", text(row(0), R.id.name));
    }

    @Test
    public void serviceWithBracketsInItsNotesIsListedAndNoRejectReasonShowsUnlessRejected() throws Exception {
        // Notes of "[]" must not stop either row from being listed.
        partner("1", "150", "3", "[]", "4", "80", "1", "");
        openServices();
        assertEquals(2, ((LinearLayout) menu.findViewById(R.id.serviceParent)).getChildCount());
        assertEquals("Haircut", text(row(0), R.id.name));
        assertEquals("Waiting", text(row(0), R.id.approve));
        // The reject reason stays hidden for a row whose status is Waiting.
        assertEquals(View.GONE, row(0).findViewById(R.id.rejectlayout).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.rejectlayout).getVisibility());
    }

    @Test
    public void failedCallsShowTheConnectionError() throws Exception {
        partner("1", "150", "3", "");
        // Going offline before the list opens makes its load fail, so the error toast appears and
        // no rows are built.
        offline();
        openServices();
        assertEquals(CONNECTION_ERROR, toast());
        assertEquals(0, ((LinearLayout) menu.findViewById(R.id.serviceParent)).getChildCount());

        online();
        // Reopening from the drawer while online reloads the list, so row 0 exists again.
        click(menu.findViewById(R.id.nav_services));
        click(row(0).findViewById(R.id.name));
        waitFor(() -> spinner(R.id.servName).getSelectedItemPosition() > 0);
        offline();
        // Toasts are reset before each offline action, so the toast checked next comes from that
        // action.
        ShadowToast.reset();
        // Choosing a category starts a request for its service names, and that request fails
        // offline.
        pick(R.id.category, "Nails");
        assertEquals(CONNECTION_ERROR, toast());
        ShadowToast.reset();
        save();
        assertEquals(CONNECTION_ERROR, toast());
        assertTrue(shown() instanceof ServiceDetailsFrag);
        // The failed save leaves the form open and the stored price unchanged.
        assertEquals("150", rows("business_services").get(0).get("bs_price"));

        click(menu.findViewById(R.id.nav_services));
        ShadowToast.reset();
        click(menu.findViewById(R.id.addService));
        assertTrue(shown() instanceof ServiceDetailsFrag);
        assertEquals(CONNECTION_ERROR, toast());
        // Both toasts shown since the last reset come from opening the new-service form offline.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
