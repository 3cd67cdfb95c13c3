/*
 * Holds one shared Gson builder carrying custom serializers for outgoing requests and
 * deserializers for responses and domain objects, and decodes JSON strings or trees with it. Every
 * decode builds a fresh Gson from that builder, so all parses share the same adapters. The array
 * helpers decode item by item, and one overload works through a deserialization context instead.
 */
package com.raltania.alticast

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.raltania.alticast.objects.Domain
import com.raltania.alticast.objects.DomainInfo
import com.raltania.alticast.objects.MethodSubscriptionInfo
import com.raltania.alticast.objects.PlaybackSeekInfo
import com.raltania.alticast.objects.Service
import com.raltania.alticast.objects.Tuner
import com.raltania.alticast.objects.TunerStatus
import com.raltania.alticast.responses.RequestTuneResponse
import com.raltania.alticast.responses.ServiceListUpdate
import com.raltania.alticast.responses.ServiceSelectionState
import com.raltania.alticast.responses.TunerStateUpdate
import java.lang.reflect.Type

object AlticastParser {

    /**
     * Each Parameters subtype is registered on its own because registerTypeAdapter matches only
     * the exact class, not subclasses; serializeNulls writes null fields as JSON null instead of
     * dropping them, and dates are written with minute precision and a literal Z.
     */
    private val gsonBuilder = GsonBuilder()
        .serializeNulls()
        .registerTypeAdapter(AlticastRequest::class.java, AlticastRequest.serializer)
        .registerTypeAdapter(AlticastRequest.Call::class.java, AlticastRequest.Call.serializer)
        .registerTypeAdapter(AlticastRequest.Parameters.Object::class.java, AlticastRequest.Parameters.serializer)
        .registerTypeAdapter(AlticastRequest.Parameters.Array::class.java, AlticastRequest.Parameters.serializer)
        .registerTypeAdapter(AlticastRequest.Parameters.Value::class.java, AlticastRequest.Parameters.serializer)
        .registerTypeAdapter(AlticastResponse::class.java, AlticastResponse.deserializer)
        .registerTypeAdapter(DomainInfo::class.java, DomainInfo.deserializer)
        .registerTypeAdapter(Domain::class.java, Domain.deserializer)
        .registerTypeAdapter(MethodSubscriptionInfo::class.java, MethodSubscriptionInfo.deserializer)
        .registerTypeAdapter(ServiceListUpdate::class.java, ServiceListUpdate.deserializer)
        .registerTypeAdapter(Service::class.java, Service.deserializer)
        .registerTypeAdapter(RequestTuneResponse::class.java, RequestTuneResponse.deserializer)
        .registerTypeAdapter(Tuner::class.java, Tuner.deserializer)
        .registerTypeAdapter(TunerStatus::class.java, TunerStatus.deserializer)
        .registerTypeAdapter(TunerStateUpdate::class.java, TunerStateUpdate.deserializer)
        .registerTypeAdapter(ServiceSelectionState::class.java, ServiceSelectionState.deserializer)
        .registerTypeAdapter(PlaybackSeekInfo::class.java, PlaybackSeekInfo.deserializer)
        .setDateFormat("yyyy-MM-dd'T'HH:mm'Z'")

    /**
     * Builds a new Gson on every call; create() leaves the builder unchanged, so repeated calls
     * give the same configuration.
     */
    fun createGson(): Gson = gsonBuilder.create()

    /**
     * The Type overloads accept parameterized types, such as a list type from a TypeToken, which a
     * Class cannot express.
     */
    fun <R : Any> fromJson(
        json: JsonElement,
        type: Type,
    ): R = createGson().fromJson(json, type)

    fun <R : Any> fromJson(
        json: JsonElement,
        clazz: Class<out R>,
    ): R = createGson().fromJson(json, clazz)

    fun <R : Any> fromJson(
        json: String,
        type: Type,
    ): R = createGson().fromJson(json, type)

    fun <R : Any> fromJson(
        json: String,
        clazz: Class<out R>,
    ): R = createGson().fromJson(json, clazz)

    fun <R : Any> fromJsonArray(
        json: JsonElement,
        itemClass: Class<out R>,
    ): List<R> {
        val gson = createGson()
        // asJsonArray throws if the element is not an array; item order is kept, so an array of
        // two objects yields a two-item list.
        return json.asJsonArray.map { gson.fromJson(it, itemClass) }
    }

    fun <R : Any> fromJsonArray(
        json: String,
        itemClass: Class<R>,
    ): List<R> {
        // The string is parsed into a tree first so the element-wise overload can do the per-item
        // decoding.
        val parsedJson: JsonElement = createGson().fromJson(json, JsonElement::class.java)

        return fromJsonArray(parsedJson, itemClass)
    }

    /**
     * Decodes through the given context, which applies the adapters of the Gson already running,
     * so a custom deserializer can read nested arrays without building another Gson.
     */
    fun <R : Any> fromJsonArray(
        context: JsonDeserializationContext,
        json: JsonElement,
        itemClass: Class<out R>,
    ): List<R> = json
        .asJsonArray
        .map { item -> context.deserialize(item, itemClass) }
}
