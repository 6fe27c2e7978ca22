package io.calrivel.docscanner.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AssetReader {

    /**
     * Returns the asset's text, or null when it cannot be read.
     */
    public static String readAsset(Context context, String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.copyStream(context.getAssets().open(name), out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
