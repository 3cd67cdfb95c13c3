package com.raltania.common;

import android.os.Build;
import android.os.StatFs;

import java.io.File;

public class StatFsCompat {

    /**
     * Calculates the capacity of the filesystem of given path to the file, returning the
     * capacity in megabytes.
     */
    public static long getCapacityMB(File filePath) {
        // The megabyte here is decimal (1,000,000 bytes), matching Formatters.
        long megabyte = (long) Math.pow(10, 6);

        try {
            StatFs stat = new StatFs(filePath.getPath());

            long capacityMb;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Before API 18 only int block values exist. Casting to long before multiplying
                // avoids int overflow.
                capacityMb = ((long) stat.getBlockSize() * stat.getBlockCount()) / megabyte;
            }
            else {
                capacityMb = stat.getTotalBytes() / megabyte;
            }

            return capacityMb;
        }
        catch (IllegalArgumentException exc) {
            // A path StatFs cannot stat reports a capacity of 0 instead of throwing.
            return 0;
        }
    }
}
