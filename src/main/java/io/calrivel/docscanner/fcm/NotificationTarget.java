/*
 * Describes what a tapped push notification does, filled in from its JSON payload. onClick acts on
 * only the first non-null field in a fixed order, and each helper starts its own activity and
 * falls back when no handler is found. The helpers add FLAG_ACTIVITY_NEW_TASK to most of the
 * intents they start.
 */
package io.calrivel.docscanner.fcm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.google.android.youtube.player.YouTubeStandalonePlayer;

import io.calrivel.docscanner.R;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class NotificationTarget implements Serializable {
    public String urlToShare;
    public String urlToOpen;
    public String urlToOpenInBrowser;
    public String youtubeVideoId;
    public String appToOpen;
    public String appToOpenInPlayStore;
    public String message;

    /**
     * Order of precedence: urlToOpen in the in-app web view, then urlToOpenInBrowser, urlToShare,
     * message as a dialog, appToOpen, appToOpenInPlayStore, and youtubeVideoId. When every field
     * is null nothing happens.
     */
    public void onClick(Activity activity) {
        // Only the in-app web view case fills this intent; the other branches start their own
        // activities.
        Intent intent = null;
        if (urlToOpen != null) {
            intent = new Intent(activity, CustomWebViewActivity.class);
            intent.putExtra("url", urlToOpen);
        } else if (urlToOpenInBrowser != null) {
            openUrlInBrowser(activity, urlToOpenInBrowser);
        } else if (urlToShare != null) {
            shareUrl(activity, urlToShare);
        } else if (message != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (appToOpen != null) {
            openOrInstallApp(activity, appToOpen);
        } else if (appToOpenInPlayStore != null) {
            openPlayStore(activity, appToOpenInPlayStore);
        } else if (youtubeVideoId != null) {
            openYoutube(activity, youtubeVideoId);
        }
        if (intent != null) {
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Tries a fixed list of browser packages one at a time, moving on after each
     * ActivityNotFoundException. If none is installed, after 1000 ms it starts a plain ACTION_VIEW
     * intent with no package, which lets the system pick a handler. new Handler() needs a Looper
     * on the calling thread.
     */
    private void openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setPackage("com.android.chrome");
        try {
            context.startActivity(intent);
            return;
        } catch (ActivityNotFoundException ex) {
            // Chrome not installed, try the other browsers in turn
            try {
                intent.setPackage("com.opera.mini.native");
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException ex2) {
                try {
                    intent.setPackage("com.opera.browser");
                    context.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException ex3) {
                    try {
                        intent.setPackage("com.UCMobile.intl");
                        context.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException ex4) {
                        try {
                            intent.setPackage("com.uc.browser.en");
                            context.startActivity(intent);
                            return;
                        } catch (ActivityNotFoundException ex5) {
                            try {
                                intent.setPackage("org.mozilla.firefox");
                                context.startActivity(intent);
                                return;
                            } catch (ActivityNotFoundException ex6) {
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    context.startActivity(browserIntent);
                                }, 1000);

                            }
                        }
                    }
                }
            }
        }
    }

    private static void shareUrl(Context context, String url) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.setType("text/plain");

        // The share goes straight to the Facebook app when it is installed; otherwise the system
        // chooses a handler.
        if (isAppInstalled(context, "com.facebook.katana")) {
            shareIntent.setPackage("com.facebook.katana");
        }
        context.startActivity(shareIntent);
    }

    private static void openOrInstallApp(Context context, String packageName) {
        try {
            if (isAppInstalled(context, packageName.split("&")[0])) {
                Intent launchIntent = context.getPackageManager()
                        .getLaunchIntentForPackage(packageName.split("&")[0]);
                if (launchIntent == null) {
                    // An installed app with no launch intent is treated like a missing handler and
                    // falls through to the web store page.
                    throw new ActivityNotFoundException();
                }
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static void openPlayStore(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Plays the video in the YouTube standalone player using the API key from resources. When no
     * activity can handle that intent, the watch page opens in the in-app web view instead.
     */
    private void openYoutube(Activity activity, String videoId) {
        try {
            activity.startActivity(YouTubeStandalonePlayer.createVideoIntent(activity,
                    activity.getString(R.string.YOUTUBE_API_KEY), videoId));
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(activity, CustomWebViewActivity.class);
            intent.putExtra("url", "https://www.youtube.com/watch?v=" + videoId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Any exception, such as a NameNotFoundException for an unknown package, is taken to
            // mean the app is not installed.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
