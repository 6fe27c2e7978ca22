// Stand-in for the Android support library's FragmentPagerAdapter (shrunk names q, a = item, b = count).
package android.support.v4.app;

public abstract class q {
    private final l manager;

    public q(l manager) {
        this.manager = manager;
    }

    public abstract g a(int position);

    public abstract int b();

    public l getFragmentManager() {
        return manager;
    }
}
