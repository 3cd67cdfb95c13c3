/*
 * Gives the app one random UUID string, created when this object is first used and kept in the
 * global preferences under a fixed key.
 */
package com.raltania.tablo.model.platform

import com.raltania.tablo.model.preferences.GlobalPreferences
import java.util.UUID

object DeviceID {
    private const val KEY_ID = "com.raltania.tablo.model.platform.DeviceID"

    init {
        if (!GlobalPreferences.get().hasPreferences(KEY_ID)) {
            generateUniqueID()
        }
    }

    private fun generateUniqueID() {
        val preferences = GlobalPreferences.get()
        if (!preferences.hasPreferences(KEY_ID)) {
            val generatedID = UUID.randomUUID().toString()
            preferences.writeString(KEY_ID, generatedID)
        }
    }

    /**
     * This is read once per process and then cached; the init block has already stored the key
     * before it runs.
     */
    @JvmStatic
    val uniqueIdentifier: String by lazy {
        GlobalPreferences.get().readString(KEY_ID)
    }
}
