/*
 * Receives push messages and, only when the "login" flag stored in the "MyPref" preferences is
 * true, posts a system notification that opens MainMenu when tapped. onMessageReceived reads the
 * title and body from the message's data payload and passes them to sendNotification, which builds
 * and posts the notification.
 */
package com.solvovel.ladycarepartner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private static final String TAG = "FCM Service";
    private Context ctx;
    SharedPreferences pref;
    /**
     * Pre-incremented before each post, so the first notification gets id 1 and later ones do not
     * replace earlier ones; as an instance field it starts again at 0 in a new service instance.
     */
    int notifyID=0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ctx = getApplicationContext();
        Log.d("notificatioin", remoteMessage.toString());

        // Both values come from the data map, not from a notification payload, so either is null
        // when its key is absent.
        String message = remoteMessage.getData().get("title");
        String details = remoteMessage.getData().get("body");
        pref = ctx.getSharedPreferences("MyPref", MODE_PRIVATE);
        boolean isLogedIn = pref.getBoolean("login", false);
        // Only notify a partner who is logged in
        if (isLogedIn){
            sendNotification(message,details);
        }
    }



    private void sendNotification( String message,String details) {

        // A missing title falls back to a fixed text; a null body is passed through and simply
        // shows no text.
        if (message==null)
            message="New Booking";

        Intent intent = new Intent(ctx, MainMenu.class);
        // Request code 0 with the same intent means every notification shares one PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes in place.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx);

        // setDefaults is called twice in this chain; the later call replaces DEFAULT_ALL, leaving
        // only sound and lights.
        b.setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.whitelogo)
                .setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.roundicon))
                .setContentTitle(message)
                .setContentText(details)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent);
        NotificationManager notificationManager =(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(++notifyID, b.build());

    }
}
