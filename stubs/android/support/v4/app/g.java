// Stand-in for the Android support library's base Fragment class (shrunk name g); a platform Fragment.
package android.support.v4.app;

public class g extends android.app.Fragment {

    public g() {
    }
}
