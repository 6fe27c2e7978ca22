/*
 * Posts a notification built from push fields parsed from JSON. show loads the icon and the big
 * image through BitmapCache, which can block on the network on a cache miss, then builds the
 * notification. Tapping it opens DocListActivity with the action serialized back to JSON in the
 * "notification_action" extra.
 */
package io.calrivel.docscanner.fcm;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;

import io.calrivel.docscanner.DocListActivity;
import io.calrivel.docscanner.R;

import java.io.Serializable;

public class PushNotification implements Serializable {
    /**
     * Used as both the PendingIntent request code and the notification id, so each new push
     * replaces the previous notification. FLAG_UPDATE_CURRENT then swaps in the new action extra.
     */
    private static final int NOTIFICATION_ID = 1001;

    public String imageUrl;
    public String title;
    public String iconUrl;
    public String message;
    public NotificationTarget action;

    @SuppressLint("CheckResult")
    public void show(Context context) {
        // Without an action nothing is shown, and no bitmaps are fetched.
        if (action == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        Bitmap icon = BitmapCache.loadBitmap(appContext, iconUrl);
        Bitmap image = BitmapCache.loadBitmap(appContext, imageUrl);
        showImpl(appContext, icon, image);
    }

    private void showImpl(Context context, Bitmap icon, Bitmap image) {
        // The launcher icon is used as a fallback only when both bitmaps are missing; with only an
        // image, the large icon stays null.
        if (icon == null && image == null) {
            icon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);
        }
        final Intent intent = new Intent(context, DocListActivity.class);
        final String pushJson = new Gson().toJson(action);
        intent.putExtra("notification_action", pushJson);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // "default" must match the channel id that FCMService registers on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentText(message)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setOngoing(false)
                .setLargeIcon(icon)
                .setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // The expanded view shows the big picture when one loaded, and otherwise the full message
        // text.
        if (image == null) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            builder.setStyle(style);
        } else {
            NotificationCompat.BigPictureStyle style =
                    new NotificationCompat.BigPictureStyle();
            style.bigPicture(image);
            builder.setStyle(style);
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
