/*
 * Looks up the app's own PackageInfo on each call and reads the version code or name from it; when
 * the lookup fails, the code falls back to 0 and the name to an empty string.
 */
package com.selroro.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed package's version, as the manifest gives it.
 */
final class AppVersion {
    /**
     * versionCode is deprecated from API 28 in favour of a long code, but this method still reads
     * the int field.
     */
    @SuppressWarnings("deprecation")
    static int code(Context context) {
        PackageInfo info = info(context);
        return info == null ? 0 : info.versionCode;
    }

    static String name(Context context) {
        PackageInfo info = info(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException missing) {
            return null;
        }
    }
}
