/*
 * Covers a partner's special offers from end to end: the offers list, the new-offer form and the
 * edit form, all reached from MainMenu's offers item. Offers are seeded by calling the insert
 * service directly, and the menu is then driven with clicks, date pickers and a faked gallery
 * result. Results are read back from the offers and offer_services tables. The menu field is set
 * by openOffers, and every view helper reads it, so each test must call openOffers before those
 * helpers. Other tests check the order of validation refusals, the connection-error toasts shown
 * when offline, and how a typed price survives row recycling.
 */
package com.solvovel.ladycarepartner;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Special offers listed, created and edited through MainMenu's "offers" item. */
public class OffersTest extends AppTest {
    private MainMenu menu;

    /** A logged-in partner (user 1) with business 1 offering Haircut (150) and Manicure (80). */
    private void partner() throws Exception {
        ServicesTest.business("1", "150", "3", "", "4", "80", "1", "");
        loggedIn("1", "1", "1", "partner");
    }

    /** An offer of business 1 with an image, its dates (offer start/end, booking start/end) as days from today. */
    private void offer(String name, String services, int... days) throws Exception {
        // An 8x8 PNG is encoded as unwrapped Base64 so the seeded offer has an image to show on
        // the list and in the edit form.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The variable days are read in order as offer start, offer end, booking start and booking
        // end. Fewer than four values throws. For example, 3, 20, 1, 19 means the offer runs from
        // today+3 to today+20 and bookings from today+1 to today+19.
        callService("Special_Offer_Insert", "so_name", name, "business_id", "1", "user_id", "1", "image_ext", ".png",
                "image_encoded", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP),
                "so_startdate", day(days[0]), "so_enddate", day(days[1]),
                "so_booking_startdate", day(days[2]), "so_booking_enddate", day(days[3]), "Services_json", services);
    }

    private static Calendar cal(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over months and years, and a negative count gives a past day, which
        // the refusal test uses.
        c.add(Calendar.DATE, days);
        return c;
    }

    private static String day(int days) {
        // Locale.ENGLISH keeps the digits and format the same whatever the JVM's default locale
        // is, so these strings can be compared with what the screens show.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(cal(days).getTime());
    }

    private void openOffers() {
        menu = start(MainMenu.class);
        // Clicks the nav view directly without opening the drawer, since only the click listener
        // matters here.
        click(menu.findViewById(R.id.nav_offers));
        assertTrue(shown() instanceof SpecialOfferList);
    }

    private Fragment shown() {
        return menu.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private View view(int id) {
        return menu.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps a date field and sets the date picker it opens to today plus the given days. */
    private void pickDate(int field, int days) {
        click(view(field));
        // The date field opens a DatePickerDialog, and the latest dialog is taken as that picker.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = cal(days);
        // Calendar.MONTH is zero-based, as is the month argument of updateDate, so no adjustment
        // is needed.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The date is written into the field only when the positive button is clicked.
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void pickDates(int start, int end, int bookStart, int bookEnd) {
        // The four pickers are filled in a fixed order. Tests that change only one date call
        // pickDate on that field.
        pickDate(R.id.startdate, start);
        pickDate(R.id.enddate, end);
        pickDate(R.id.bookingstartdate, bookStart);
        pickDate(R.id.bookingenddate, bookEnd);
    }

    /** Picks an image file from the library through the "upload" text. */
    private void pickImage() throws Exception {
        pickImage(new File(menu.getCacheDir(), "offer.jpg"));
    }

    private void pickImage(File f) throws Exception {
        // Without the storage permission the upload text would not start the picker, and no result
        // intent could be taken.
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        click(view(R.id.upload));
        // Takes the intent the upload tap started for a result and answers it with RESULT_OK and
        // the file's Uri, as a gallery app would.
        Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Lets the result handling run so the chosen image is in place before the test checks or
        // saves.
        idle();
    }

    /** A service row of the offer form, once laid out. */
    private View serviceRow(final int i) throws Exception {
        final ListView list = (ListView) view(R.id.offerLIST);
        // ListView adds child views only after layout, so this waits until row i exists. Children
        // are visible rows, so i is a row on screen.
        waitFor(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    /** Types a new price into a service row, the field keeping the focus until the next tap. */
    private void price(int row, String price) throws Exception {
        EditText e = (EditText) serviceRow(row).findViewById(R.id.sNEW);
        // requestFocus must succeed so the field holds the focus while the text is set. The
        // recycling test depends on this.
        assertTrue(e.requestFocus());
        e.setText(price);
        idle();
    }

    private void check(int row, boolean on) throws Exception {
        CheckBox c = (CheckBox) serviceRow(row).findViewById(R.id.sName);
        // Clicks only when the state differs, so asking for the state a row already has is
        // harmless.
        if (c.isChecked() != on) click(c);
    }

    private Map<String, String> service(String serviceId) {
        // Returns the first stored offer service for the given service id, or null when that
        // service was not saved.
        for (Map<String, String> r : rows("offer_services")) if (serviceId.equals(r.get("sod_service_id"))) return r;
        return null;
    }

    @Test
    public void listShowsEachOfferWithDatesStateAndServices() throws Exception {
        partner();
        // Two offers with two and one services, so the service counts on the list can be told
        // apart.
        offer("Summer", "[{\"service_id\":\"1\",\"new_price\":\"120\"},{\"service_id\":\"4\",\"new_price\":\"60\"}]", 3, 20, 1, 19);
        offer("Eid", "[{\"service_id\":\"4\",\"new_price\":\"70\"}]", 5, 9, 4, 8);
        openOffers();
        LinearLayout parent = (LinearLayout) view(R.id.offerParent);
        assertEquals(2, parent.getChildCount());
        View first = parent.getChildAt(0);
        assertEquals("Summer", text(first, R.id.name));
        // A newly inserted offer is listed as Waiting.
        assertEquals("Waiting", text(first, R.id.offerApprove));
        assertEquals(day(3), text(first, R.id.so_start));
        assertEquals(day(20), text(first, R.id.so_end));
        assertEquals(day(1), text(first, R.id.so_start_book));
        assertEquals(day(19), text(first, R.id.so_end_book));
        assertEquals("2", text(first, R.id.servicesNO));
        assertEquals("1", text(parent.getChildAt(1), R.id.servicesNO));
        View details = first.findViewById(R.id.ex);
        // Each card's details start collapsed, and the indicator expands them.
        assertEquals(View.GONE, details.getVisibility());
        click(first.findViewById(R.id.indicator));
        assertEquals(View.VISIBLE, details.getVisibility());
    }

    @Test
    public void newOfferIsStoredWithItsServicesAndListed() throws Exception {
        partner();
        openOffers();
        // With no offers, the list's background is the nooffers image.
        assertEquals(R.drawable.nooffers, shadowOf(view(R.id.offerBack).getBackground()).getCreatedFromResId());
        click(view(R.id.addOFFER));
        assertTrue(shown() instanceof SpecialOfferFrag);
        // The form lists every service of the business with its current price as the old price.
        assertEquals("Haircut", text(serviceRow(0), R.id.sName));
        assertEquals("150", text(serviceRow(0), R.id.sOLD));
        assertEquals("Manicure", text(serviceRow(1), R.id.sName));
        assertEquals("80", text(serviceRow(1), R.id.sOLD));

        type(menu, R.id.name, "Eid offer");
        pickDates(2, 10, 1, 9);
        pickImage();
        assertNotNull(((ImageView) view(R.id.offerIMG)).getDrawable());
        // Only service 1 is checked, so exactly one offer_services row is expected.
        check(0, true);
        price(0, "120");
        click(view(R.id.insertOffer));

        assertEquals("Added successfully", toast());
        assertTrue(shown() instanceof SpecialOfferList);
        Map<String, String> so = rows("offers").get(0);
        assertEquals("Eid offer", so.get("so_name"));
        assertEquals(day(2), so.get("so_startdate"));
        assertEquals(day(10), so.get("so_enddate"));
        assertEquals(day(1), so.get("so_booking_startdate"));
        assertEquals(day(9), so.get("so_booking_enddate"));
        // The saved image name keeps the picked file's .jpg extension.
        assertTrue(so.get("so_image").endsWith(".jpg"));
        assertEquals(1, rows("offer_services").size());
        assertEquals("120", service("1").get("sod_new_price"));
        assertEquals("Eid offer", text(((LinearLayout) view(R.id.offerParent)).getChildAt(0), R.id.name));
    }

    @Test
    public void newOfferRefusalsInOrderThenAnotherOfferOpensAFreshForm() throws Exception {
        partner();
        openOffers();
        click(view(R.id.addOFFER));
        // Waits for the second service row so the form is fully built before save is tapped.
        serviceRow(1);
        View save = view(R.id.insertOffer);
        click(save);
        assertEquals("Please enter offer name", toast());
        type(menu, R.id.name, "Spring");
        click(save);
        assertEquals("Please select start and end date", toast());
        // Start today-3 trips the past-date check. Start is then moved to today+6, after end
        // today+5, and then to today+2.
        pickDates(-3, 5, 1, 5);
        click(save);
        assertEquals("Date can't be before today", toast());
        pickDate(R.id.startdate, 6);
        click(save);
        assertEquals("Start date can't be before end date", toast());
        pickDate(R.id.startdate, 2);
        click(save);
        assertEquals("Please upload main image", toast());
        pickImage();
        // A checked service with no new price is refused. Once it is unchecked, no service is
        // selected.
        check(0, true);
        click(save);
        assertEquals("Please enter new price", toast());
        check(0, false);
        click(save);
        assertEquals("Please select service", toast());
        // None of the refused saves may store an offer.
        assertTrue(rows("offers").isEmpty());

        Fragment form = shown();
        check(1, true);
        price(1, "60");
        // The other save button stores the offer and opens a new, empty form instead of going back
        // to the list.
        click(view(R.id.anotherOffer));
        assertEquals("Added successfully", toast());
        assertTrue(shown() instanceof SpecialOfferFrag);
        assertNotSame(form, shown());
        assertEquals("", text(R.id.name));
        assertEquals("", text(R.id.startdate));
        assertEquals(1, rows("offers").size());
        assertEquals("Spring", rows("offers").get(0).get("so_name"));
        assertEquals("60", service("4").get("sod_new_price"));
    }

    @Test
    public void offerOpensPrefilledAndChangesAreStored() throws Exception {
        partner();
        offer("Summer", "[{\"service_id\":\"1\",\"new_price\":\"120\"}]", 3, 20, 1, 19);
        // Kept so the test can show that picking a new image replaces the stored image name.
        String oldImage = rows("offers").get(0).get("so_image");
        openOffers();
        click(((LinearLayout) view(R.id.offerParent)).getChildAt(0).findViewById(R.id.name));
        assertTrue(shown() instanceof SpecialOfferUpdate);
        assertEquals("Summer", text(R.id.name));
        assertEquals(day(3), text(R.id.startdate));
        assertEquals(day(20), text(R.id.enddate));
        assertEquals(day(1), text(R.id.bookingstartdate));
        assertEquals(day(19), text(R.id.bookingenddate));
        Switch active = (Switch) view(R.id.offerActive);
        assertTrue(active.isChecked());
        final ImageView img = (ImageView) view(R.id.offerIMG);
        // The edit form loads the offer's image asynchronously, so the test waits for it before
        // going on.
        waitFor(() -> img.getDrawable() != null);
        assertTrue(((CheckBox) serviceRow(0).findViewById(R.id.sName)).isChecked());
        assertEquals("120", text(serviceRow(0), R.id.sNEW));
        assertFalse(((CheckBox) serviceRow(1).findViewById(R.id.sName)).isChecked());
        assertEquals("", text(serviceRow(1), R.id.sNEW));

        type(menu, R.id.name, "Winter");
        pickDates(4, 30, 2, 28);
        // Turning the switch off is expected to store so_state as 0.
        active.setChecked(false);
        pickImage();
        price(0, "110");
        check(1, true);
        price(1, "65");
        click(view(R.id.insertOffer));

        assertEquals("Updated successfully", toast());
        assertTrue(shown() instanceof SpecialOfferList);
        Map<String, String> so = rows("offers").get(0);
        assertEquals("Winter", so.get("so_name"));
        assertEquals(day(4), so.get("so_startdate"));
        assertEquals(day(30), so.get("so_enddate"));
        assertEquals(day(2), so.get("so_booking_startdate"));
        assertEquals(day(28), so.get("so_booking_enddate"));
        assertEquals("0", so.get("so_state"));
        assertFalse(oldImage.equals(so.get("so_image")));
        // Both services end up stored, each with state 1, after one price is changed and one is
        // added.
        assertEquals(2, rows("offer_services").size());
        assertEquals("110", service("1").get("sod_new_price"));
        assertEquals("1", service("1").get("sod_state"));
        assertEquals("65", service("4").get("sod_new_price"));
        assertEquals("1", service("4").get("sod_state"));
    }

    @Test
    public void priceTypedInARowStaysWithItWhenTheRowIsRecycled() throws Exception {
        partner();
        openOffers();
        click(view(R.id.addOFFER));
        View row = serviceRow(0);
        EditText e = (EditText) row.findViewById(R.id.sNEW);
        assertTrue(e.requestFocus());
        e.setText("120");
        // Scrolled before the field lets go: the list hands the row to the adapter for another position, and back.
        ListView list = (ListView) view(R.id.offerLIST);
        // Row 1 has no price, so rebinding the same view to it shows an empty field. Rebinding it
        // to row 0 must bring back the 120 typed there.
        list.getAdapter().getView(1, row, list);
        assertEquals("", text(row, R.id.sNEW));
        list.getAdapter().getView(0, row, list);
        assertEquals("120", text(row, R.id.sNEW));
    }

    @Test
    public void newOfferTakesAnImageWithoutExtensionAndAFailedSaveShowsTheConnectionError() throws Exception {
        partner();
        openOffers();
        click(view(R.id.addOFFER));
        type(menu, R.id.name, "Eid offer");
        // The booking end (today+3) is before the booking start (today+5), so the first save is
        // refused.
        pickDates(2, 10, 5, 3);
        // The file has no extension, but the stored image name is still expected to end in .jpg.
        pickImage(new File(java.nio.file.Files.createTempDirectory("pictures").toFile(), "IMG0001"));
        check(0, true);
        price(0, "120");
        click(view(R.id.insertOffer));
        assertEquals("Booking end date cant be before booking start date", toast());

        offline();
        click(view(R.id.insertOffer));
        assertEquals(CONNECTION_ERROR, toast());
        // A failed request leaves the form open, so nothing typed is lost.
        assertTrue(shown() instanceof SpecialOfferFrag);

        online();
        // Moving the booking end to today+9 makes the dates valid, and the save goes through once
        // the network is back.
        pickDate(R.id.bookingenddate, 9);
        click(view(R.id.insertOffer));
        assertEquals("Added successfully", toast());
        assertTrue(rows("offers").get(0).get("so_image").endsWith(".jpg"));
    }

    @Test
    public void offersListAndEditShowTheConnectionErrorWhenTheNetworkFails() throws Exception {
        partner();
        // The offer name contains square brackets, and the list must show it exactly as stored.
        offer("Summer []", "[{\"service_id\":\"1\",\"new_price\":\"120\"}]", 3, 20, 1, 19);
        offline();
        openOffers();
        assertEquals(CONNECTION_ERROR, toast());
        // With the network down, the list shows no cards.
        assertEquals(0, ((LinearLayout) view(R.id.offerParent)).getChildCount());

        online();
        click(view(R.id.nav_offers));
        View summer = ((LinearLayout) view(R.id.offerParent)).getChildAt(0).findViewById(R.id.name);
        assertEquals("Summer []", ((TextView) summer).getText().toString());
        offline();
        // Clears the toasts raised so far, so the next check only passes on a toast shown after
        // this tap.
        ShadowToast.reset();
        click(summer);
        // The edit form opens even offline and then reports the failed load.
        assertTrue(shown() instanceof SpecialOfferUpdate);
        assertEquals(CONNECTION_ERROR, toast());

        online();
        click(view(R.id.nav_offers));
        click(((LinearLayout) view(R.id.offerParent)).getChildAt(0).findViewById(R.id.name));
        // Waits for the edit form to finish loading online before the network is cut for the save.
        serviceRow(1);
        offline();
        ShadowToast.reset();
        type(menu, R.id.name, "Winter");
        click(view(R.id.insertOffer));
        assertEquals(CONNECTION_ERROR, toast());
        assertTrue(shown() instanceof SpecialOfferUpdate);
        // The failed update leaves the stored name unchanged.
        assertEquals("Summer []", rows("offers").get(0).get("so_name"));
    }
}
