package io.calrivel.docscanner.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class GlideHelper {

    public static RequestManager with(ImageView imageView) {
        return Glide.with(imageView.getContext());
    }
}
