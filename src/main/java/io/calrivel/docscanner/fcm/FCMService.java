/*
 * Receives Firebase push messages and turns them into notifications. onCreate registers the
 * "default" channel that PushNotification posts to. Each message carries a gzip-compressed JSON
 * payload in its "data" field, which is unpacked by GzipDecoder, parsed into a PushMessage and
 * shown.
 */
package io.calrivel.docscanner.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.nio.charset.Charset;

public class FCMService extends FirebaseMessagingService {
    private static final Gson gson = new Gson();

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default",
                    "Default Channel", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Default Notification Channel");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            String dataString = remoteMessage.getData().get("data");
            if (dataString == null) {
                System.err.println("Null data received.");
                return;
            }
            // ISO-8859-1 maps each char from 0 to 255 to a byte of the same value, so the string
            // becomes the gzip bytes again.
            String jsonString = GzipDecoder.decompress(
                    dataString.getBytes(Charset.forName("ISO-8859-1")));
            PushMessage push = gson.fromJson(jsonString, PushMessage.class);
            if (push != null) {
                push.notifyIfPossible(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
