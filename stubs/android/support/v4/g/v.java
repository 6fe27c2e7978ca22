// Stand-in for the Android support library's ViewPager (shrunk name v); shows one fragment at a time with platform fragment transactions and pages on a horizontal swipe.
package android.support.v4.g;

import android.content.Context;
import android.support.v4.app.q;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class v extends FrameLayout {
    private final int touchSlop;
    private q adapter;
    private int current = -1;
    private float downX;
    private float downY;

    public v(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(q adapter) {
        this.adapter = adapter;
        // Nothing is shown until setCurrentItem, while ViewPager shows the first page once an
        // adapter is set.
        current = -1;
    }

    public void setCurrentItem(int item) {
        // Out-of-range items are ignored here, while ViewPager clamps them to the first or last
        // page.
        if (adapter == null || item < 0 || item >= adapter.b()) {
            return;
        }
        current = item;
        adapter.getFragmentManager().getFragmentManager().beginTransaction()
                .replace(getId(), adapter.a(item))
                .commit();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                return dx > touchSlop && dx > dy;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    setCurrentItem(dx < 0 ? current + 1 : current - 1);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
