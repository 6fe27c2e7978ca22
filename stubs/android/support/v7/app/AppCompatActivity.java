// Stand-in for the Android support library's AppCompatActivity (shrunk names as the app calls them); hands on to the platform Activity.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.l;

public class AppCompatActivity extends Activity {

    public a g() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }

    public l f() {
        return new l(getFragmentManager());
    }
}
