package com.alrolia.material.util;

import java.util.Locale;
import java.util.UUID;

public class Toolbox {

    /**
     * Bytes as text, e.g. 1.5 MB (si: powers of 1000) or 1.4 MiB (powers of 1024).
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * A random uuid without dashes, usable as a Firebase key.
     */
    public static String randomUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
