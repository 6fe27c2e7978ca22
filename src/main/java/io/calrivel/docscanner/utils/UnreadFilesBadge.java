package io.calrivel.docscanner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Counts exported files the user has not looked at yet, kept in preferences.
 */
public class UnreadFilesBadge {
    private static final String PREFS = "unread_files";
    private static final String KEY_COUNT = "count";
    private static UnreadFilesBadge instance;

    public static synchronized UnreadFilesBadge getInstance() {
        if (instance == null) {
            instance = new UnreadFilesBadge();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void incrementUnread(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_COUNT, prefs.getInt(KEY_COUNT, 0) + 1).apply();
    }

    public void clearUnread(Context context) {
        prefs(context).edit().putInt(KEY_COUNT, 0).apply();
    }

    /**
     * A folder icon, with a red circle holding the unread count when there is any.
     */
    public Bitmap getBadgeBitmap(Context context) {
        int size = Math.round(32 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(size * 0.1f, size * 0.3f, size * 0.8f, size * 0.9f, paint);
        canvas.drawRect(size * 0.1f, size * 0.2f, size * 0.4f, size * 0.3f, paint);

        int count = prefs(context).getInt(KEY_COUNT, 0);
        if (count > 0) {
            float radius = size * 0.25f;
            paint.setColor(Color.RED);
            canvas.drawCircle(size - radius, radius, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius * 1.3f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(count > 9 ? "9+" : String.valueOf(count), size - radius,
                    radius - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bitmap;
    }
}
