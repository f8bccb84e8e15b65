/*
 * Receives Firebase Cloud Messaging pushes, shows each one as a local notification on the app's
 * default channel, and reports each new registration token to a server with a Fuel HTTP GET. For
 * each message, onMessageReceived first makes sure the channel exists. It then builds a tap intent
 * to MainActivity that carries any product_url. It takes the title and body from the notification
 * payload, then from the data payload, and falls back to fixed defaults. Every notification uses
 * id 101, so a new push replaces the one already shown.
 */
package com.valnedor.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.github.kittinunf.fuel.Fuel;
import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.core.Handler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valnedor.MainActivity;
import com.valnedor.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.e("NOTIFICATION", ":: " + remoteMessage.getRawData());

        // On API 26+ a notification posted to a channel that was never created is not shown, so
        // this runs before notify on every message.
        createNotificationChannel();

        Intent pushIntent = new Intent(this, MainActivity.class);

        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already at the top is reused and gets the
        // intent through onNewIntent instead of a new instance being created.
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The "url" extra is only set when the data payload has a product_url key; otherwise
        // MainActivity opens with no url extra.
        if (remoteMessage.getData().containsKey("product_url")) {
            pushIntent.putExtra("url", remoteMessage.getData().get("product_url"));
        }

        // The request code is always 0 and FLAG_UPDATE_CURRENT is set, so every push reuses one
        // PendingIntent and overwrites its extras, and the latest url wins.
        PendingIntent pushPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0,
                pushIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                getString(R.string.default_notification_channel_id));
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentIntent(pushPendingIntent);

        // Example: with no notification title and data {title: "Sale"}, the title is "Sale"; with
        // neither, the fixed default is used.
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null) {
            builder.setContentTitle(remoteMessage.getNotification().getTitle());
        } else if (remoteMessage.getData() != null && remoteMessage.getData().containsKey("title")
                && remoteMessage.getData().get("title") != null) {
            builder.setContentTitle(remoteMessage.getData().get("title"));
        } else {
            builder.setContentTitle("Drivana");
        }

        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
            builder.setContentText(remoteMessage.getNotification().getBody());
        } else if (remoteMessage.getData() != null && remoteMessage.getData().containsKey("body")
                && remoteMessage.getData().get("body") != null) {
            builder.setContentText(remoteMessage.getData().get("body"));
        } else {
            builder.setContentText("Drivana is trusted Car Rental Company");
        }
        // Priority drives heads-up display below API 26, where the channel importance does not
        // apply.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The notification is dismissed when the user taps it.
        builder.setAutoCancel(true);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // The fixed id 101 means only one notification from this service is visible at a time.
        notificationManagerCompat.notify(101, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Firebase calls this when a token is first issued or rotated, so the server learns each
        // new token.
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // The token goes in raw as the udid query parameter. The request runs asynchronously, and
        // both outcomes are only logged.
        Fuel.INSTANCE.get("https://www.company.example/mobile/index.php?udid=" + token, null).responseString(new Handler<String>() {
            @Override
            public void success(String response) {
                Log.e("FUEL", "SUCCESS :: " + response);
            }

            @Override
            public void failure(FuelError fuelError) {
                Log.e("FUEL", "FAILURE");
            }
        });
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26; on older versions this method only fetches
        // the manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Messages";
            String description = "Primary notification channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), name, importance);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
