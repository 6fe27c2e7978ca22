// Stand-in for the ad network's banner; shows a plain "Ad" placeholder and reports it loaded right away.
package io.calrivel.docscanner.utils;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Adds a grey 50dp-high "Ad" text view to the frame, then reports it loaded at once.
 */
public class BannerAds {

    public interface BannerListener {
        void onBannerLoaded(boolean loaded);
    }

    public static void loadBanner(FrameLayout frame, BannerListener listener) {
        TextView banner = new TextView(frame.getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.DKGRAY);
        banner.setBackgroundColor(Color.LTGRAY);
        int height = (int) (50 * frame.getResources().getDisplayMetrics().density + 0.5f);
        frame.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        listener.onBannerLoaded(true);
    }
}
