// Stand-in for the host runtime: its permission helpers.
package io.dcloud.common.adapter.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {
    /** EMUI is the system of Huawei's phones. */
    public static boolean isEMUIRom(Context context) {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** 0 when the permission is granted, -1 when it is denied. */
    public static int checkSelfPermission(Activity activity, String permission, String appName) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? 0 : -1;
    }
}
