/*
 * Walks the business sign-up screens one screen at a time against the local service. partner() and
 * business() create only the records and preferences a screen needs. Each test then starts that
 * screen, fills its views, taps its forward control, and checks the activity that was started and
 * the rows that were stored. Photo, gallery and crop steps use a ContentProvider registered under
 * the MediaStore authority, run the picker and cropper activities in Robolectric, and feed their
 * results back with receiveResult. Refusal tests check the toast and that nothing was stored.
 * Offline tests check that a failed call shows CONNECTION_ERROR and starts no activity.
 */
package com.solvovel.ladycarepartner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.google.android.gms.maps.model.LatLng;
import com.ladycare.standin.ServiceStandIn;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The business sign-up chain, ListBusiness to MainMenu, through its screens against the stand-in. */
public class BusinessChainTest extends AppTest {
    /**
     * The Robolectric application gives access to the package manager, granted permissions, the
     * cache directory and started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signedUpPartnerCreatesBusinessAndReachesInformation() throws Exception {
        partner();
        ListBusiness lb = start(ListBusiness.class);
        type(lb, R.id.bsName, "Mona Salon");
        ((Switch) lb.findViewById(R.id.HomeS)).setChecked(true);
        click(lb.findViewById(R.id.openBisInfo));
        next(BusinessInformation.class);
        Map<String, String> b = rows("businesses").get(0);
        // Only Home is switched on, so the row stores name, user 1, salon 0 and home 1.
        assertEquals("Mona Salon 1 0 1", row(b, "b_name", "b_user_id", "b_salonservice", "b_homeservice"));
        // The screen stores the new business id in the preferences, where the later screens read
        // it.
        assertEquals(b.get("b_id"), pref().getString("bid", null));
    }

    @Test
    public void informationTakesCameraThenLibraryPhotoAndReachesGallery() throws Exception {
        business();
        BusinessInformation a = start(BusinessInformation.class);
        click(a.findViewById(R.id.showDialog));
        // The screen asks for storage and camera before it offers the chooser.
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        grantAll();
        // Both results are 0, PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new int[]{0, 0});
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the capture intent resolves in
        // Robolectric's package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        choose("Take Photo");
        IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, shot.requestCode);
        // Writes a 64x48 JPEG to the EXTRA_OUTPUT uri the screen chose. The result that follows
        // carries no data, so the screen must read the photo from that file.
        try (OutputStream os = app.getContentResolver().openOutputStream((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // After a camera shot the label shows a generated file name starting with JPEG_ and ending
        // in .jpg.
        assertTrue(text(a, R.id.profilepicture).matches("JPEG_.*\\.jpg"));

        click(a.findViewById(R.id.showDialog));
        // A later library pick replaces the camera photo, and the sent image name keeps its .png
        // extension.
        fromLibrary(a, "shop.png");
        assertEquals("shop.png", text(a, R.id.profilepicture));
        type(a, R.id.website, "www.monasalon.com");
        type(a, R.id.phone, "01234567890");
        type(a, R.id.about, "Hair and nails");
        click(a.findViewById(R.id.openGallery));
        next(BusinessGallery.class);
        Map<String, String> b = rows("businesses").get(0);
        assertEquals("www.monasalon.com 01234567890 Hair and nails", row(b, "b_website", "b_phonenumber", "b_about"));
        assertTrue(b.get("b_profileimage").endsWith(".png"));
    }

    @Test
    public void galleryCropsSelectsDeletesAndReachesLocation() throws Exception {
        business();
        // Two images are 2:1 (200x100 and 300x150) and one is 4:3 (200x150).
        mediaStore(image("wide.png", 200, 100), image("photo.png", 200, 150), image("banner.png", 300, 150));
        BusinessGallery g = start(BusinessGallery.class);
        // The picker is asked to allow up to 20 images.
        assertEquals(20, pick(g, 0, 1, 2).getIntExtra("maxSelection", 0));
        // Only the 4:3 photo goes to the cropper. It is added after the two 2:1 images, so the
        // order becomes wide, banner, then the cropped photo at 2:1.
        crop(g, shadowOf(g).getNextStartedActivityForResult());
        GridView grid = g.findViewById(R.id.networkgridview);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(BusinessGallery.fullPathes.get(1).endsWith("banner.png"));
        BitmapFactory.Options cropped = new BitmapFactory.Options();
        cropped.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(BusinessGallery.fullPathes.get(2), cropped);
        assertEquals(2 * cropped.outHeight, cropped.outWidth);

        // A tap selects the cropped photo, and a long press deletes the wide image, leaving 2.
        click(grid.getChildAt(2));
        grid.getChildAt(0).performLongClick();
        idle();
        assertEquals(2, grid.getAdapter().getCount());
        click(g.findViewById(R.id.openBisLoc));
        next(BusinessLocation.class);
        List<Map<String, String>> stored = rows("gallery");
        assertEquals(2, stored.size());
        // The remaining banner is stored unselected (0) and the cropped photo selected (1).
        assertEquals("0 1", stored.get(0).get("bg_selected") + " " + stored.get(1).get("bg_selected"));
    }

    @Test
    public void locationStoresAddressOfAnAreaAndOpensMap() throws Exception {
        business();
        BusinessLocation l = start(BusinessLocation.class);
        Spinner area = l.findViewById(R.id.area);
        // The spinner holds five entries, and position 2 is Zamalek.
        assertEquals(5, area.getCount());
        assertEquals("Zamalek", area.getItemAtPosition(2));
        select(area, 2);
        type(l, R.id.block, "12");
        type(l, R.id.street, "Nile St");
        type(l, R.id.floor, "3");
        type(l, R.id.location, "By the bank");
        click(l.findViewById(R.id.openLoc));
        next(MapsActivity.class);
        assertEquals("2 12 Nile St 3 By the bank", row(rows("businesses").get(0), "b_area_id", "b_block", "b_street",
                "b_building_floor", "b_special_location_instruction"));
        // The location screen keeps the chosen area's point in a static field, which MapsActivity
        // reads.
        assertEquals(new LatLng(30.0609, 31.2197), BusinessLocation.areaLatLng);
    }

    @Test
    public void mapSavesTheAreaPointAndOpensWorkingHours() throws Exception {
        business();
        // The static field is set by hand because this test skips the location screen.
        BusinessLocation.areaLatLng = new LatLng(30.0609, 31.2197);
        MapsActivity m = start(MapsActivity.class);
        click(m.findViewById(R.id.saveMap));
        next(WorkingHours.class);
        // The point is stored as "lat,lng", and the map activity finishes after saving.
        assertEquals("30.0609,31.2197", rows("businesses").get(0).get("b_gbs_location"));
        assertTrue(m.isFinishing());
    }

    @Test
    public void workingHoursSendsPickedTimesAndDaysOff() throws Exception {
        business();
        WorkingHours w = start(WorkingHours.class);
        setTime(w.findViewById(R.id.MonF), 9, 5);
        setTime(w.findViewById(R.id.MonT), 18, 30);
        // The picked 9:05 and 18:30 are shown in 12-hour form.
        assertEquals("9:05 AM - 6:30 PM", text(w, R.id.MonF) + " - " + text(w, R.id.MonT));
        click(w.findViewById(R.id.Sun));
        click(w.findViewById(R.id.Fri));
        click(w.findViewById(R.id.submit));
        next(BusinessService.class);
        StringBuilder week = new StringBuilder();
        for (Map<String, String> d : rows("work_hours"))
            week.append(row(d, "bwh_day_id", "bwh_off", "bwh_starttime", "bwh_endtime")).append(';');
        // Monday is day id 2, as its picked times show. The two days clicked off come out as ids 6
        // and 7 with bwh_off 1, and every day not picked keeps 11:00–23:00.
        assertEquals("1 0 11:00 23:00;2 0 09:05 18:30;3 0 11:00 23:00;4 0 11:00 23:00;5 0 11:00 23:00;6 1 11:00 23:00;"
                + "7 1 11:00 23:00;", week.toString());
    }

    @Test
    public void servicesAddedOneByOneThenDoneOpensTherapists() throws Exception {
        business();
        BusinessService s = start(BusinessService.class);
        Spinner cat = s.findViewById(R.id.category), svc = s.findViewById(R.id.servName), dur = s.findViewById(R.id.duration);
        // Five categories and six durations are offered.
        assertEquals("5 6", cat.getCount() + " " + dur.getCount());
        select(cat, 1);
        assertEquals("Hair Coloring", svc.getItemAtPosition(2));
        select(svc, 2);
        select(dur, 3);
        type(s, R.id.servicePrice, "150");
        type(s, R.id.serviceDesc, "With gloss");
        click(s.findViewById(R.id.addAnotherS));
        // "Add another" stores the service, clears the price and stays on the screen. It also
        // shows the forward arrow, which is used at the end of the test.
        assertEquals(" Service added successfully", toast());
        assertEquals("", text(s, R.id.servicePrice));
        assertNull(shadowOf(app).getNextStartedActivity());
        View forward = s.findViewById(R.id.forward);
        assertEquals(View.VISIBLE, forward.getVisibility());

        select(cat, 2);
        assertEquals("Manicure", svc.getItemAtPosition(1));
        select(svc, 1);
        select(dur, 1);
        type(s, R.id.servicePrice, "80");
        click(s.findViewById(R.id.Done));
        next(BusinessThera.class);
        List<Map<String, String>> added = rows("business_services");
        assertEquals(2, added.size());
        assertEquals("2 150 3 With gloss", row(added.get(0), "bs_service_id", "bs_price", "bs_duration_id", "bs_notes"));
        // The second service has no description, so its notes are empty and the row string ends in
        // a space.
        assertEquals("4 80 1 ", row(added.get(1), "bs_service_id", "bs_price", "bs_duration_id", "bs_notes"));
        click(forward);
        next(BusinessThera.class);
    }

    /** Six services, more than the list shows at once: what is sent must be what the rows show checked. */
    @Test
    public void therapistsGetTheServicesShownCheckedAndDoneOpensMenu() throws Exception {
        // Six services make the list taller than the screen. Helpers scroll each row into view, so
        // recycled row views must still show each row's own check state.
        String bid = business();
        for (int i = 1; i <= 6; i++)
            callService("Business_InsertService", "business_id", bid, "bs_service_id", "" + i, "bs_price", "100", "bs_duration_id", "1", "user_id", "1");
        BusinessThera t = start(BusinessThera.class);
        ListView list = t.findViewById(R.id.servicesList);
        assertEquals(6, list.getAdapter().getCount());
        click(t.findViewById(R.id.checkall));
        // Check all, then untick row 1 (service 2), which leaves 1 3 4 5 6.
        tap(list, 1);
        assertEquals("1 3 4 5 6 ", shown(list));
        therapist(t, "Sara", "01111111111", "sarapw1");
        click(t.findViewById(R.id.addAnotherTH));
        assertEquals("Therapist added successfully", toast());
        assertEquals("", text(t, R.id.theraName));
        // After a therapist is added the name is cleared, but the ticks stay for the next
        // therapist.
        assertEquals("1 3 4 5 6 ", linked("1"));

        tap(list, 4);
        tap(list, 2);
        click(t.findViewById(R.id.checkall));
        click(t.findViewById(R.id.uncheckall));
        tap(list, 5);
        tap(list, 0);
        // Traced: unticking 5 and 3 leaves 1 4 6; check all, then uncheck all, leaves none;
        // ticking rows 5 and 0 gives 1 6.
        assertEquals("1 6 ", shown(list));
        therapist(t, "Huda", "01222222222", "hudapw1");
        click(t.findViewById(R.id.DoneTH));
        assertFalse(next(MainMenu.class).isFinishing());
        // Done on the therapists screen marks the partner as logged in.
        assertTrue(pref().getBoolean("login", false));
        assertEquals("1 6 ", linked("2"));

        // Huda can now log in with the phone and password entered on the therapists screen, and
        // she reaches the therapist menu.
        login l = start(login.class);
        type(l, R.id.loginmobile, "01222222222");
        type(l, R.id.loginpassword, "hudapw1");
        click(l.findViewById(R.id.openBusi));
        next(TherapistMenu.class);
    }

    @Test
    public void refusalsFromNameToAddressSendNothing() throws Exception {
        business();
        ListBusiness lb = start(ListBusiness.class);
        ((Switch) lb.findViewById(R.id.SalonS)).setChecked(true);
        click(lb.findViewById(R.id.openBisInfo));
        assertEquals("Please enter business name", toast());
        type(lb, R.id.bsName, "Second");
        ((Switch) lb.findViewById(R.id.SalonS)).setChecked(false);
        click(lb.findViewById(R.id.openBisInfo));
        assertEquals("Please Select Salon or Home", toast());

        BusinessInformation a = start(BusinessInformation.class);
        type(a, R.id.phone, "01234567890");
        click(a.findViewById(R.id.openGallery));
        assertEquals("Please Choose Picture", toast());
        grantAll();
        click(a.findViewById(R.id.showDialog));
        fromLibrary(a, "shop.png");
        // Ten digits are refused; the earlier tests used eleven.
        type(a, R.id.phone, "0123456789");
        click(a.findViewById(R.id.openGallery));
        assertEquals("Please enter valid phone number", toast());

        // One 1:2 image needs the cropper and twenty 2:1 images do not, which makes 21 in all.
        File[] files = new File[21];
        files[0] = image("tall.png", 100, 200);
        for (int i = 1; i < 21; i++) files[i] = image("wide" + i + ".png", 200, 100);
        mediaStore(files);
        BusinessGallery g = start(BusinessGallery.class);
        click(g.findViewById(R.id.openBisLoc));
        assertEquals(g.getString(R.string.Please_upload_images), toast());
        // The first pick starts the cropper, and its intent is kept so the crop can be finished
        // after the next pick.
        pick(g, 0);
        IntentForResult cropper = shadowOf(g).getNextStartedActivityForResult();
        // Before any image has been tapped to select it, the screen asks for one.
        pick(g, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20);
        click(g.findViewById(R.id.openBisLoc));
        assertEquals(g.getString(R.string.Please_Select_one_from_uploaded_images), toast());
        crop(g, cropper);
        GridView grid = g.findViewById(R.id.networkgridview);
        assertEquals(21, grid.getAdapter().getCount());
        click(grid.getChildAt(0));
        click(g.findViewById(R.id.openBisLoc));
        // With 21 images, one over the limit of 20, the screen refuses to go on.
        assertEquals(g.getString(R.string.Maximum_20_photos_long_click_to_delete_from_them), toast());

        BusinessLocation l = start(BusinessLocation.class);
        type(l, R.id.block, "12");
        click(l.findViewById(R.id.openLoc));
        assertEquals("Please Select Area", toast());

        // Only the business made by business() exists. Fields never sent read as "null" because
        // row() appends missing values.
        assertEquals(1, rows("businesses").size());
        assertEquals("Mona Salon null null", row(rows("businesses").get(0), "b_name", "b_phonenumber", "b_block"));
        assertEquals(0, rows("gallery").size());
    }

    @Test
    public void refusalsFromHoursToTherapistsSendNothingAndArrowReachesMenu() throws Exception {
        String bid = business();
        WorkingHours w = start(WorkingHours.class);
        // Five weekday labels are clicked off, and the screen refuses and stores no work_hours
        // row.
        for (int day : new int[]{R.id.Mon, R.id.Tue, R.id.Wed, R.id.Thu, R.id.Fri}) click(w.findViewById(day));
        click(w.findViewById(R.id.submit));
        assertEquals(w.getString(R.string.Cant_be_off_all_days), toast());

        // The service checks run in this order: category, service, price (on add) and duration (on
        // Done).
        BusinessService s = start(BusinessService.class);
        click(s.findViewById(R.id.Done));
        assertEquals("Please choose category", toast());
        select(s.findViewById(R.id.category), 1);
        click(s.findViewById(R.id.Done));
        assertEquals("Please choose service", toast());
        select(s.findViewById(R.id.servName), 1);
        click(s.findViewById(R.id.addAnotherS));
        assertEquals("Please enter price", toast());
        type(s, R.id.servicePrice, "100");
        click(s.findViewById(R.id.Done));
        assertEquals("Please choose duration", toast());

        callService("Business_InsertService", "business_id", bid, "bs_service_id", "1", "bs_price", "100", "bs_duration_id", "1", "user_id", "1");
        BusinessThera t = start(BusinessThera.class);
        // Each row holds a name, phone and password, then the expected toast. The name is too
        // short, the phone has ten digits and the password has five characters.
        String[][] tries = {{"Sa", "01111111111", "sarapw1", "please enter valid name"},
                {"Sara", "0111111111", "sarapw1", "please enter valid phone number"},
                {"Sara", "01111111111", "sarap", "please enter valid password"}};
        for (String[] x : tries) {
            therapist(t, x[0], x[1], x[2]);
            click(t.findViewById(R.id.DoneTH));
            assertEquals(x[3], toast());
        }
        therapist(t, "Sara", "01111111111", "sarapw1");
        click(t.findViewById(R.id.addAnotherTH));
        // Valid therapist fields with no service ticked are refused.
        assertEquals(t.getString(R.string.Select_at_least_one_service), toast());

        assertEquals(0, rows("work_hours").size());
        assertEquals(1, rows("business_services").size());
        assertEquals(0, rows("therapists").size());
        // The forward arrow skips the therapist step and opens the menu.
        click(t.findViewById(R.id.forward));
        assertFalse(next(MainMenu.class).isFinishing());
    }

    /** A failed or empty network reply shows the connection error; no earlier reply is acted on again. */
    @Test
    public void businessNameOfflineShowsConnectionError() throws Exception {
        business();
        ListBusiness lb = start(ListBusiness.class);
        type(lb, R.id.bsName, "Second");
        ((Switch) lb.findViewById(R.id.SalonS)).setChecked(true);
        offline();
        click(lb.findViewById(R.id.openBisInfo));
        assertEquals(CONNECTION_ERROR, toast());
        online();
        click(lb.findViewById(R.id.openBisInfo));
        // business() already created a business, so the online retry is refused by the service.
        // The third, offline try must show the connection error and not repeat this reply.
        assertEquals("You already have a business", toast());
        offline();
        click(lb.findViewById(R.id.openBisInfo));
        assertEquals(CONNECTION_ERROR, toast());
    }

    /** A photo that can't be loaded keeps the earlier choice; a file name without a dot is sent as ".jpg". */
    @Test
    public void informationTakesOnlyPhotosItCanLoadAndResendOfflineShowsConnectionError() throws Exception {
        business();
        grantAll();
        BusinessInformation a = start(BusinessInformation.class);
        type(a, R.id.phone, "01234567890");
        click(a.findViewById(R.id.showDialog));
        choose("Choose from Library");
        // A uri to a file that was never written cannot be loaded, so the label is unchanged and
        // the gallery button still asks for a picture.
        Uri gone = Uri.fromFile(new File(app.getCacheDir(), "gone.png"));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals("Something Wrong while loading photos", toast());
        click(a.findViewById(R.id.openGallery));
        assertEquals("Please Choose Picture", toast());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(a.findViewById(R.id.showDialog));
        choose("Take Photo");
        // Deleting the file the camera was told to write makes the camera result unloadable.
        assertTrue(new File(a.cu.mCurrentPhotoPath).delete());
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Something Wrong while loading photos", toast());
        click(a.findViewById(R.id.openGallery));
        assertEquals("Please Choose Picture", toast());

        click(a.findViewById(R.id.showDialog));
        choose("Choose from Library");
        // A library result with no data uri is refused the same way.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("Something Wrong while loading photos", toast());
        click(a.findViewById(R.id.showDialog));
        fromLibrary(a, "shop");
        assertEquals("shop", text(a, R.id.profilepicture));
        click(a.findViewById(R.id.openGallery));
        next(BusinessGallery.class);
        assertTrue(rows("businesses").get(0).get("b_profileimage").endsWith(".jpg"));
        // Clearing started activities lets the null check below see only what the offline retry
        // starts.
        shadowOf(app).clearNextStartedActivities();
        offline();
        click(a.findViewById(R.id.openGallery));
        assertEquals(CONNECTION_ERROR, toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void galleryTakesNameWithoutDotAndReuploadOfflineShowsConnectionError() throws Exception {
        business();
        // The image name has no dot. At 2:1 the image needs no crop, and it is sent with a .jpg
        // ending.
        mediaStore(image("wide", 200, 100));
        BusinessGallery g = start(BusinessGallery.class);
        pick(g, 0);
        click(((GridView) g.findViewById(R.id.networkgridview)).getChildAt(0));
        click(g.findViewById(R.id.openBisLoc));
        next(BusinessLocation.class);
        assertTrue(rows("gallery").get(0).get("bg_image").endsWith(".jpg"));
        shadowOf(app).clearNextStartedActivities();
        offline();
        click(g.findViewById(R.id.openBisLoc));
        assertEquals(CONNECTION_ERROR, toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void locationOfflineShowsConnectionErrorAndAsksForArea() throws Exception {
        business();
        offline();
        // Starting offline fails to load the area list, so the only choice left is refused with
        // the area prompt.
        BusinessLocation l = start(BusinessLocation.class);
        assertEquals(CONNECTION_ERROR, toast());
        click(l.findViewById(R.id.openLoc));
        assertEquals("Please Select Area", toast());
        online();
        l = start(BusinessLocation.class);
        select(l.findViewById(R.id.area), 2);
        click(l.findViewById(R.id.openLoc));
        next(MapsActivity.class);
        offline();
        // The screen started online is reused offline, so the retry must not start the map again.
        click(l.findViewById(R.id.openLoc));
        assertEquals(CONNECTION_ERROR, toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The service's reference data with Maadi's coordinates empty: the area is listed at the fallback point. */
    @Test
    public void areaWithEmptyCoordinatesIsListed() throws Exception {
        File ref = File.createTempFile("reference", ".json");
        // Copies the reference data with Maadi's coordinates replaced by an empty string.
        Files.write(ref.toPath(), new String(Files.readAllBytes(new File("stubs/service/reference.json").toPath()), "UTF-8")
                .replace("\"29.9602,31.2569\"", "\"\"").getBytes("UTF-8"));
        server.stop();
        // The property is set only around construction of the new server and is cleared before
        // start, so later servers use the default data.
        System.setProperty("standin.reference", ref.getPath());
        server = new ServiceStandIn(0, null);
        System.clearProperty("standin.reference");
        server.start();
        // online() runs after the restart, because the server was rebuilt with port 0.
        online();
        business();
        BusinessLocation l = start(BusinessLocation.class);
        Spinner area = l.findViewById(R.id.area);
        assertEquals("5 Maadi", area.getCount() + " " + area.getItemAtPosition(1));
        select(area, 1);
        click(l.findViewById(R.id.openLoc));
        next(MapsActivity.class);
        // Instead of the emptied coordinates, the screen uses this fallback point for Maadi.
        assertEquals(new LatLng(24.4, 46.71667), BusinessLocation.areaLatLng);
    }

    @Test
    public void workingHoursResentOfflineShowsConnectionError() throws Exception {
        business();
        WorkingHours w = start(WorkingHours.class);
        // Submitting the default hours succeeds online; the same screen then retries offline.
        click(w.findViewById(R.id.submit));
        next(BusinessService.class);
        offline();
        click(w.findViewById(R.id.submit));
        assertEquals(CONNECTION_ERROR, toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void servicesOfflineShowConnectionErrorNotAnEarlierReply() throws Exception {
        business();
        offline();
        start(BusinessService.class);
        // Starting offline fails to load the categories and shows the error.
        assertEquals(CONNECTION_ERROR, toast());
        online();
        BusinessService s = start(BusinessService.class);
        Spinner cat = s.findViewById(R.id.category), svc = s.findViewById(R.id.servName), dur = s.findViewById(R.id.duration);
        // The same service added twice: the first succeeds and the second is refused by the
        // service.
        for (String reply : new String[]{" Service added successfully", "This service is already added to your business"}) {
            select(cat, 1);
            select(svc, 2);
            select(dur, 3);
            type(s, R.id.servicePrice, "150");
            click(s.findViewById(R.id.addAnotherS));
            assertEquals(reply, toast());
        }
        offline();
        // Changing the category reloads its services, which fails offline.
        select(cat, 2);
        assertEquals(CONNECTION_ERROR, toast());
        click(s.findViewById(R.id.addAnotherS));
        assertEquals(CONNECTION_ERROR, toast());
        assertEquals(1, rows("business_services").size());

        // A reply whose second entry lacks its id: the list and its ids both stay as they were.
        s.service = "[{\"service_id\":\"9\",\"service_name\":\"Other\"},{\"service_name\":\"No id\"}]";
        Method fill = BusinessService.class.getDeclaredMethod("fillServSpinner");
        fill.setAccessible(true);
        fill.invoke(s);
        // The spinner keeps Hair Coloring, and serviceID at that position is still 2.
        assertEquals("Hair Coloring 2", svc.getSelectedItem() + " " + s.serviceID[svc.getSelectedItemPosition()]);
    }

    @Test
    public void therapistAddedOfflineShowsConnectionErrorNotAnEarlierReply() throws Exception {
        String bid = business();
        callService("Business_InsertService", "business_id", bid, "bs_service_id", "1", "bs_price", "100", "bs_duration_id", "1", "user_id", "1");
        BusinessThera t = start(BusinessThera.class);
        click(t.findViewById(R.id.checkall));
        therapist(t, "Sara", "01000000001", "sarapw1");
        offline();
        click(t.findViewById(R.id.addAnotherTH));
        assertEquals(CONNECTION_ERROR, toast());
        online();
        click(t.findViewById(R.id.addAnotherTH));
        // The therapist reuses the partner's mobile, 01000000001, so the online retry is refused.
        assertEquals("This mobile number is already registered", toast());
        offline();
        click(t.findViewById(R.id.addAnotherTH));
        assertEquals(CONNECTION_ERROR, toast());
        assertEquals(0, rows("therapists").size());
    }

    // ---- helpers ----

    /** A partner of country 1 signed up through the stand-in, in the preferences as SignUp leaves them; its id. */
    private String partner() throws Exception {
        // The reply is a JSON array, and the new user id is read from its first object.
        String uid = new JSONArray(callService("User_Partner_SignUp", "u_firstname", "Mona", "u_lastname", "Adel", "u_country_id", "1",
                "u_mobilenumber", "01000000001", "u_password", "secret1", "u_email", "mona@example.com")).getJSONObject(0).getString("user_id");
        // commit() writes synchronously, so the preferences are in place before a screen starts.
        pref().edit().putString("id", uid).putString("c_id", "1").putString("type", "partner").commit();
        return uid;
    }

    /** The partner with a business, as ListBusiness leaves them; the business id. */
    private String business() throws Exception {
        // partner() runs inside the argument list, so each business() call also signs up a new
        // partner.
        String bid = new JSONArray(callService("Business_InsertBasic", "b_name", "Mona Salon", "b_salonservice", "1", "b_homeservice", "0",
                "b_user_id", partner())).getJSONObject(0).getString("business_id");
        pref().edit().putString("bid", bid).commit();
        return bid;
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * A PNG of the given size in the cache directory. The name can lack an extension, and the file
     * type stays PNG.
     */
    private File image(String name, int w, int h) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    /** "Choose from Library" in the open chooser; the library answers with a new image of this name. */
    private void fromLibrary(BusinessInformation a, String name) throws Exception {
        choose("Choose from Library");
        IntentForResult picked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picked.intent.getAction());
        shadowOf(a).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(name, 80, 60))));
    }

    /** The device's media store, listing these image files (what the picker stand-in reads). */
    private void mediaStore(final File... files) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(columns);
                // Each row holds id, path, name and a value that falls by one per row.
                // MatrixCursor rejects rows whose length differs from columns, so the picker must
                // ask for exactly four columns.
                for (int i = 0; i < files.length; i++) c.addRow(new Object[]{i + 1, files[i].getPath(), files[i].getName(), 100 - i});
                return c;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
    }

    /** Taps "pick", ticks these rows in the picker stand-in, taps Done, hands its answer back; the picker's intent. */
    private Intent pick(BusinessGallery g, int... rows) {
        click(g.findViewById(R.id.pick));
        IntentForResult started = shadowOf(g).getNextStartedActivityForResult();
        Gallery p = Robolectric.buildActivity(Gallery.class, started.intent).setup().get();
        // Each listed row is clicked once on the picker's list.
        for (int r : rows) p.getListView().performItemClick(null, r, r);
        p.getDoneButton().performClick();
        // Hands the picker's own result code and intent to the gallery, as the system would when
        // the picker finishes.
        shadowOf(g).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
        return started.intent;
    }

    /** Runs the cropper stand-in BusinessGallery started, taps Crop and hands its answer back. */
    private void crop(BusinessGallery g, IntentForResult started) {
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        c.getCropButton().performClick();
        shadowOf(g).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void select(Spinner s, int position) {
        // idle() lets the selection listener, and any load it starts, finish before the caller
        // reads the screen.
        s.setSelection(position);
        idle();
    }

    /** Picks a row of the open chooser dialog by its label. */
    private static void choose(String item) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(items.getItemAtPosition(i).toString())) items.performItemClick(null, i, i);
        idle();
    }

    /** Taps the label, sets the picker that opens and taps its OK. */
    private static void setTime(View label, int hour, int minute) {
        click(label);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker's time, then presses OK, which runs the screen's time-set listener.
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The check box of a row of the list, scrolled into view. */
    private static CheckBox box(ListView list, int position) {
        // A row has a view only while it is on screen, so the list is scrolled to it first. The
        // child index is the position minus the first visible position.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.sName);
    }

    private static void tap(ListView list, int position) {
        click(box(list, position));
    }

    /** The business service ids (position + 1 here) of the rows shown checked, each looked at in turn. */
    private static String shown(ListView list) {
        StringBuilder s = new StringBuilder();
        // Every position is scrolled into view in turn. The business service id is taken as
        // position + 1, which holds when the services were created in order on an empty business.
        for (int p = 0; p < list.getCount(); p++)
            if (box(list, p).isChecked()) s.append(p + 1).append(' ');
        return s.toString();
    }

    private static void therapist(Activity t, String name, String phone, String password) {
        type(t, R.id.theraName, name);
        type(t, R.id.theraPhone, phone);
        type(t, R.id.theraPW, password);
    }

    /** The business service ids the stand-in links to a therapist. */
    private String linked(String btId) {
        StringBuilder s = new StringBuilder();
        // Collects the links whose therapist id matches, in stored order, each followed by a
        // space.
        for (Map<String, String> l : rows("therapist_services"))
            if (l.get("bts_business_therapist_id").equals(btId)) s.append(l.get("bts_business_service_id")).append(' ');
        return s.toString();
    }

    private static String row(Map<String, String> r, String... keys) {
        StringBuilder s = new StringBuilder();
        // Values are joined with single spaces, and a missing key adds "null", e.g. "Mona Salon
        // null null".
        for (String k : keys) s.append(s.length() == 0 ? "" : " ").append(r.get(k));
        return s.toString();
    }
}
