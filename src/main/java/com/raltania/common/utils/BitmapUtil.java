/*
 * Writes an Android Bitmap to a file as lossless PNG, and the String overload wraps the path in a
 * File and delegates. Any exception while opening, compressing or flushing is printed and not
 * rethrown, so callers get no sign that the write failed.
 */
package com.raltania.common.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final public class BitmapUtil {

    private BitmapUtil() {}

    public static void saveBitmap(Bitmap bitmap, String path) {
        saveBitmap(bitmap, new File(path));
    }

    public static void saveBitmap(Bitmap bitmap, File output) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(output);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
