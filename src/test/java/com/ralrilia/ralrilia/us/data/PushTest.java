/*
 * Checks how the app turns a Firebase data message into a notification, and that messaging setup
 * starts nothing without Google Play services. Each message goes through receive, which builds a
 * RemoteMessage from key and value pairs and calls the service's onMessageReceived off the main
 * thread. It then settles the host, so any work the message started has finished before the test
 * reads the notification manager. The notification checks run in order: later messages reuse the
 * same notification id, and the last one arrives after notifications are switched off.
 */
package com.ralrilia.ralrilia.us.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.ralrilia.ralrilia.us.data.fcm.FcmHelper;
import com.ralrilia.ralrilia.us.data.fcm.FcmListenerService;
import com.ralrilia.ralrilia.us.host.AndroidHost;
import com.ralrilia.ralrilia.us.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import contentserver.ContentServer;

/**
 * Push messages and the messaging topic.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Hands the data message to the service on a worker thread, as Firebase does. */
    private void receive(String... data) throws InterruptedException {
        RemoteMessage.Builder message = new RemoteMessage.Builder("ralrilia@fcm.example");
        // The arguments alternate key then value, so receive("message", "Silence") adds one entry;
        // an odd count makes data[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        // join blocks until onMessageReceived returns, so settle below only has to run what the
        // service queued or started.
        Thread worker = new Thread(() -> service.onMessageReceived(message.build()));
        worker.start();
        worker.join();
        AndroidHost.settle();
    }

    @Test
    public void dataMessagePostsItsTextImageAndLinkWhenNotificationsAreOn() throws InterruptedException {
        ContentServer.start();
        receive("message", "Bonne fête !", "image", "https://backoffice.example:8443/bandeaux/fete.png", "url", "https://www.ralrilia.example/fete");
        // Every check in this test reads the notification posted under id 100, and a later message
        // replaces the one shown there.
        Notification push = shadowOf(mNotifications).getNotification(100);
        assertEquals("Bonne fête !", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(push.getLargeIcon());
        assertEquals("https://www.ralrilia.example/fete", shadowOf(push.contentIntent).getSavedIntent().getDataString());

        // This message has no url key, so its notification is expected to open SplashActivity
        // rather than a link.
        receive("message", "Le nouveau numéro est là");
        Intent open = shadowOf(shadowOf(mNotifications).getNotification(100).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // Clearing first means the null check below passes only if the third message posted
        // nothing.
        mNotifications.cancelAll();
        // commit writes synchronously, so the switched-off setting is stored before the next
        // message is handled.
        mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("settings.notifications", false).commit();
        receive("message", "Silence");
        assertNull(shadowOf(mNotifications).getNotification(100));
    }

    @Test
    public void topicIsLeftAloneWithoutGooglePlayServices() {
        FcmHelper.setupFCM(mContext);
        // A null here means setupFCM started no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
