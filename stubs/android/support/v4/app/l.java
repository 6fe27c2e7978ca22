// Stand-in for the Android support library's FragmentManager (shrunk name l); wraps the platform FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;

public class l {
    private final FragmentManager manager;

    public l(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentManager getFragmentManager() {
        return manager;
    }
}
