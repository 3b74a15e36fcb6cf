/*
 * Starts Splash under different stored sessions and device locales, then checks which screen it
 * opens, what that screen shows first, and the Splash.isEnglish flag.
 */
package com.solvovel.ladycarepartner;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The launcher routes each user to the right screen in the device's language. */
public class StartTest extends AppTest {

    @Test
    public void loggedOutUserReachesWelcomeAndItsLogInOpensLogIn() {
        start(Splash.class);
        // isEnglish is a static field on Splash, read straight after start; the default locale
        // leaves it true.
        assertTrue(Splash.isEnglish);
        main welcome = next(main.class);
        click(welcome.findViewById(R.id.mainLogin));
        next(login.class);
    }

    @Test
    public void partnerReachesMenuWithBookings() {
        // A partner session routes to MainMenu, whose content area opens on the bookings list.
        loggedIn("1", "1", "1", "partner");
        start(Splash.class);
        MainMenu menu = next(MainMenu.class);
        Fragment shown = menu.getSupportFragmentManager().findFragmentById(R.id.flContent);
        assertTrue(shown instanceof BookingFrag);
    }

    @Test
    public void therapistReachesTherapistMenu() {
        loggedIn("2", "1", "1", "therapist");
        start(Splash.class);
        TherapistMenu menu = next(TherapistMenu.class);
        assertEquals("Test User", ((TextView) menu.findViewById(R.id.userName)).getText().toString());
    }

    @Test
    @Config(qualifiers = "ar")
    public void arabicDeviceSelectsArabicTexts() {
        start(Splash.class);
        assertFalse(Splash.isEnglish);
        next(main.class);
    }
}
