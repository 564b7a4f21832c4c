package com.drabedex.android.ibaby.download.util;

import java.util.Locale;

public class SizeFormatter {

    /**
     * Megabytes so far over the total, such as "1.5M/3.0M".
     */
    public static String format(long downloadSoFar, long totalSize) {
        return String.format(Locale.US, "%.1fM/%.1fM", downloadSoFar / 1048576.0, totalSize / 1048576.0);
    }
}
