// Stand-in for the nabinbhandari Permissions library; checks with the platform Context and asks through the platform Activity.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class Permissions {
    private static final int REQUEST_CODE = 6739;

    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        } else if (context instanceof Activity) {
            ((Activity) context).requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }
}
