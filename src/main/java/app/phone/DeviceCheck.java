package app.phone;

import android.os.Build;

public abstract class DeviceCheck {
    /**
     * Below API 23 permissions are granted at install, so there is nothing to check at run time.
     */
    public static boolean isExemptDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
