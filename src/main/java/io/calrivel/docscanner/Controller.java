/*
 * Subscribes the app to the "v1_all" Firebase Cloud Messaging topic each time the application
 * process is created.
 */
package io.calrivel.docscanner;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessaging;

public class Controller extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseMessaging.getInstance().subscribeToTopic("v1_all");
    }
}
