/*
 * Unchecked error wrapping any failure raised while computing an HMAC-MD5 signature.
 */
package com.raltania.tablo.model.api.auth

class HmacMD5SignatureException(cause: Throwable? = null) :
    RuntimeException("Failed to generate HmacMD5 signature", cause)
