// Stand-in for the Android support library's ActionBar (shrunk name a); hands on to the platform ActionBar.
package android.support.v7.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public class a {
    private final ActionBar bar;

    public a(ActionBar bar) {
        this.bar = bar;
    }

    public void a(int resId) {
        bar.setTitle(resId);
    }

    public void a(Drawable drawable) {
        bar.setBackgroundDrawable(drawable);
    }
}
