/*
 * Computes an HMAC-MD5 of one string keyed by another and returns it as lowercase hex; the
 * extension function just forwards to encodeHmacMD5.
 */
package com.raltania.tablo.model.api.auth

import java.nio.charset.Charset
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.codec.binary.Hex

fun String.hmacMD5(key: String): String {
    return encodeHmacMD5(key, this)
}

fun encodeHmacMD5(key: String, content: String): String {

    // Any failure is rethrown wrapped in HmacMD5SignatureException.
    try {

        val charset = Charset.forName("UTF-8")
        val contentBytes = content.toByteArray(charset)
        val keyBytes = key.toByteArray()

        val signingKey = SecretKeySpec(keyBytes, "HmacMD5")
        val hmacMD5 = Mac.getInstance("HmacMD5")
        hmacMD5.init(signingKey)

        val rawHmac = hmacMD5.doFinal(contentBytes)
        // MD5 yields 16 bytes, so the hex string is always 32 characters.
        val hexBytes = Hex.encodeHex(rawHmac)

        return String(hexBytes)

    } catch (e: Exception) {
        throw HmacMD5SignatureException(e)
    }
}
