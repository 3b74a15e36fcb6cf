/*
 * Drives MainMenu's settings screens by opening drawer items by tag, acting on their views and
 * checking toasts and stored table rows. The screens are business information and photo, working
 * hours, gallery, payment, card, account and password, and location. partner() seeds a partner and
 * business, logs in and starts MainMenu into the menu field, which every view helper reads, so
 * each test calls it first. Other helpers write JPEG files for the pickers and the camera, answer
 * permission requests and pick list-dialog items. hold and release keep AsyncTasks pending, so a
 * test can leave a screen or recreate the activity while a request is under way. Tests switch
 * offline and online to check that failed calls report an error and leave stored rows unchanged.
 */
package com.solvovel.ladycarepartner;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The partner menu's business settings screens against the stand-in. */
public class SettingsTest extends AppTest {
    /**
     * rotateDuring replaces this field after recreate, because the old activity is destroyed and
     * its views no longer show the screen.
     */
    MainMenu menu;

    /** A partner and a business made through the stand-in as the app makes them; the menu opened. */
    void partner(boolean home) throws Exception {
        // The ids "1" used later in loggedIn and in the gallery and location calls refer to the
        // partner and business made here.
        callService("User_Partner_SignUp", "u_firstname", "Nour", "u_lastname", "Ali", "u_country_id", "1",
                "u_mobilenumber", "01000000001", "u_email", "nour@example.com", "u_password", "secret1");
        callService("Business_InsertBasic", "b_user_id", "1", "b_name", "Rose Salon", "b_salonservice", "1",
                "b_homeservice", home ? "1" : "0");
        loggedIn("1", "1", "1", "partner");
        menu = start(MainMenu.class);
    }

    /** Taps the drawer item with this tag; the screen then shown. */
    Fragment open(String tag) {
        // The search covers the whole drawer layout; a tag that no view carries passes null to
        // click.
        click(menu.findViewById(R.id.drawer_layout).findViewWithTag(tag));
        return shown();
    }

    Fragment shown() {
        return menu.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    <T extends View> T view(int id) {
        // The method is generic so callers can assign the result straight to an ImageView, Spinner
        // or GridView; a wrong target type throws ClassCastException at the assignment.
        return menu.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    Map<String, String> row(String table, int i) {
        // Rows are taken by index in the order rows returns them, and an index past the end
        // throws.
        return rows(table).get(i);
    }

    static void grant(String... permissions) {
        // Granting at application level makes later permission checks pass, so the screens act
        // without asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static byte[] jpegBytes(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Builds a blank bitmap and compresses it at quality 90. Only its dimensions matter, since
        // tests later compare decoded widths and aspect ratios.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A JPEG of w x h in the app's cache dir; its path. */
    static String jpeg(String name, int w, int h) throws Exception {
        // Writing under a name that is already used overwrites the earlier file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpegBytes(w, h));
        }
        return f.getAbsolutePath();
    }

    /** A JPEG of w x h whose path has no dot at all (no extension); its path. */
    static String jpegWithoutDot(int w, int h) throws Exception {
        // An empty suffix gives a name made of the prefix and digits in the system temp dir. The
        // assertion guards the premise in case the temp dir path itself contains a dot.
        File f = File.createTempFile("photo", "");
        java.nio.file.Files.write(f.toPath(), jpegBytes(w, h));
        // The file is deleted on exit because it lies outside the app's cache dir.
        f.deleteOnExit();
        assertFalse(f.getPath().contains("."));
        return f.getPath();
    }

    static int width(ImageView v) {
        // Returns -1 when the view holds no drawable or one that is not a bitmap, for example
        // while a network image is still loading, so waitFor keeps polling until the expected
        // width appears.
        Bitmap b = v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
        return b == null ? -1 : b.getWidth();
    }

    /** Taps an item of the list dialog shown last. */
    static void pickItem(String item) {
        // Items are matched by toString. Every match is clicked, and a name missing from the list
        // clicks nothing.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(list, i, i);
        idle();
    }

    /** Answers the permission request made last, as the user does. */
    void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest r = shadowOf(menu).getLastRequestedPermission();
        // Robolectric records requestPermissions as a started activity with this action. Taking it
        // off the queue here lets the next getNextStartedActivityForResult return the picker or
        // camera intent instead.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
        // A new int array holds zeros, and zero is PackageManager.PERMISSION_GRANTED, so the
        // granted case needs no fill; -1 is PERMISSION_DENIED.
        int[] results = new int[r.requestedPermissions.length];
        // Granting at application level as well keeps later permission checks in line with this
        // answer.
        if (granted) grant(r.requestedPermissions);
        else Arrays.fill(results, -1);
        // The results reach the activity as the system would deliver them, and idle lets the
        // resulting dialog or toast appear.
        menu.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        idle();
    }

    @Test
    public void businessProfileShowsStoredInfoAndStoresEditsAndLibraryPhoto() throws Exception {
        partner(false);
        open("information");
        assertEquals("Rose Salon", text(R.id.name));
        assertTrue(((Switch) view(R.id.salon)).isChecked() && ((Switch) view(R.id.visible)).isChecked());
        assertFalse(((Switch) view(R.id.home)).isChecked());

        // Both permissions are granted up front, so tapping ppPick shows the photo dialog at once
        // instead of asking.
        grant("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        click(view(R.id.ppPick));
        pickItem("Choose from Library");
        Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
        // The library result carries a file URI to a 300 x 200 image, and idle lets the fragment
        // read it before the form is filled.
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(jpeg("lib.jpg", 300, 200)))));
        idle();
        type(menu, R.id.name, "Rose Beauty");
        type(menu, R.id.site, "rose.example.com");
        type(menu, R.id.phone, "0225550000");
        type(menu, R.id.about, "Hair and nails");
        ((Switch) view(R.id.home)).setChecked(true);
        ((Switch) view(R.id.visible)).setChecked(false);
        click(view(R.id.submit));

        assertEquals("Changed Successfully", toast());
        Map<String, String> b = row("businesses", 0);
        // Joining the six stored fields into one list checks them in one assertion; the switches
        // are stored as "1" and "0".
        assertEquals("[Rose Beauty, rose.example.com, 0225550000, Hair and nails, 1, 0]", Arrays.asList(b.get("b_name"),
                b.get("b_website"), b.get("b_phonenumber"), b.get("b_about"), b.get("b_homeservice"), b.get("b_visibletoclient")).toString());
        // Only the ending is checked, since the test cannot know the rest of the stored file name.
        assertTrue(b.get("b_profileimage").endsWith(".jpg"));
        // reloaded: what is stored, and the photo from the stand-in's URL
        assertEquals("Rose Beauty", text(R.id.name));
        assertEquals("Hair and nails", text(R.id.about));
        assertTrue(((Switch) view(R.id.home)).isChecked() && !((Switch) view(R.id.visible)).isChecked());
        ImageView profile = view(R.id.profile);
        // A width of 300 shows that the view now holds the uploaded library image, loaded back
        // from its stored URL.
        waitFor(() -> width(profile) == 300);
    }

    @Test
    public void profilePhotoAsksPermissionsThenTakesItWithTheCamera() throws Exception {
        partner(false);
        BusinessInfoFrag info = (BusinessInfoFrag) open("information");
        Dialog before = ShadowDialog.getLatestDialog();
        // No permissions have been granted yet, so the tap only requests them and the latest
        // dialog is still the one from before.
        click(view(R.id.ppPick));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        // the fragment's own onRequestPermissionsResult offers the photo dialog once both are granted
        answerPermissions(true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        // A made-up camera activity is registered so that queries for ACTION_IMAGE_CAPTURE find an
        // app to handle them.
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        pickItem("Take Photo");
        Intent capture = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes the photo into the file it was given
        assertTrue(new File(jpeg("cam.jpg", 240, 120)).renameTo(new File(info.cu.mCurrentPhotoPath)));
        // The result carries no data intent, so the photo can only come from the file at that
        // path.
        shadowOf(menu).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        click(view(R.id.submit));

        assertEquals("Changed Successfully", toast());
        assertTrue(row("businesses", 0).get("b_profileimage").endsWith(".jpg"));
        ImageView profile = view(R.id.profile);
        // A width of 240 is the camera image's width, so the stored photo is the captured one.
        waitFor(() -> width(profile) == 240);
    }

    void setTime(int label, int hour, int minute) {
        // Tapping the label opens a TimePickerDialog. updateTime takes a 24-hour hour, so 17 and
        // 30 mean 5:30 PM, and the positive button confirms as the user would.
        click(view(label));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The stored hours of day 1..7 as start-end-off. */
    String day(int id) {
        // Returns null when no row exists for that day. For example, a day-2 row from 09:05 to
        // 17:30 that is not off gives "09:05-17:30-0".
        for (Map<String, String> r : rows("work_hours"))
            if (r.get("bwh_day_id").equals(String.valueOf(id)))
                return r.get("bwh_starttime") + "-" + r.get("bwh_endtime") + "-" + r.get("bwh_off");
        return null;
    }

    boolean off(int icon) {
        // A day's icon shows a drawable only when that day is off, so a null drawable means a
        // working day.
        return ((ImageView) view(icon)).getDrawable() != null;
    }

    @Test
    public void workingHoursStoresDefaultsThenTheEditedWeek() throws Exception {
        partner(false);
        open("hours");
        // Opening the screen is enough to leave seven stored rows; day 1 is stored as off and day
        // 2 as working, both 11:00 to 23:00.
        assertEquals(7, rows("work_hours").size());
        assertEquals("11:00-23:00-1", day(1));
        assertEquals("11:00-23:00-0", day(2));
        // The views are numbered from 0, so f0 is day 1's start and t6 is day 7's end, both shown
        // in 12-hour form.
        assertEquals("11:00 AM-11:00 PM", text(R.id.f0) + "-" + text(R.id.t6));
        assertTrue(off(R.id.i0) && !off(R.id.i1) && off(R.id.i6));

        setTime(R.id.f1, 9, 5);
        setTime(R.id.t1, 17, 30);
        // Before saving, the labels use the unpadded hour; after the reload, the stored "09:05"
        // comes back as "09:05 AM".
        assertEquals("9:05 AM", text(R.id.f1));
        assertEquals("5:30 PM", text(R.id.t1));
        // Clicking an icon switches that day: day 1 becomes a working day and day 3 becomes off.
        click(view(R.id.i0));
        click(view(R.id.i2));
        assertTrue(!off(R.id.i0) && off(R.id.i2));
        click(view(R.id.updateHours));

        // The saved week matches the clicks: day 1 is now working, day 2 has the new hours and day
        // 3 is off.
        assertEquals("11:00-23:00-0", day(1));
        assertEquals("09:05-17:30-0", day(2));
        assertEquals("11:00-23:00-1", day(3));
        assertEquals("09:05 AM", text(R.id.f1));
        assertEquals("05:30 PM", text(R.id.t1));
        assertTrue(!off(R.id.i0) && !off(R.id.i1) && off(R.id.i2));
    }

    boolean loaded(GridView grid, int i) {
        // An item counts as loaded when its URL points at the test server's images path and its
        // cell already shows a bitmap. The port comes from server, so the check fits whatever port
        // the server received.
        String url = ((GalleryList) grid.getAdapter().getItem(i)).imageURL;
        return url.startsWith("http://127.0.0.1:" + server.port() + "/images/")
                && width(grid.getChildAt(i).findViewById(R.id.networkimageView)) > 0;
    }

    static boolean marked(GridView grid, int i) {
        // The selectImage view shows a drawable only for the chosen image.
        return ((ImageView) grid.getChildAt(i).findViewById(R.id.selectImage)).getDrawable() != null;
    }

    @Test
    public void galleryUploadsThroughPickerAndCropperChoosesTheSelectedImageAndDeletes() throws Exception {
        partner(false);
        open("gallery");
        grant("android.permission.WRITE_EXTERNAL_STORAGE");
        // Storage is granted and no images are stored, so the tap opens the picker directly.
        click(view(R.id.upload));
        Intent picker = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Gallery.class.getName(), picker.getComponent().getClassName());
        // maxSelection is 20 minus the images already stored. Here none are stored; in a later
        // test, 18 stored images give 2.
        assertEquals(20, picker.getIntExtra("maxSelection", 0));
        // wide.jpg is already 2:1, so only square.jpg is sent to the cropper.
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(jpeg("wide.jpg", 200, 100), jpeg("square.jpg", 120, 120)));
        shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", picked));
        idle();
        // the square one goes through the 2:1 cropper first
        Intent cropping = shadowOf(menu).getNextStartedActivityForResult().intent;
        // The cropper runs as its own activity, built from the intent the menu started, and
        // pressing its crop button sets the result that goes back to the menu.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        crop.getCropButton().performClick();
        Intent cropped = shadowOf(crop).getResultIntent();
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header sizes, and a width of twice the height confirms
        // the 2:1 crop.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(CropImage.getActivityResult(cropped).getUri().getPath(), size);
        assertEquals(2 * size.outHeight, size.outWidth);
        // Delivering the crop result lets both images upload, which gives two gallery rows.
        shadowOf(menu).receiveResult(cropping, shadowOf(crop).getResultCode(), cropped);
        idle();

        assertEquals("Uploaded Succefuly", toast());
        assertEquals(2, rows("gallery").size());
        GridView grid = view(R.id.networkgridview);
        waitFor(() -> grid.getChildCount() == 2 && loaded(grid, 0) && loaded(grid, 1));
        assertFalse(marked(grid, 0) || marked(grid, 1));
        click(grid.getChildAt(1).findViewById(R.id.selectImage));
        // The mark appears asynchronously, hence the wait before saving.
        waitFor(() -> marked(grid, 1));
        click(view(R.id.update));
        assertEquals("Selected Image Updated", toast());
        assertEquals("1", row("gallery", 1).get("bg_selected"));
        // A second save with the same choice is refused with a message instead of sending another
        // update.
        click(view(R.id.update));
        assertEquals("Selected hasn't changed", toast());

        open("gallery");
        GridView again = view(R.id.networkgridview);
        waitFor(() -> again.getChildCount() == 2 && loaded(again, 0) && loaded(again, 1));
        // After reopening, the stored selection marks image 1 and not image 0.
        assertTrue(!marked(again, 0) && marked(again, 1));
        // A long click asks whether to delete, and the positive button confirms.
        again.getChildAt(0).findViewById(R.id.selectImage).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows("gallery").size());
        // The row that is left is bg_id "2", so the first image was the one removed.
        assertEquals("2", row("gallery", 0).get("bg_id"));
        assertEquals(1, again.getAdapter().getCount());
    }

    @Test
    public void galleryRefusesSavingWithoutChoiceUploadWithoutPermissionAndPast20() throws Exception {
        partner(false);
        open("gallery");
        // Saving with no image chosen is refused before any request is made.
        click(view(R.id.update));
        assertEquals("Please select image", toast());
        click(view(R.id.upload));
        // Without the storage permission the tap asks for it; denying gives the toast below and
        // starts no picker.
        answerPermissions(false);
        assertEquals("Storage permission needed", toast());

        JSONArray images = new JSONArray();
        for (int i = 0; i < 20; i++)
            images.put(new JSONObject().put("image_encoded", Base64.getEncoder().encodeToString(jpegBytes(40, 20)))
                    .put("image_ext", ".jpg").put("bg_selected", 0));
        // Storing 20 images directly fills the gallery, so the next upload tap is refused.
        callService("Business_InsertGallery", "business_id", "1", "json_images", images.toString(), "user_id", "1");
        open("gallery");
        grant("android.permission.WRITE_EXTERNAL_STORAGE");
        click(view(R.id.upload));
        assertEquals("Maximum 20 photos , long click to delete from them", toast());
        // null means that no picker was started.
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
    }

    @Test
    public void paymentSettingsAreStoredAndShownWithTheTravelFeeOfAHomeService() throws Exception {
        partner(true);
        open("payment");
        // The business was made with home service, so the travel fee field is enabled.
        assertTrue(view(R.id.travel).isEnabled());
        type(menu, R.id.percentage, "20");
        type(menu, R.id.minmum, "50");
        type(menu, R.id.travel, "30");
        type(menu, R.id.orders, "100");
        click(view(R.id.updatePayment));

        assertEquals("Changed Successfully", toast());
        Map<String, String> ps = row("payment_settings", 0);
        assertEquals("[20, 50, 30, 100]", Arrays.asList(ps.get("ps_deposit_percentage"), ps.get("ps_min_deposit"),
                ps.get("ps_travel_fee"), ps.get("ps_min_orders")).toString());
        // The values are read back from the screen after the save, and they show the stored
        // settings.
        assertEquals("[20, 50, 30, 100]", Arrays.asList(text(R.id.percentage), text(R.id.minmum), text(R.id.travel),
                text(R.id.orders)).toString());
    }

    @Test
    public void creditCardIsKeptOnTheDeviceForThisBusiness() throws Exception {
        partner(false);
        // The card is checked by reopening its screen after visiting another screen.
        open("card");
        type(menu, R.id.name, "Nour Ali");
        type(menu, R.id.number, "4111111111111111");
        type(menu, R.id.date, "12/30");
        type(menu, R.id.cvv, "123");
        click(view(R.id.updatePayment));
        assertEquals("Updated Successfully", toast());

        open("payment");
        open("card");
        assertEquals("[Nour Ali, 4111111111111111, 12/30, 123]", Arrays.asList(text(R.id.name), text(R.id.number),
                text(R.id.date), text(R.id.cvv)).toString());
        // Changing bid to another business shows an empty form, so the card details are kept per
        // business id; commit writes the value before the screen reads it.
        pref().edit().putString("bid", "2").commit();
        open("card");
        assertEquals("", text(R.id.number));
    }

    @Test
    public void accountChangesAreStoredNewCountryLeadsToLocationAndPasswordChanges() throws Exception {
        partner(false);
        open("account");
        Spinner country = view(R.id.country);
        // The spinner starts on the partner's stored country.
        assertEquals("Egypt", country.getSelectedItem());
        assertEquals("[Nour, Ali, 01000000001, nour@example.com]", Arrays.asList(text(R.id.firstname),
                text(R.id.lastname), text(R.id.mobile), text(R.id.email)).toString());
        type(menu, R.id.firstname, "Nora");
        type(menu, R.id.mobile, "01000000002");
        click(view(R.id.updateAccount));

        assertEquals("Changed Successfully", toast());
        // Saving with the same country keeps the account screen open.
        assertTrue(shown() instanceof AccountFragment);
        assertEquals("Nora", row("users", 0).get("u_firstname"));
        assertEquals("01000000002", row("users", 0).get("u_mobilenumber"));

        ((Spinner) view(R.id.country)).setSelection(1);
        // Saving after choosing another country moves to LocationFragment. It stores country id
        // "2" for the user and in the c_id preference, and loads that country's areas.
        click(view(R.id.updateAccount));
        assertTrue(shown() instanceof LocationFragment);
        assertEquals("2", row("users", 0).get("u_country_id"));
        assertEquals("2", pref().getString("c_id", ""));
        assertEquals("Salmiya", ((Spinner) view(R.id.area)).getItemAtPosition(1));

        open("account");
        click(view(R.id.changePW));
        assertTrue(shown() instanceof TherapistChangePW);
        // The old password has to match the one stored at sign-up for the change to be accepted.
        type(menu, R.id.oldPW, "secret1");
        type(menu, R.id.newPW, "secret2");
        type(menu, R.id.repPW, "secret2");
        click(view(R.id.updateTherapist));
        assertEquals("Changed successfully", toast());
        assertTrue(shown() instanceof AccountFragment);
        assertEquals("secret2", row("users", 0).get("u_password"));
    }

    @Test
    public void accountAndPasswordShowTheConnectionErrorWhenTheCallFails() throws Exception {
        partner(false);
        open("account");
        click(view(R.id.changePW));
        type(menu, R.id.oldPW, "wrong1");
        type(menu, R.id.newPW, "secret2");
        type(menu, R.id.repPW, "secret2");
        click(view(R.id.updateTherapist));
        // A wrong old password gets a refusal other than the connection error, so the request
        // reached the server and was turned down.
        assertNotEquals(CONNECTION_ERROR, toast());
        offline();
        click(view(R.id.updateTherapist));
        // The same submit made offline shows the connection error instead.
        assertEquals(CONNECTION_ERROR, toast());
        ShadowToast.reset();
        open("account");
        // Loading the account screen offline also reports the error.
        assertEquals(CONNECTION_ERROR, toast());
    }

    @Test
    public void locationShowsAreasAndStoredAddressStoresEditsAndTheMapPin() throws Exception {
        partner(false);
        // The address is stored first, so the screen opens already filled with it.
        callService("Business_InsertLocation", "business_id", "1", "b_area_id", "2", "b_block", "4", "b_street", "Nile St",
                "b_building_floor", "3", "b_special_location_instruction", "Gate 2",
                "b_gbs_location", "30.06090,31.21970", "user_id", "1");
        open("location");
        Spinner area = view(R.id.area);
        // The area spinner lists five entries, and the stored area id "2" is shown as selected.
        assertEquals(5, area.getCount());
        assertEquals("Maadi", area.getItemAtPosition(1));
        assertEquals("Zamalek", area.getSelectedItem());
        assertEquals("[4, Nile St, 3, Gate 2]", Arrays.asList(text(R.id.block), text(R.id.street), text(R.id.floor),
                text(R.id.location)).toString());
        // Position 3 is stored as area id "3", and after the save the screen shows that area as
        // selected again.
        area.setSelection(3);
        type(menu, R.id.street, "Tahrir St");
        click(view(R.id.updateLocation));

        assertEquals("Changed Succefuly", toast());
        assertEquals("3", row("businesses", 0).get("b_area_id"));
        assertEquals("Tahrir St", row("businesses", 0).get("b_street"));
        assertEquals("Heliopolis", ((Spinner) view(R.id.area)).getSelectedItem());

        click(view(R.id.locationPin));
        assertTrue(shown() instanceof MapPinFragment);
        click(view(R.id.savePin));
        assertTrue(shown() instanceof LocationFragment);
        // the pin it was shown, sent back in MapPinFragment's own "lat,lng" form
        assertEquals("30.0609,31.2197", row("businesses", 0).get("b_gbs_location"));
        click(view(R.id.locationPinTxt));
        assertTrue(shown() instanceof MapPinFragment);
        // Going back from the map returns to the location screen without saving.
        menu.onBackPressed();
        idle();
        assertTrue(shown() instanceof LocationFragment);
    }

    @Test
    public void refusesAllDaysOffPercentageOver100IncompleteCardAndNoArea() throws Exception {
        partner(false);
        open("hours");
        // Days 1 and 7 are off by default, so turning off days 2 to 6 leaves no working day and
        // the save is refused; day 2 stays stored as working.
        for (int icon : new int[]{R.id.i1, R.id.i2, R.id.i3, R.id.i4, R.id.i5}) click(view(icon));
        click(view(R.id.updateHours));
        assertEquals("Can't be off all days", toast());
        assertEquals("11:00-23:00-0", day(2));

        open("payment");
        // This business has no home service, so the travel fee field is disabled.
        assertFalse(view(R.id.travel).isEnabled());
        type(menu, R.id.percentage, "120");
        click(view(R.id.updatePayment));
        assertEquals("Percentage can't be more than 100", toast());
        // The refused percentage stores nothing.
        assertTrue(rows("payment_settings").isEmpty());

        open("card");
        type(menu, R.id.name, "Nour Ali");
        type(menu, R.id.number, "4111111111111111");
        type(menu, R.id.date, "12/30");
        click(view(R.id.updatePayment));
        // The CVV field is left empty, so the card is refused.
        assertEquals("Please fill all fields", toast());

        open("location");
        click(view(R.id.updateLocation));
        assertEquals("Please select area", toast());
        // With no area chosen, the location is refused and b_area_id stays null.
        assertNull(row("businesses", 0).get("b_area_id"));
    }

    /** Images of 40 x 20 stored in the gallery through the stand-in. */
    void galleryImages(int count) throws Exception {
        // Encodes each image as Base64 with the ".jpg" extension, marks it unselected and sends
        // all of them in one call.
        JSONArray images = new JSONArray();
        for (int i = 0; i < count; i++)
            images.put(new JSONObject().put("image_encoded", Base64.getEncoder().encodeToString(jpegBytes(40, 20)))
                    .put("image_ext", ".jpg").put("bg_selected", 0));
        callService("Business_InsertGallery", "business_id", "1", "json_images", images.toString(), "user_id", "1");
    }

    /** AsyncTasks started from now on wait, their requests under way, until release. */
    static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<>();
        // The override is static, so every AsyncTask run through ShadowPausedAsyncTask is
        // collected here, not only those of the screen under test.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Lets the held AsyncTasks run and end; later ones run at once again. */
    static void release(List<Runnable> held) {
        // The executor is restored before the held tasks run, so any task they start in turn runs
        // at once instead of landing in a list that nothing runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Held tasks run in the order they started, and idle then lets their results reach the
        // main thread.
        for (Runnable r : held) r.run();
        idle();
    }

    @Test
    public void galleryKeepsItsImagesWhenPickedOnesFailToUploadAndSendsThemOnce() throws Exception {
        partner(false);
        galleryImages(18);
        open("gallery");
        grant("android.permission.WRITE_EXTERNAL_STORAGE");
        GridView grid = view(R.id.networkgridview);
        click(view(R.id.upload));
        Intent picker = shadowOf(menu).getNextStartedActivityForResult().intent;
        // With 18 images stored, there is room for 2 more.
        assertEquals(2, picker.getIntExtra("maxSelection", 0));
        offline();
        // a picked file whose name has no extension
        shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result",
                new ArrayList<>(Arrays.asList(jpegWithoutDot(200, 100)))));
        idle();
        // The upload of the file without an extension fails offline, and the grid keeps its 18
        // images.
        assertEquals(CONNECTION_ERROR, toast());
        assertEquals(18, grid.getAdapter().getCount());

        online();
        click(view(R.id.upload));
        picker = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(2, picker.getIntExtra("maxSelection", 0));
        // The upload is held so that it is still pending when the partner leaves the gallery.
        List<Runnable> held = hold();
        shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result",
                new ArrayList<>(Arrays.asList(jpeg("wide2.jpg", 200, 100)))));
        idle();
        // the partner leaves the gallery while the upload runs
        open("information");
        release(held);
        // 19 is the 18 seeded images plus the one online upload. The file that failed offline is
        // not sent again, and leaving the screen neither stopped nor repeated the held upload.
        assertEquals(19, rows("gallery").size());
    }

    @Test
    public void galleryLoadChoiceAndDeleteReportTheConnectionErrorAndChangeNothingWhenTheNetworkFails() throws Exception {
        partner(false);
        galleryImages(3);
        offline();
        open("gallery");
        // Loading while offline reports the error.
        assertEquals(CONNECTION_ERROR, toast());
        online();
        open("gallery");
        GridView grid = view(R.id.networkgridview);
        // Three images were seeded, and the wait lasts until the grid has built all three cells.
        waitFor(() -> grid.getChildCount() == 3);
        offline();
        click(grid.getChildAt(0).findViewById(R.id.selectImage));
        // Saving the choice of image 0 fails offline.
        click(view(R.id.update));
        assertEquals("Connection Error", toast());
        grid.getChildAt(2).findViewById(R.id.selectImage).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Connection Error", toast());
        // The failed delete keeps all three images in the grid.
        assertEquals(3, grid.getAdapter().getCount());

        // after a choice and a delete that succeed, failing ones are not taken for them
        online();
        // Image 0 is still marked from the offline attempt, so saving online now succeeds.
        click(view(R.id.update));
        assertEquals("Selected Image Updated", toast());
        grid.getChildAt(2).findViewById(R.id.selectImage).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, grid.getAdapter().getCount());
        offline();
        grid.getChildAt(1).findViewById(R.id.selectImage).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Connection Error", toast());
        assertEquals(2, grid.getAdapter().getCount());
        click(grid.getChildAt(1).findViewById(R.id.selectImage));
        click(view(R.id.update));
        assertEquals("Connection Error", toast());
        // In the table the first image stays chosen and the second is "0", so the failed choice of
        // image 1 was not stored.
        assertEquals("[1, 0]", Arrays.asList(row("gallery", 0).get("bg_selected"), row("gallery", 1).get("bg_selected")).toString());
        online();
        // Had the failed choice been taken as saved, this save would report "Selected hasn't
        // changed".
        click(view(R.id.update));
        assertEquals("Selected Image Updated", toast());
    }

    @Test
    public void locationReportsFailedLoadAndSaveAndAsksForAnAreaWhenNoneLoaded() throws Exception {
        partner(false);
        offline();
        open("location");
        assertEquals(CONNECTION_ERROR, toast());
        // No areas are loaded, so the save is refused before any request is made.
        click(view(R.id.updateLocation));
        assertEquals("Please select area", toast());

        online();
        open("location");
        ((Spinner) view(R.id.area)).setSelection(1);
        offline();
        click(view(R.id.updateLocation));
        assertEquals(CONNECTION_ERROR, toast());
        // The failed save leaves b_area_id null.
        assertNull(row("businesses", 0).get("b_area_id"));
    }

    @Test
    public void businessProfileReportsNetworkFailuresAndItsPhotoAsksPermissionsAndMayLackAnExtension() throws Exception {
        partner(false);
        offline();
        open("information");
        assertEquals(CONNECTION_ERROR, toast());

        online();
        open("information");
        Dialog before = ShadowDialog.getLatestDialog();
        // Tapping the profile image also starts the photo flow; without grants it only asks for
        // the permissions.
        click(view(R.id.profile));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        answerPermissions(true);
        pickItem("Choose from Library");
        Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
        // The picked library file has no extension.
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(jpegWithoutDot(300, 200)))));
        idle();
        type(menu, R.id.name, "");
        // An empty business name is refused before any request is made.
        click(view(R.id.submit));
        assertEquals("Please enter business name", toast());
        type(menu, R.id.name, "Rose Beauty");
        offline();
        click(view(R.id.submit));
        assertEquals(CONNECTION_ERROR, toast());
        // The failed submit leaves the stored name unchanged.
        assertEquals("Rose Salon", row("businesses", 0).get("b_name"));
        online();
        click(view(R.id.submit));
        assertEquals("Changed Successfully", toast());
        // The stored image still ends in ".jpg", although the picked file had no extension.
        assertTrue(row("businesses", 0).get("b_profileimage").endsWith(".jpg"));
    }

    @Test
    public void workingHoursAndPaymentSettingsReportAFailedLoadOrSave() throws Exception {
        partner(true);
        offline();
        open("hours");
        assertEquals(CONNECTION_ERROR, toast());
        online();
        // nothing loaded, so nothing to save
        click(view(R.id.updateHours));
        assertTrue(rows("work_hours").isEmpty());
        offline();

        // Earlier toasts are cleared, so the toast checked next comes from loading the payment
        // screen.
        ShadowToast.reset();
        open("payment");
        assertEquals(CONNECTION_ERROR, toast());
        online();
        open("payment");
        type(menu, R.id.percentage, "a");
        click(view(R.id.updatePayment));
        // A percentage that is not a number is refused before any request is made.
        assertEquals("Please enter valid numbers", toast());
        offline();
        click(view(R.id.updatePayment));
        assertEquals(CONNECTION_ERROR, toast());
        // Neither the refused save nor the failed save stored any payment settings.
        assertTrue(rows("payment_settings").isEmpty());
    }

    /** Starts a request that stays under way, recreates the activity as a rotation does, then lets the request end. */
    void rotateDuring(ActivityController<MainMenu> c, String what, Runnable request) {
        // Holding first keeps the request started by request.run pending, so its loading dialog is
        // still up when the activity is recreated.
        List<Runnable> held = hold();
        request.run();
        // The latest dialog at this point is the loading dialog that the request showed.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(what, loading.isShowing());
        // recreate destroys the activity and builds a new one, and menu is pointed at the new
        // instance before the held tasks finish.
        c.recreate();
        menu = c.get();
        // The dialog has to be closed once the old activity is gone.
        assertFalse(what, loading.isShowing());
        // The held request then finishes against the recreated activity.
        release(held);
    }

    @Test
    public void progressDialogsCloseWhenARotationRecreatesTheScreenDuringARequest() throws Exception {
        partner(false);
        galleryImages(1);
        // The activity is built here rather than through start, so the test holds the controller
        // that recreate needs.
        ActivityController<MainMenu> c = Robolectric.buildActivity(MainMenu.class).setup();
        idle();
        menu = c.get();
        for (String tag : new String[]{"information", "hours", "gallery", "location", "payment"})
            rotateDuring(c, tag, () -> open(tag));
        open("gallery");
        GridView grid = view(R.id.networkgridview);
        waitFor(() -> grid.getChildCount() == 1);
        // Choosing an image first makes the save below send a request, so its loading dialog can
        // be checked as well.
        click(grid.getChildAt(0).findViewById(R.id.selectImage));
        rotateDuring(c, "choice", () -> click(view(R.id.update)));
    }
}
