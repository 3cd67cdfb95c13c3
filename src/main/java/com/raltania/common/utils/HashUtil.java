/*
 * Combines int hash codes with the multiply-by-31 scheme, and produces hex MD5 digests of strings.
 */
package com.raltania.common.utils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

final public class HashUtil {

    private static final int MIX_PRIME = 31;
    private static final String MD5 = "MD5";

    public static int combine(final int h1, final int h2) {
        // Int arithmetic wraps on overflow, so large inputs still yield an int.
        return (MIX_PRIME * h1) + h2;
    }

    /**
     * Folds left to right: combine(1, 2, 3) is 31*1+2=33, then 31*33+3=1026. An empty array
     * throws, and a single code comes back unchanged.
     */
    public static int combine(final int... codes) {
        if (codes.length == 0) {
            throw new IllegalArgumentException("No hash codes supplied");
        } else if (codes.length == 1) {
            return codes[0];
        }
        if (codes.length == 2) {
            return combine(codes[0], codes[1]);
        } else {
            int combined = codes[0];
            for (int i = 1; i < codes.length; i++) {
                combined = combine(combined, codes[i]);
            }
            return combined;
        }
    }

    public static String md5(final String string) throws UnsupportedEncodingException {
        final byte[] bytes = string.getBytes("UTF-8");
        // Hex.encodeHex yields lowercase hex, 32 characters for the 16-byte MD5 digest.
        return new String(Hex.encodeHex(DigestUtils.md5(string)));
    }

}
