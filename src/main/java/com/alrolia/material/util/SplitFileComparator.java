package com.alrolia.material.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders downloaded split files, named "file id-number", by that number, which grows with the
 * split number.
 */
public class SplitFileComparator implements Comparator<File> {

    @Override
    public int compare(File lhs, File rhs) {
        long left = number(lhs);
        long right = number(rhs);
        if (left == right) {
            return lhs.getName().compareTo(rhs.getName());
        }
        return left < right ? -1 : 1;
    }

    private static long number(File file) {
        String name = file.getName();
        try {
            return Long.parseLong(name.substring(name.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }
}
