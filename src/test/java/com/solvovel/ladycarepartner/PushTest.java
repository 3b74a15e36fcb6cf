/*
 * Checks that a Firebase messaging event reaches MyFirebaseMessagingService, and how that service
 * turns data messages into notifications. While the partner is logged in, two messages post two
 * notifications: one carries a title and a body, and the other carries only a body and gets the
 * title "New Booking". Tapping the first notification opens MainMenu. Once the "login" preference
 * is false, a further message posts nothing.
 */
package com.solvovel.ladycarepartner;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A message delivered to MyFirebaseMessagingService (the Firebase host's part) becomes a notification. */
public class PushTest extends AppTest {

    @Test
    public void messageWhileLoggedInPostsANotificationThatOpensTheMenuAndNothingWhenLoggedOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Limiting the intent to the app's package makes the lookup return only services that the
        // app itself declares for this action.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // If no service matches, get(0) throws before the assertion runs.
        assertEquals(MyFirebaseMessagingService.class.getName(),
                app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        loggedIn("1", "1", "1", "partner");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("title", "Booking from Mona")
                .addData("body", "Haircut today at 14:30").build());
        // This message has no title, so it gets the fallback title that is checked below.
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("body", "Nails tomorrow").build());

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(2, posted.size());
        assertEquals("Booking from Mona", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Haircut today at 14:30", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New Booking", posted.get(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the content PendingIntent plays the part of the user's tap, and
        // next(MainMenu.class) then expects that activity to start.
        posted.get(0).contentIntent.send();
        next(MainMenu.class);

        // commit writes the flag at once, so the message sent just after already sees the partner
        // as logged out.
        pref().edit().putBoolean("login", false).commit();
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("title", "Late").addData("body", "x").build());
        // The count stays at two, so the message sent while logged out posted nothing.
        assertEquals(2, notifications.size());
    }
}
