package de.prinevan.count_it.util;

import android.content.Context;

public class PackageUtils {

    private static final String DEBUG_EXTENSION = ".debug";

    /**
     * Debug builds carry a ".debug" suffix, which the store listing does not know.
     */
    public static String getPackageNameWithoutDebugExtension(Context ctx) {
        String packageName = ctx.getPackageName();
        if (packageName.endsWith(DEBUG_EXTENSION)) {
            packageName = packageName.substring(0, packageName.length() - DEBUG_EXTENSION.length());
        }
        return packageName;
    }
}
