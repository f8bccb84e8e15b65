/*
 * Runs the messaging service under Robolectric and checks what the user gets. A received message
 * becomes notification 101, and tapping it opens MainActivity on the message's product URL. A new
 * token is sent through Fuel to a local HTTP server, and Fuel's log line is read back as the
 * outcome. The helpers post a message, pull the saved intent out of a notification's
 * PendingIntent, and read the URL the activity's WebView last loaded.
 */
package com.valnedor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.github.kittinunf.fuel.core.FuelManager;
import com.google.firebase.messaging.RemoteMessage;
import com.valnedor.CompanyServer;
import com.valnedor.MainActivity;
import com.valnedor.R;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * JUnit builds a new test object for each test, so every test gets its own started service.
     * The manager comes from that service's context, so its shadow sees what the service posts.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);

    private Notification receive(Bundle bundle) {
        service.onMessageReceived(new RemoteMessage(bundle));
        // Gives null if the service posted nothing under id 101.
        return shadowOf(manager).getNotification(101);
    }

    private static Intent tap(Notification notification) {
        // The saved intent is what Android would deliver when the notification's PendingIntent
        // fires.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
    }

    private static void assertShown(String title, String text, Notification notification) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dataMessageBecomesNotificationWhoseTapOpensItsProductUrl() {
        Bundle data = new Bundle();
        data.putString("title", "Deal");
        data.putString("body", "20% off");
        data.putString("product_url", "https://a.example/7");
        Notification notification = receive(data);

        assertShown("Deal", "20% off", notification);
        // Masking checks that auto-cancel is set without requiring every other flag bit to be
        // zero.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        String channel = service.getString(R.string.default_notification_channel_id);
        assertEquals(channel, notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(channel).getImportance());
        assertEquals(MainActivity.class.getName(), tap(notification).getComponent().getClassName());
        // Compared by equality, so no other intent flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap(notification).getFlags());
        var activity = Robolectric.buildActivity(MainActivity.class, tap(notification)).setup();
        assertEquals("https://a.example/7", loadedUrl(activity.get()));

        // A later tap reaches the open activity.
        data.putString("product_url", "https://a.example/8");
        // newIntent hands the intent to the activity that is already running, as CLEAR_TOP with
        // SINGLE_TOP does on a device, so this exercises onNewIntent rather than onCreate.
        activity.newIntent(tap(receive(data)));
        assertEquals("https://a.example/8", loadedUrl(activity.get()));
    }

    @Test
    public void titleAndTextComeFromNotificationPayloadThenDataThenDefaults() {
        // An empty bundle has no title, body or product_url, so the default texts appear and the
        // activity opened by the tap loads nothing.
        Notification notification = receive(new Bundle());
        assertShown("Drivana", "Drivana is trusted Car Rental Company", notification);
        assertNull(loadedUrl(Robolectric.buildActivity(MainActivity.class, tap(notification)).setup().get()));

        Bundle bundle = new Bundle();
        // The gcm.n. keys form the notification payload. Both kinds of title and body are given,
        // so the assertion shows that the payload wins over the data.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Push title");
        bundle.putString("gcm.n.body", "Push body");
        bundle.putString("title", "Data title");
        bundle.putString("body", "Data body");
        assertShown("Push title", "Push body", receive(bundle));
    }

    // Fuel's requests go to the stand-in server, with their path and query.
    private String fuelLogOfNewToken(CompanyServer server) throws Exception {
        // The server binds port 0, so the port it actually got is read back from its address.
        int port = server.server.getAddress().getPort();
        // The Fuel manager is shared, so old interceptors are removed first. Without that, a
        // second call would stack a second interceptor.
        FuelManager.Companion.getInstance().removeAllRequestInterceptors().addRequestInterceptor(next -> request -> {
            try {
                request.setUrl(new URL("http", "127.0.0.1", port, request.getUrl().getFile()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return next.invoke(request);
        });
        ShadowLog.clear();
        service.onNewToken("token-42");
        // The request completes off the test thread, so this polls up to 100 times at 100 ms each,
        // about 10 seconds, for the first FUEL log line. If none appears, get(0) throws.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("FUEL").isEmpty(); i++) {
            Thread.sleep(100);
        }
        return ShadowLog.getLogsForTag("FUEL").get(0).msg;
    }

    @Test
    public void newTokenIsSentToTheServerOrItsFailureLogged() throws Exception {
        CompanyServer server = new CompanyServer();
        assertEquals("SUCCESS :: registered", fuelLogOfNewToken(server));
        // The printed Vector shows that exactly one udid, token-42, was recorded.
        assertEquals("[token-42]", server.udids.toString());

        // stop(0) closes the listener at once, so the next request cannot connect and Fuel logs
        // FAILURE.
        server.server.stop(0);
        assertEquals("FAILURE", fuelLogOfNewToken(server));
    }
}
