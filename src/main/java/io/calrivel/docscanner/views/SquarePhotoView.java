/*
 * Measures the PhotoView as a square whose side is the smaller of the width and height sizes
 * offered by the parent, overriding what the superclass measured.
 */
package io.calrivel.docscanner.views;

import android.content.Context;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;

public class SquarePhotoView extends PhotoView {

    public SquarePhotoView(Context context) {
        super(context);
    }

    public SquarePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquarePhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizes are read straight from the specs, whatever their mode: a width of 1080 and a
        // height of 900 give 900x900, and a height size of 0 gives 0x0.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (size > heightSize)
            size = heightSize;
        setMeasuredDimension(size, size);
    }
}
