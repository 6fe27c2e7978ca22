/*
 * Tests the push path end to end: FCMService gets gzip-compressed JSON in a "data" extra and posts
 * a notification. Its tap opens DocListActivity with the message's action, and DocListActivity
 * turns that action into a web page, a browser view, a share, a dialog, a store link or a video.
 * It also covers CustomWebViewActivity's title, its share, copy and reload items, the offline
 * reload holder, and rejection of a missing or malformed URL. Each test starts online, with
 * storage emptied by TestDocs.setUp.
 */
package io.calrivel.docscanner.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import io.calrivel.docscanner.DocListActivity;
import io.calrivel.docscanner.R;
import io.calrivel.docscanner.TestDocs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String URL = "https://example.com/page";
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDocs.setUp();
        setOnline(true);
    }

    /**
     * A null active network is how offline is modelled; online uses a connected Wi-Fi network.
     */
    private void setOnline(boolean online) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Delivers the extra "data" as the Firebase stand-in does; returns the posted notifications. */
    private ShadowNotificationManager deliver(String data) {
        Intent intent = new Intent(app, FCMService.class);
        // With null data the intent carries no "data" extra at all, which tests a delivery without
        // a payload.
        if (data != null) {
            intent.putExtra("data", data);
        }
        // create then startCommand runs the service's start handling on the intent, and the
        // notification manager's shadow then holds whatever was posted.
        Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String gzip(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(json.getBytes("UTF-8"));
        out.close();
        // ISO-8859-1 maps each byte 0-255 to one char and back, so the compressed bytes survive
        // being carried as a string extra.
        return new String(bytes.toByteArray(), "ISO-8859-1");
    }

    /**
     * Builds {"notification":{...}} with a title, a message, the optional extra fields, which must
     * begin with a comma, and an action given as raw JSON.
     */
    private static String push(String extra, String action) {
        return "{\"notification\":{\"title\":\"Hello\",\"message\":\"Read this\"" + extra
                + ",\"action\":" + action + "}}";
    }

    @Test
    public void pushMessageOpensWebPage() throws Exception {
        ShadowNotificationManager manager = deliver(gzip(push("", "{\"urlToOpen\":\"" + URL + "\"}")));
        assertEquals(1, manager.size());
        Notification notification = manager.getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read this", notification.extras.getString(Notification.EXTRA_TEXT));
        // Notifications are expected on the "default" channel.
        assertEquals("default", notification.getChannelId());

        // Sending the tap intent is recorded as an activity start on the application shadow, and
        // that intent then drives the list screen.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(DocListActivity.class, tap).setup().get();
        // The list forwards straight to the web screen, passing the URL in the "url" extra.
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(URL, web.getStringExtra("url"));

        Activity page = Robolectric.buildActivity(CustomWebViewActivity.class, web).setup().get();
        assertEquals(URL, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void badOrImageMessages() throws Exception {
        // A missing extra and content that is not gzip must both post nothing, without the service
        // throwing.
        assertEquals(0, deliver(null).size());
        assertEquals(0, deliver("not gzip").size());

        File png = new File(app.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        TestDocs.writePng(bitmap, png);
        // The image is a local file URI, so no network is needed; a loaded picture gives the
        // BigPictureStyle template.
        Notification notification = deliver(gzip(push(",\"imageUrl\":\"" + png.toURI() + "\"",
                "{\"message\":\"m\"}"))).getAllNotifications().get(0);
        assertEquals(Notification.BigPictureStyle.class.getName(),
                notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    /**
     * Opens the list with an action directly, as the notification tap would.
     */
    private DocListActivity list(String action) {
        Intent intent = new Intent(app, DocListActivity.class).putExtra("notification_action", action);
        return Robolectric.buildActivity(DocListActivity.class, intent).setup().get();
    }

    private Intent started(String action) {
        return shadowOf(list(action)).getNextStartedActivity();
    }

    @Test
    public void targetBranches() {
        Intent view = started("{\"urlToOpenInBrowser\":\"" + URL + "\"}");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        Intent send = started("{\"urlToShare\":\"" + URL + "\"}");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(URL, send.getStringExtra(Intent.EXTRA_TEXT));
        list("{\"message\":\"Hi there\"}");
        assertEquals("Hi there", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        String store = "market://details?id=com.example.app";
        // Both app actions are expected to produce the same market details URI for the package.
        assertEquals(store, started("{\"appToOpen\":\"com.example.app\"}").getDataString());
        assertEquals(store, started("{\"appToOpenInPlayStore\":\"com.example.app\"}").getDataString());
        Intent player = started("{\"youtubeVideoId\":\"abc\"}");
        assertEquals("vnd.youtube:abc", player.getDataString());
        // The video intent is tied to the YouTube app's package.
        assertEquals("com.google.android.youtube", player.getPackage());

        Intent tap = new Intent(app, DocListActivity.class).putExtra("notification_action", "{\"urlToOpen\":\"" + URL + "\"}");
        // A relaunch from history is expected to start only the permission request first; the web
        // screen intent is expected after the same action arrives through newIntent.
        ActivityController<DocListActivity> controller = Robolectric.buildActivity(DocListActivity.class,
                new Intent(tap).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup();
        // Robolectric records the list's storage permission request as a started activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        controller.newIntent(tap);
        assertEquals(URL, shadowOf(controller.get()).getNextStartedActivity().getStringExtra("url"));
    }

    private Activity web(String url) {
        return Robolectric.buildActivity(CustomWebViewActivity.class,
                new Intent(app, CustomWebViewActivity.class).putExtra("url", url)).setup().get();
    }

    @Test
    public void webScreenTitleAndMenu() {
        Activity page = web(URL);
        WebView webView = page.findViewById(R.id.webView);
        // The title the page reports becomes the activity's title.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Example");
        assertEquals("Example", page.getTitle());

        Menu menu = TestDocs.menu(page);
        page.onOptionsItemSelected(menu.findItem(R.id.webview_menu_share));
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(URL, send.getStringExtra(Intent.EXTRA_TEXT));
        page.onOptionsItemSelected(menu.findItem(R.id.webview_menu_copy));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Reload must load the screen's original URL, not the page now showing.
        webView.loadUrl("about:blank");
        page.onOptionsItemSelected(menu.findItem(R.id.webview_menu_reload));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void webScreenOfflineAndBadUrl() {
        // Starting offline shows the connect dialog and the reload holder and loads nothing; after
        // reconnecting, the reload button hides the holder and loads the URL.
        setOnline(false);
        Activity page = web(URL);
        WebView webView = page.findViewById(R.id.webView);
        View holder = page.findViewById(R.id.webView_reload_holder);
        assertEquals(app.getString(R.string.connect_network_webview),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        setOnline(true);
        page.findViewById(R.id.webView_reload_btn).performClick();
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        int toasts = 0;
        // A null URL and one without a scheme both close the screen with one error toast each, so
        // the toast count rises by one per case.
        for (String bad : new String[]{null, "abc"}) {
            assertTrue(web(bad).isFinishing());
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        }
    }
}
