/*
 * Reads a whole file into memory as bytes, then can decode it to a String or parse it into a Gson
 * JSON tree. Both text readers build on readBytes.
 */
package com.raltania.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final public class FileUtil {

    public static String readString(final File file) throws IOException {
        // Decoding uses the platform default charset.
        return new String(readBytes(file));
    }

    public static JsonElement readJson(final File file) throws IOException {
        final String text = new String(readBytes(file));
        final Gson parser = new GsonBuilder().create();
        return parser.fromJson(text, JsonElement.class);
    }

    public static byte[] readBytes(final File file) throws IOException {
        // The length must fit an int because the buffer is a Java array, which is indexed by int.
        if (file.length() > Integer.MAX_VALUE) {
            throw new IOException("File is too long to read!");
        }
        final BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
        try {
            final int length = (int)file.length();
            final byte[] result = new byte[length];
            buf.read(result, 0, length);
            return result;
        } finally {
            // Closing in finally releases the file even when reading throws.
            buf.close();
        }
    }

}
