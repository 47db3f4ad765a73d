/*
 * Turns each incoming Firebase data message into one app notification. onMessageReceived passes
 * the data map to sendNotification. That method needs a non-empty message key and honours the
 * settings.notifications preference. It builds a notification on the prayer_channel_notifications
 * channel; a tap opens the url key in a viewer, or SplashActivity as a launcher entry when there
 * is no url. When an image key loads, it becomes the large icon and an expanded picture; otherwise
 * the message is shown as expandable text.
 */
package com.ralrilia.ralrilia.us.data.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrilia.ralrilia.us.R;
import com.ralrilia.ralrilia.us.ui.activities.SplashActivity;
import com.ralrilia.ralrilia.us.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {

    private void sendNotification(Map<String, String> resultData) {
        String message = resultData.get("message");
        String image = resultData.get("image");
        String url = resultData.get("url");
        // An empty or missing message drops the whole payload, even when image or url are present.
        if (!TextUtils.isEmpty(message)) {
            SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
            // The preference defaults to true, so notifications show until the user turns them
            // off.
            if (preferences.getBoolean("settings.notifications", true)) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(FcmListenerService.this);
                PendingIntent contentIntent;
                if (TextUtils.isEmpty(url)) {
                    Intent notificationIntent = new Intent(FcmListenerService.this, SplashActivity.class);
                    notificationIntent.setAction(Intent.ACTION_MAIN);
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Request code 100 is fixed, so every launcher tap shares one pending intent
                    // that simply opens SplashActivity.
                    contentIntent = PendingIntent.getActivity(FcmListenerService.this, 100, notificationIntent, 0);
                } else {
                    Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Time-based request code so each URL notification keeps its own intent
                    contentIntent = PendingIntent.getActivity(FcmListenerService.this, (int) (System.currentTimeMillis() % Integer.MAX_VALUE), notificationIntent, 0);
                }
                // This BigTextStyle is the fallback: it stays in place when the image fails to
                // load or when the Jelly Bean check fails, and is replaced in the other branches
                // below.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(FcmListenerService.this, "prayer_channel_notifications")
                        .setSmallIcon(R.drawable.push_icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setColor(Utils.getColor(getResources(), R.color.colorPrimary));
                // Only older systems get vibration and a one-second on/off light on the
                // notification itself, because newer ones take these from the channel.
                if (!Utils.hasOreo()) {
                    notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                            .setLights(Utils.getColor(getResources(), R.color.colorPrimary), 1000, 1000);
                }
                if (!TextUtils.isEmpty(image)) {
                    Bitmap bitmap = null;
                    try {
                        // Picasso's get() loads synchronously, which works here because
                        // onMessageReceived runs off the main thread. A load failure is logged and
                        // leaves bitmap null.
                        bitmap = Picasso.get().load(image).get();
                    } catch (Exception e) {
                        Utils.handleException(e);
                    }
                    if (bitmap != null) {
                        notificationBuilder.setLargeIcon(bitmap);
                        // Only here does the picture replace the text style; it repeats the app
                        // name as title and uses the message as summary.
                        if (Utils.hasJellyBean()) {
                            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap);
                            bigStyle.setBigContentTitle(getString(R.string.app_name));
                            bigStyle.setSummaryText(message);
                            notificationBuilder.setStyle(bigStyle);
                        }
                    }
                } else {
                    // Text-only messages get the expanded text with the app name as its title.
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(getString(R.string.app_name)).bigText(message));
                }
                // Id 100 is fixed, so each new message replaces the previous notification instead
                // of stacking.
                notificationManager.notify(100, notificationBuilder.build());
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages with no data map are ignored, so notification-only payloads never reach
        // sendNotification.
        if (message != null && message.getData() != null) {
            sendNotification(message.getData());
        }
    }
}
