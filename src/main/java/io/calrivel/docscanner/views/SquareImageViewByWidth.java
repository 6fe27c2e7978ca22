/*
 * Measures the image view as usual, then replaces the measured height with the measured width, so
 * the view is a square whose side is set by the width.
 */
package io.calrivel.docscanner.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Makes a {@link android.widget.ImageView} a square by its width.
 */
public class SquareImageViewByWidth extends AppCompatImageView {

    public SquareImageViewByWidth(Context context) {
        super(context);
    }

    public SquareImageViewByWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageViewByWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Whatever height the parent asked for is dropped: a measured width of 300 gives a 300x300
        // view.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
