/*
 * Exercises log-in, sign-up, password reset, temporary-password change and log-out against the
 * service reached through callService. Each test first seeds accounts with soap, partner and
 * therapist, then drives the app's screens with type and click. It judges the outcome by the toast
 * shown, the activity started next, the shared preferences, and the users and devices rows on the
 * service. Ids follow creation order within a test, so the first business created is "1", and
 * assertions on bid and on device row indexes rely on the order of seeding and log-ins.
 */
package com.solvovel.ladycarepartner;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, sign up, forgotten password, temporary password, log out; the device record. */
public class SignInTest extends AppTest {

    /** Calls the stand-in as the app does (ksoap2, json_params holding one object); answers the first object. */
    static JSONObject soap(String method, Object... kv) throws Exception {
        // kv holds alternating parameter names and values. callService answers with JSON array
        // text, and only its first object is returned, so an empty array or a non-array answer
        // ends the test with a JSONException.
        return new JSONArray(callService(method, kv)).getJSONObject(0);
    }

    /** A partner (password "secret1", country 1) as sign-up makes one, with a business when named; answers the id. */
    static String partner(String mobile, String email, String business) throws Exception {
        // The user_id from the sign-up answer is passed as b_user_id, so the business belongs to
        // this partner; country 1 is why later assertions expect c_id "1".
        String id = soap("User_Partner_SignUp", "u_firstname", "Sara", "u_lastname", "Nabil", "u_country_id", "1",
                "u_mobilenumber", mobile, "u_password", "secret1", "u_email", email).getString("user_id");
        // A null business leaves the partner without one, which is the case that routes log-in to
        // ListBusiness.
        if (business != null)
            soap("Business_InsertBasic", "b_name", business, "b_salonservice", "1", "b_homeservice", "0", "b_user_id", id);
        return id;
    }

    /** A therapist (password "secret2") of business 1 offering its first service, as BusinessThera adds one. */
    static String therapist(String mobile) throws Exception {
        // Each call adds a fresh service to business 1 and links the therapist to it through
        // Services_json, so business 1 must already exist.
        String service = soap("Business_InsertService", "business_id", "1", "bs_service_id", "1", "bs_price", "100",
                "bs_duration_id", "1", "bs_notes", "").getString("business_service_id");
        return soap("Business_InsertTherapist", "business_id", "1", "u_firstname", "Huda", "u_mobilenumber", mobile,
                "u_password", "secret2", "Services_json", new JSONArray().put(new JSONObject().put("business_service_id", service)))
                .getString("u_id");
    }

    /**
     * A new login screen is started on every call, so an earlier screen keeps its typed values;
     * the screen is returned so a later step can click its button again.
     */
    private static login logIn(String mobile, String password) {
        login screen = start(login.class);
        type(screen, R.id.loginmobile, mobile);
        type(screen, R.id.loginpassword, password);
        click(screen.findViewById(R.id.openBusi));
        return screen;
    }

    /**
     * Robolectric hands out each started intent once, so null means nothing was started since the
     * last intent taken from this queue.
     */
    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void partnerLogsInToTheMenuAndAWrongPasswordShowsTheServersMessage() throws Exception {
        String id = partner("01000000001", "sara@mail.com", "Sara Salon");
        // A wrong password shows the service's message as is, starts nothing and writes no device
        // row, so a device record comes only from a successful log-in.
        logIn("01000000001", "wrong12");
        assertEquals("Wrong password", toast());
        assertNull(nextIntent());
        assertTrue(rows("devices").isEmpty());

        logIn("01000000001", "secret1");
        next(MainMenu.class);
        assertTrue(pref().getBoolean("login", false));
        assertEquals(id, pref().getString("id", ""));
        // bid is "1" because Sara Salon is the first business created; user_name joins the first
        // and last name with a space.
        assertEquals("1", pref().getString("bid", ""));
        assertEquals("partner", pref().getString("type", ""));
        assertEquals("Sara Nabil", pref().getString("user_name", ""));
        // The device row ties this user to log-in state "1".
        Map<String, String> device = rows("devices").get(0);
        assertEquals(id, device.get("user_id"));
        assertEquals("1", device.get("ud_loginstate"));
    }

    @Test
    public void logInRefusesEmptyFieldsAndRoutesPartnerWithoutBusinessAndTherapist() throws Exception {
        // An empty mobile is reported even though the password is filled, then an empty password;
        // neither attempt starts an activity.
        logIn("", "secret1");
        assertEquals("Please enter mobile number", toast());
        logIn("01000000001", "");
        assertEquals("Please enter password", toast());
        assertNull(nextIntent());

        String noBusiness = partner("01000000001", "sara@mail.com", null);
        logIn("01000000001", "secret1");
        // The expected text keeps its trailing space. Without a business the app still stores id,
        // country and type, but leaves login false.
        assertEquals("Please Create Business ", toast());
        next(ListBusiness.class);
        assertEquals(noBusiness, pref().getString("id", ""));
        assertEquals("1", pref().getString("c_id", ""));
        assertEquals("partner", pref().getString("type", ""));
        assertFalse(pref().getBoolean("login", false));

        // Mai Salon becomes business 1 here, because the first partner made none, and that is the
        // business therapist() attaches the new therapist to.
        partner("01000000002", "mai@mail.com", "Mai Salon");
        String thera = therapist("01000000003");
        logIn("01000000003", "secret2");
        next(TherapistMenu.class);
        assertEquals(thera, pref().getString("id", ""));
        assertEquals("therapist", pref().getString("type", ""));
        assertEquals("1", pref().getString("bid", ""));
        assertTrue(pref().getBoolean("login", false));
        // The row is at index 1 because the business-less partner's log-in already wrote row 0.
        assertEquals(thera, rows("devices").get(1).get("user_id"));
    }

    @Test
    public void newPartnerSignsUpWithACountryAndReachesListBusiness() {
        main welcome = start(main.class);
        click(welcome.findViewById(R.id.mainSignUp));
        // The spinner holds a placeholder and three countries. Selecting position 2 (Kuwait) is
        // stored as country id "2", both in the users row and in c_id.
        SignUp screen = next(SignUp.class);
        Spinner countries = screen.findViewById(R.id.country);
        assertEquals(4, countries.getCount());
        assertEquals("Choose Country", countries.getItemAtPosition(0));
        assertEquals("Kuwait", countries.getItemAtPosition(2));
        type(screen, R.id.firstname, "Sara");
        type(screen, R.id.lastname, "Nabil");
        countries.setSelection(2);
        type(screen, R.id.mobile, "01000000001");
        type(screen, R.id.email, "sara@mail.com");
        type(screen, R.id.password, "secret1");
        click(screen.findViewById(R.id.SignUP));

        next(ListBusiness.class);
        Map<String, String> user = rows("users").get(0);
        assertEquals("partner", user.get("u_type"));
        assertEquals("2", user.get("u_country_id"));
        assertEquals("01000000001", user.get("u_mobilenumber"));
        assertEquals(user.get("u_id"), pref().getString("id", ""));
        assertEquals("2", pref().getString("c_id", ""));
        assertEquals("partner", pref().getString("type", ""));
        // Sign-up records the device with log-in state "0", unlike the "1" a full log-in writes.
        Map<String, String> device = rows("devices").get(0);
        assertEquals(user.get("u_id"), device.get("user_id"));
        assertEquals("0", device.get("ud_loginstate"));
    }

    @Test
    public void signUpRefusesEachBadFieldAndAUsedMobileNumber() throws Exception {
        partner("01000000001", "sara@mail.com", null);
        SignUp screen = start(SignUp.class);
        // Each step corrects one field and clicks again, expecting the next refusal, so the rows
        // fix the order of the checks. That order is: first name (two letters refused), last name,
        // country, mobile (empty and ten digits refused, eleven accepted), password (five
        // characters refused, six accepted), email, then the service's refusal of the seeded
        // partner's mobile. Fields stay filled between steps because the same screen is reused.
        String[][] steps = {
                {"firstname", "Sa", "Please enter valid first name"},
                {"firstname", "Sara", "Please enter valid last name"},
                {"lastname", "Nabil", "Please select country"},
                {"country", "1", "Enter valid mobile number"},
                {"mobile", "0100000000", "Enter valid mobile number"},
                {"mobile", "01000000001", "Password must contain 6 characters at least"},
                {"password", "12345", "Password must contain 6 characters at least"},
                {"password", "123456", "Please enter your email"},
                {"email", "new@mail.com", "This mobile number is already registered"}};
        for (String[] step : steps) {
            // The country row picks spinner position 1 instead of typing. Other rows find the
            // field by resource name, so step[0] must match an id in R.id.
            if (step[0].equals("country"))
                ((Spinner) screen.findViewById(R.id.country)).setSelection(1);
            else
                type(screen, screen.getResources().getIdentifier(step[0], "id", screen.getPackageName()), step[1]);
            click(screen.findViewById(R.id.SignUP));
            // The typed value serves as the assertion message, naming the step that failed.
            assertEquals(step[1], step[2], toast());
        }
        assertNull(nextIntent());
        // Only the seeded partner exists, so no refused attempt created a user.
        assertEquals(1, rows("users").size());
    }

    @Test
    public void forgottenPasswordSetsATemporaryOneThatLogsInToChangeIt() throws Exception {
        String id = partner("01000000001", "sara@mail.com", "Sara Salon");
        click(start(login.class).findViewById(R.id.pwReset));
        ResetPassword screen = next(ResetPassword.class);
        type(screen, R.id.resetmobile, "01000000001");
        type(screen, R.id.resetemail, "other@mail.com");
        // A mismatched email leaves the stored password untouched.
        click(screen.findViewById(R.id.reset));
        assertEquals("Mobile number and email do not match", toast());
        assertEquals("secret1", rows("users").get(0).get("u_password"));

        type(screen, R.id.resetemail, "sara@mail.com");
        click(screen.findViewById(R.id.reset));
        assertEquals("Please check your mail", toast());
        // A matching pair replaces the password with one chosen by the service, so the test reads
        // it back from the users row.
        String temporary = rows("users").get(0).get("u_password");
        assertNotEquals("secret1", temporary);

        // Logging in with the temporary password leads to ChangeTempPw rather than MainMenu.
        logIn("01000000001", temporary);
        next(ChangeTempPw.class);
        assertEquals(id, pref().getString("id", ""));
    }

    @Test
    public void changedTemporaryPasswordIsStoredAndLogsIn() throws Exception {
        String id = partner("01000000001", "sara@mail.com", "Sara Salon");
        // Calling the reset directly sets u_reset_password to "1". The id goes into preferences
        // because ChangeTempPw is started on its own here, and the change is expected on that
        // user's row.
        soap("User_ForgetPassword", "u_mobilenumber", "01000000001", "u_email", "sara@mail.com", "u_type", "partner");
        pref().edit().putString("id", id).commit();
        ChangeTempPw screen = start(ChangeTempPw.class);
        type(screen, R.id.newPassword, "newpass1");
        type(screen, R.id.repeatPW, "newpass2");
        // Differing entries are refused without a change, so the reset flag stays "1".
        click(screen.findViewById(R.id.changePW));
        assertEquals("Password doesn't match", toast());
        assertEquals("1", rows("users").get(0).get("u_reset_password"));

        type(screen, R.id.repeatPW, "newpass1");
        click(screen.findViewById(R.id.changePW));
        assertEquals("Password Updated Successfully, you can login now", toast());
        // A matching pair stores the new password, clears the flag to "0" and returns to login,
        // where the new password now reaches MainMenu.
        assertEquals("newpass1", rows("users").get(0).get("u_password"));
        assertEquals("0", rows("users").get(0).get("u_reset_password"));
        login again = next(login.class);
        type(again, R.id.loginmobile, "01000000001");
        type(again, R.id.loginpassword, "newpass1");
        click(again.findViewById(R.id.openBusi));
        next(MainMenu.class);
    }

    @Test
    public void partnerLogsOutAfterTheDeviceRecordAndTherapistLogsOutLocally() throws Exception {
        String id = partner("01000000001", "sara@mail.com", "Sara Salon");
        // The session for this partner is set through loggedIn, so MainMenu can be started without
        // logging in.
        loggedIn(id, "1", "1", "partner");
        MainMenu menu = start(MainMenu.class);
        click(menu.findViewById(R.id.nav_logOUT));
        // Partner log-out leaves this user's devices row at state "0", clears login, finishes the
        // menu and opens main with FLAG_ACTIVITY_CLEAR_TASK.
        List<Map<String, String>> devices = rows("devices");
        assertEquals(id, devices.get(0).get("user_id"));
        assertEquals("0", devices.get(0).get("ud_loginstate"));
        assertFalse(pref().getBoolean("login", true));
        assertTrue(menu.isFinishing());
        Intent welcome = nextIntent();
        assertEquals(main.class.getName(), welcome.getComponent().getClassName());
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        String thera = therapist("01000000002");
        loggedIn(thera, "1", "1", "therapist");
        TherapistMenu therapistMenu = start(TherapistMenu.class);
        click(therapistMenu.findViewById(R.id.nav_logout));
        assertFalse(pref().getBoolean("login", true));
        assertTrue(therapistMenu.isFinishing());
        next(main.class);
        // Therapist log-out clears login and returns to main but adds no devices row, so the count
        // stays at the partner's single row.
        assertEquals(1, rows("devices").size());
    }

    @Test
    public void aFailedCallShowsTheConnectionErrorNotTheLastAnswer() throws Exception {
        String id = partner("01000000001", "sara@mail.com", "Sara Salon");
        // Each screen first gets a real answer from the service (a refusal), so the offline clicks
        // can tell a fresh connection error from a repeat of that earlier message.
        login in = logIn("01000000001", "wrong12");
        assertEquals("Wrong password", toast());
        SignUp signUp = start(SignUp.class);
        type(signUp, R.id.firstname, "Sara");
        type(signUp, R.id.lastname, "Nabil");
        ((Spinner) signUp.findViewById(R.id.country)).setSelection(1);
        type(signUp, R.id.mobile, "01000000001");
        type(signUp, R.id.password, "123456");
        type(signUp, R.id.email, "new@mail.com");
        click(signUp.findViewById(R.id.SignUP));
        assertEquals("This mobile number is already registered", toast());
        ResetPassword reset = start(ResetPassword.class);
        type(reset, R.id.resetmobile, "01000000001");
        type(reset, R.id.resetemail, "other@mail.com");
        click(reset.findViewById(R.id.reset));
        assertEquals("Mobile number and email do not match", toast());
        // MainMenu and ChangeTempPw need the partner session; both are only prepared here and
        // clicked once offline.
        loggedIn(id, "1", "1", "partner");
        MainMenu menu = start(MainMenu.class);
        ChangeTempPw change = start(ChangeTempPw.class);
        type(change, R.id.newPassword, "newpass1");
        type(change, R.id.repeatPW, "newpass1");

        offline();
        View[] buttons = {in.findViewById(R.id.openBusi), signUp.findViewById(R.id.SignUP),
                reset.findViewById(R.id.reset), menu.findViewById(R.id.nav_logOUT), change.findViewById(R.id.changePW)};
        for (View button : buttons) {
            // Toasts are cleared before each click, so toast() reads what this button showed.
            ShadowToast.reset();
            click(button);
            assertEquals(CONNECTION_ERROR, toast());
        }
        // Nothing was started, the login flag survives the failed log-out, and neither the menu
        // nor the change screen finishes.
        assertNull(nextIntent());
        assertTrue(pref().getBoolean("login", false));
        assertFalse(menu.isFinishing());
        assertFalse(change.isFinishing());
    }
}
