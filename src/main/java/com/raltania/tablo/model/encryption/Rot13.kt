/*
 * Applies the ROT13 letter rotation, which is its own inverse, so the same call both encodes and
 * decodes.
 */
package com.raltania.tablo.model.encryption

object Rot13 {
    fun transform(source: String): String {
        var result = ""
        source.forEach { char ->
            var charCode = char.code
            if (!Character.isAlphabetic(charCode)) {
                result += char
                return@forEach
            }

            // For example 'a' (97) becomes 110, which is 'n', and 'N' (78) falls in the second
            // range and becomes 65, which is 'A'.
            if (charCode in 97..109 || charCode in 65..77) { // a-m and A-M
                charCode += 13
            } else if (charCode in 110..122 || charCode in 78..90) { // n-z and N-Z
                charCode -= 13
            } else {
                // letters outside A-Z / a-z are dropped
                return@forEach
            }

            result += charCode.toChar()
        }
        return result
    }
}
