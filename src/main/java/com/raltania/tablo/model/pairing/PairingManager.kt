/*
 * Keeps one pairing record per server as a single JSON array string in a PreferencesStore. Reads
 * load and parse the whole array, then pick the entry whose serverID matches. Writes rebuild the
 * list and rewrite it under LOCK, then ping storeUpdatedSignal so that subscribers re-read. The
 * secondary constructor copies a list from a separate SharedPreferences file once and deletes it
 * there. Each record is tagged with a "state" field that the custom Gson adapters use to choose
 * the subclass.
 */
package com.raltania.tablo.model.pairing

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.preferences.PreferencesStore

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject

import timber.log.Timber

class PairingManager(
    private val sharedPreferences: PreferencesStore
) {

    /**
     * Property initializers such as LOCK and storeUpdatedSignal run in the primary constructor
     * before this body, so the migration can use them. A successful migration replaces any list
     * already in the store.
     */
    constructor(context: Context, preferences: PreferencesStore)
            : this(preferences) {
        attemptRestorePairingDataFromCordova(context)
    }

    /**
     * serverID is the identity used by every lookup, save and delete, so each server keeps at most
     * one entry after any save.
     */
    sealed class PairingInfo {

        abstract val serverID: String

        data class NotPaired(
            override val serverID: String
        ) : PairingInfo()

        data class WampPaired(
            override val serverID: String,
            val clientID: String,
            val clientKey: String,
            val deviceKey: String
        ) : PairingInfo()

        companion object {

            /**
             * Example: NotPaired("abc") becomes {"state":"not_paired","serverID":"abc"}. A
             * WampPaired record also writes clientID, clientKey and deviceKey.
             */
            @JvmStatic
            val serializer = JsonSerializer<PairingInfo> { src, _, _ ->
                val json = JsonObject()

                json.addProperty(
                    "state",
                    when (src!!) {
                        is WampPaired -> "wamp_paired"
                        is NotPaired -> "not_paired"
                    }
                )
                json.addProperty("serverID", src.serverID)

                if (src is WampPaired) {
                    json.addProperty("clientID", src.clientID)
                    json.addProperty("clientKey", src.clientKey)
                    json.addProperty("deviceKey", src.deviceKey)
                }

                json
            }

            /**
             * Picks the subclass from "state". Any other value throws IllegalArgumentException
             * rather than JsonSyntaxException.
             */
            @JvmStatic
            val deserializer = JsonDeserializer<PairingInfo> { json, _, _ ->
                json!!

                val jsonObject = json.asJsonObject
                val state = jsonObject.get("state").asString

                when(state) {
                    "wamp_paired" -> WampPaired(
                        serverID = jsonObject.get("serverID").asString,
                        clientID = jsonObject.get("clientID").asString,
                        clientKey = jsonObject.get("clientKey").asString,
                        deviceKey = jsonObject.get("deviceKey").asString
                    )
                    "not_paired" -> NotPaired(
                        serverID = jsonObject.get("serverID").asString
                    )
                    else -> throw IllegalArgumentException("Unknown 'state': $state")
                }
            }
        }
    }

    fun readPairingInfoForTabloAsync(serverID: String): Single<PairingInfo> {
        return Single.fromCallable { readPairingInfoForTablo(serverID) }
    }

    /**
     * Emits the current record first, then re-reads after every store write. A write for any
     * server triggers a re-read, so the same value may repeat. switchMap drops a pending read when
     * a newer signal arrives.
     */
    fun subscribePairingInfoForTablo(serverID: String): Observable<PairingInfo> {
        val initial = readPairingInfoForTabloAsync(serverID).toObservable()
        val updates = storeUpdatedSignal
            .switchMap {
                readPairingInfoForTabloAsync(serverID).toObservable()
            }
        return Observable.concat(initial, updates)
    }

    fun savePairingInfoForTabloAsync(info: PairingInfo): Completable {
        return Completable.fromRunnable { savePairingInfoForTablo(info) }
    }

    /**
     * Never returns null. An unknown serverID yields NotPaired for that ID.
     */
    fun readPairingInfoForTablo(serverID: String): PairingInfo {
        val dataForTablo = readPairingInfoList()
            .find { it.serverID == serverID }

        return dataForTablo ?: PairingInfo.NotPaired(serverID)
    }

    /**
     * Works as replace-or-insert. With [A, B] stored, saving a new A gives [B, A], because the
     * updated entry moves to the end.
     */
    fun savePairingInfoForTablo(info: PairingInfo) {
        synchronized(LOCK) {
            val updatedList = readPairingInfoList().toMutableList().apply {
                removeAll { it.serverID == info.serverID }
                add(info)
            }

            savePairingInfoList(updatedList)
        }
    }

    /**
     * Writes an empty array rather than removing the key, and still notifies subscribers.
     */
    fun clearPairingInfo() {
        synchronized(LOCK) {
            savePairingInfoList(emptyList())
        }
    }

    /**
     * An unknown serverID leaves the list unchanged, but the list is still rewritten and
     * subscribers are still notified.
     */
    fun deletePairingInfoForTablo(serverID: String) {
        synchronized(LOCK) {
            val updatedList = readPairingInfoList().toMutableList().apply {
                removeAll { it.serverID == serverID }
            }
            savePairingInfoList(updatedList)
        }
    }

    fun deletePairingInfo(info: PairingInfo) {
        deletePairingInfoForTablo(info.serverID)
    }

    fun deletePairingInfoForTabloAsync(serverID: String): Completable {
        return Completable.fromRunnable { deletePairingInfoForTablo(serverID) }
    }

    fun deletePairingInfoAsync(info: PairingInfo): Completable {
        return Completable.fromRunnable { deletePairingInfo(info) }
    }

    fun readPairingInfoListAsync(): Single<List<PairingInfo>> {
        return Single.fromCallable { readPairingInfoList() }
    }

    /**
     * LOCK is a reentrant monitor, so callers that already hold it can call this method without
     * deadlock. A missing key gives an empty list.
     */
    fun readPairingInfoList(): List<PairingInfo> {
        synchronized(LOCK) {
            val jsonStringPairedDevices = sharedPreferences.readString(
                PAIRED_SERVER_INFO_LIST_KEY,
                null
            )

            return if (jsonStringPairedDevices != null) {
                readPairingInfoListFromJson(jsonStringPairedDevices)
            } else {
                listOf()
            }
        }
    }

    /**
     * Malformed JSON is logged and treated as an empty list. The next save then overwrites the
     * stored string with only the new entries.
     */
    private fun readPairingInfoListFromJson(jsonPairingInfo: String): List<PairingInfo> {
        val gson = createGson()

        return try {
            // Parses the string as a plain JsonArray, then converts each element through the
            // registered PairingInfo deserializer.
            gson.fromJson(jsonPairingInfo, JsonArray::class.java).map {
                gson.fromJson(it, PairingInfo::class.java)
            }
        } catch (e: JsonSyntaxException) {
            Timber.w("readPairingInfoList(): Failed to read pairing info from preferences. Pairing data may have been lost!")
            if (AppConfig.isDebug()) {
                e.printStackTrace()
            }
            emptyList()
        }
    }

    /**
     * Called inside LOCK from every writer. onNext runs while LOCK is held, so subscribers that
     * react synchronously do so under the lock. The emitted 0 is ignored by subscribers.
     */
    private fun savePairingInfoList(pairingInfoList: List<PairingInfo>) {
        synchronized(LOCK) {
            val jsonString = createGson().toJson(pairingInfoList)
            sharedPreferences.writeString(PAIRED_SERVER_INFO_LIST_KEY, jsonString)
            storeUpdatedSignal.onNext(0)
        }
    }

    /**
     * Belongs to each instance, so two PairingManager objects writing the same store do not block
     * each other.
     */
    private val LOCK = Any()
    private val storeUpdatedSignal = PublishSubject.create<Any>()

    /**
     * Runs once for each construction through the secondary constructor. Any Throwable is logged
     * and swallowed. If it happens before clearPairingDataFromCordova, the source key stays and
     * the next construction tries again. A present but null value is simply deleted.
     */
    private fun attemptRestorePairingDataFromCordova(context: Context) {
        try {
            val prefs = context.getSharedPreferences(
                CORDOVA_KEY_SHARED_PREFS,
                Context.MODE_PRIVATE
            )

            if (!prefs.contains(CORDOVA_KEY_PAIRED_DEVICES)) {
                Timber.d("attemptRestorePairingDataFromCordova(): No pairings found from cordova")
                return
            }

            val pairedDevicesJsonString = prefs.getString(CORDOVA_KEY_PAIRED_DEVICES, null)
            if (pairedDevicesJsonString == null) {
                Timber.d("attemptRestorePairingDataFromCordova(): Pairing data is null from cordova")
                clearPairingDataFromCordova(prefs)
                return
            }

            // Reuses the same JSON format and adapters as the main store. Unparseable source data
            // becomes an empty list, which is saved and then cleared.
            savePairingInfoList(readPairingInfoListFromJson(pairedDevicesJsonString))
            clearPairingDataFromCordova(prefs)
        } catch (t: Throwable) {
            Timber.e(t, "attemptRestorePairingDataFromCordova(): Failed to restore data. Error = $t")
            if (AppConfig.isDebug()) {
                t.printStackTrace()
            }
        }
    }

    private fun clearPairingDataFromCordova(preferences: SharedPreferences) {
        preferences.edit().remove(CORDOVA_KEY_PAIRED_DEVICES).apply()
    }

    companion object {

        /**
         * Derived from the class's runtime name, so renaming or moving the class changes the key
         * and older stored data is no longer found.
         */
        private val PAIRED_SERVER_INFO_LIST_KEY = "${PairingManager::class.java.name}_PREFS_PAIRED_SERVER_INFO_LIST_KEY"

        private const val CORDOVA_KEY_PREFIX = "com.raltania.tablo.cordova"
        private const val CORDOVA_KEY_SHARED_PREFS = "$CORDOVA_KEY_PREFIX.SharedPreferences.PairingData"
        private const val CORDOVA_KEY_PAIRED_DEVICES = "$CORDOVA_KEY_PREFIX.KEY_PAIRED_DEVICES"

        /**
         * Builds a fresh Gson on every read and write. The serializer is registered for the base
         * type and for both subclasses, so the "state" format applies whether Gson picks an
         * adapter by the declared type or by the element's concrete class.
         */
        private fun createGson(): Gson {
            return GsonBuilder()
                .registerTypeAdapter(PairingInfo::class.java, PairingInfo.deserializer)
                .registerTypeAdapter(PairingInfo::class.java, PairingInfo.serializer)
                .registerTypeAdapter(PairingInfo.WampPaired::class.java, PairingInfo.serializer)
                .registerTypeAdapter(PairingInfo.NotPaired::class.java, PairingInfo.serializer)
                .create()
        }
    }
}
