// Stand-in for the Android support library's Fragment; a platform Fragment through g.
package android.support.v4.app;

public class Fragment extends g {
}
