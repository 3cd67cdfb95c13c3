package com.raltania.tablo.model.config

import com.raltania.tablo.model.preferences.GlobalPreferences
import java.util.UUID

/**
 * The build values of the running app (version, debug flag), set once by the application at start.
 */
object AppConfig {

    /**
     * These are the defaults until initialise runs: code 0, an empty name, and not debug.
     */
    private var mVersionCode: Int = 0
    private var mVersionName: String = ""
    private var mDebug: Boolean = false

    @JvmStatic
    fun initialise(versionCode: Int, versionName: String, debug: Boolean) {
        mVersionCode = versionCode
        mVersionName = versionName
        mDebug = debug
    }

    @JvmStatic
    fun getVersionCode(): Int = mVersionCode

    @JvmStatic
    fun getVersionName(): String = mVersionName

    @JvmStatic
    fun isDebug(): Boolean = mDebug

    @JvmStatic
    fun versionUsesStetho(): Boolean = isDebug()

    @JvmStatic
    fun versionLogsToLogcat(): Boolean = isDebug()

    @JvmStatic
    fun versionLogsRestRequests(): Boolean = isDebug()

    /**
     * Unlike the flags around it, this one does not follow the debug flag.
     */
    @JvmStatic
    fun versionUsesOkHttpGlideModule(): Boolean = true

    @JvmStatic
    fun versionUsesStagingAssociationServer(): Boolean = isDebug()

    /**
     * Made on first use and kept in the global preferences, so it stays the same for the install.
     */
    @JvmStatic
    @Synchronized
    fun uniqueInstallID(): String {
        // Synchronized, so two first calls cannot each make and store a different ID.
        val preferences = GlobalPreferences.get()
        var installID = preferences.readString(GlobalPreferences.UNIQUE_INSTALL_ID, null)
        if (installID == null) {
            installID = UUID.randomUUID().toString()
            preferences.writeString(GlobalPreferences.UNIQUE_INSTALL_ID, installID)
        }
        return installID
    }
}
