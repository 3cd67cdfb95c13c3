/*
 * Implements Http.Serializer by writing any object as JSON text through the supplied Gson
 * instance.
 */
package com.raltania.tablo.model.http

import com.google.gson.Gson

class GsonSerializer(val gson: Gson) : Http.Serializer {
    override fun serialize(obj: Any): String {
        return gson.toJson(obj)
    }
}
