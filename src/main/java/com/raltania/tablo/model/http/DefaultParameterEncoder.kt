/*
 * Turns a parameter map into a URL query string: encode expands each entry into encoded key/value
 * pairs through componentize, then joins them as "key=value" with "&". Lists become repeated
 * "key[]" pairs, maps recurse with bracketed keys, and other values are encoded directly.
 */
package com.raltania.tablo.model.http

import java.net.URLEncoder

class DefaultParameterEncoder : Http.ParameterEncoder {
    private fun componentizeList(key: String, value: List<*>): List<Pair<String, Any>> {
        // Every element shares the bracketed key, so ids=[1, 2] gives "ids%5B%5D=1" and
        // "ids%5B%5D=2"; a null element is sent as the text "null".
        val keyEnc = URLEncoder.encode(key + "[]", "utf-8")
        return value.map {
            val str = it?.toString() ?: "null"
            Pair(keyEnc, URLEncoder.encode(str, "utf-8"))
        }
    }

    private fun componentizeMap(key: String, value: Map<*, *>): List<Pair<String, Any>> {
        // Recursion nests brackets before encoding, so a → {b → 1} calls componentize("a[b]", 1)
        // and yields "a%5Bb%5D=1".
        return value.entries.fold(emptyList()) { acc, e -> acc + componentize("$key[${e.key}]", e.value) }
    }

    override fun componentize(key: String, value: Any?): List<Pair<String, Any>> {
        return when (value) {
            is List<*> ->
                componentizeList(key, value)
            is Map<*, *> -> componentizeMap(key, value)
            // URLEncoder encodes spaces as '+', swap them for %20
            else -> listOf(Pair(URLEncoder.encode(key, "utf-8").replace("+", "%20"), URLEncoder.encode(value.toString(), "utf-8").replace("+", "%20")))
        }
    }

    override fun encode(params: Map<String, Any>, serializer: Http.Serializer): String {
        return params
                .entries
                .fold(emptyList<Pair<String, Any>>()) { acc, e ->
                    acc + componentize(e.key, e.value)
                }.map { it.first + "=" + it.second }
                .joinToString("&")
    }
}
