/*
 * Top-level push payload parsed from JSON; it shows its notification only when one is present.
 */
package io.calrivel.docscanner.fcm;

import android.content.Context;

import java.io.Serializable;

public class PushMessage implements Serializable {
    public PushNotification notification;

    public void notifyIfPossible(Context context) {
        if (notification != null) {
            notification.show(context);
        }
    }
}
