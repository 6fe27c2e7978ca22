// Stand-in for the Glide image loader's entry point; hands out a RequestManager.
package com.bumptech.glide;

import android.content.Context;

public class Glide {

    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
