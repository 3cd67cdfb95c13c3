/*
 * Zips the app's client.log files, asks a query server over a raw socket which FTP host and port
 * to use, and uploads the zip there anonymously. uploadLogs drives the flow: it checks a throttle
 * timestamp kept in SharedPreferences, records a new timestamp, then pairs the zip with the FTP
 * coordinates and hands both to uploadFile. Each stage reports its failure with its own exception
 * type, and the blocking work runs on the IO scheduler.
 */
package com.raltania.tablo.viewmodel.support

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonSerializer
import com.raltania.rx.kotlin.extensions.mapError
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.kotlin.extensions.rx.switchCombineLatest
import com.raltania.tablo.model.kotlin.extensions.time.minutesToMillis
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.BufferedInputStream
import java.io.File
import java.net.Socket
import kotlin.math.max
import org.apache.commons.net.ftp.FTPClient

class LogFileUploader(private val context: Context) {
    /**
     * Each exception type marks the stage that failed; the throttle exception also carries the
     * remaining wait in milliseconds.
     */
    class DataDirectoryMissingException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
    class InvalidFTPCoordsException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
    class FailedToQueryUploadCoordsException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
    class FailedToGenerateZipException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
    class FailedToUploadException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
    class UploadThrottledException(val timeUntilUploadAllowed: Long, message: String, cause: Throwable? = null) : RuntimeException(message, cause)

    companion object {
        /**
         * Read from system properties when the class loads, with built-in defaults as fallback; as
         * vars they can be reassigned, and queryFtp reads them on each call.
         */
        @JvmField var NV_FTPQ_HOST: String = System.getProperty("tablo.log_upload.host") ?: "203.0.113.10"
        @JvmField var NV_FTPQ_PORT: Int = Integer.getInteger("tablo.log_upload.port", 5011)

        private const val PREFS_KEY = "com.raltania.tablo.viewmodel.support.PREFS_KEY"
        private val PREFS_KEY_LAST_UPLOAD_TIME = "com.raltania.tablo.viewmodel.support.PREFS_KEY_LAST_UPLOAD_TIME"
        private val MIN_TIME_BETWEEN_UPLOADS = 60.minutesToMillis()
    }

    /**
     * Stored in SharedPreferences so the throttle survives restarts; the default of 0 means the
     * first upload is not throttled.
     */
    private var lastUploadTime: Long
        get() = context.getSharedPreferences(PREFS_KEY, 0)
            .getLong(PREFS_KEY_LAST_UPLOAD_TIME, 0L)
        set(value) = context.getSharedPreferences(PREFS_KEY, 0).edit()
            .putLong(PREFS_KEY_LAST_UPLOAD_TIME, value).apply()

    /**
     * Clamped at zero, so a clock set backwards counts as no time elapsed and keeps uploads
     * throttled.
     */
    private val timeSinceLastUpload get() = max(0L, System.currentTimeMillis() - lastUploadTime)

    data class UploadResult(val file: File) {
        companion object {
            val serializer = JsonSerializer<UploadResult> { src, _, _ ->
                JsonObject().apply {
                    addProperty("file", src.file.name)
                }
            }
        }
    }

    /**
     * Zipping uses the context argument, while the throttle timestamp uses the constructor's
     * context. Because of defer, the throttle is checked at subscription, not when this is called.
     */
    fun uploadLogs(context: Context, serverID: String, uploadID: String): Single<UploadResult> = Single.defer {
        val timeSinceLastUpload = timeSinceLastUpload
        // Example: if the last upload was 20 minutes ago, the error reports about 40 minutes, in
        // milliseconds, until the next upload is allowed.
        if (timeSinceLastUpload < MIN_TIME_BETWEEN_UPLOADS) {
            return@defer Single.error<UploadResult>(
                UploadThrottledException(
                    max(
                        0L, lastUploadTime + MIN_TIME_BETWEEN_UPLOADS - System.currentTimeMillis()),
                    "Uploading again too soon."
                )
            )
        }

        // Recorded before any work starts, so a failed zip, query or upload still starts a new
        // waiting period.
        lastUploadTime = System.currentTimeMillis()

        // firstOrError keeps only the first upload result.
        switchCombineLatest(
            zipLogFiles(context, "android.native.$uploadID.${AppConfig.getVersionName()}.zip")
                .toObservable(),
            queryFtp(serverID).toObservable()
        ) { zipInfo, (host, port) ->
            uploadFile(zipInfo.file, host, port).toObservable()
        }.firstOrError()
    }.subscribeOn(Schedulers.io())

    private fun zipLogFiles(context: Context, outputFileName: String): Single<ZipFileInfo> = Single.defer {
        val dataDir = ContextCompat.getDataDir(context)?.absoluteFile
            ?: return@defer Single.error<ZipFileInfo>(DataDirectoryMissingException("Error: dataDir is null"))

        // Matches names such as client.log and client.log.1; a null listing becomes an empty list
        // instead of an error.
        val logFiles = dataDir.listFiles { _, fileName ->
            fileName.startsWith("client.log")
        }?.toList() ?: emptyList()

        logFiles.createZipAsync(File(dataDir, outputFileName))
    }.mapError {
        FailedToGenerateZipException("Failed to generate zip file", it)
    }

    // Asks the query server which FTP host and port the logs should be uploaded to.
    private fun queryFtp(serverID: String): Single<FtpInfo> = Single.create { emitter ->
        Socket(NV_FTPQ_HOST, NV_FTPQ_PORT).use { socket ->
            socket.getOutputStream().bufferedWriter().use { outputStream ->
                socket.getInputStream().bufferedReader().use { inputStream ->
                    outputStream.write(
                        "{ \"sid\": ${GsonBuilder().create().toJson(serverID)} }" + '\n'
                    )
                    outputStream.flush()

                    // readLines returns only once the server closes its side, so the server must
                    // close the connection after replying.
                    val response = inputStream.readLines().joinToString("\n") { it }
                    // A substring check before parsing. Anything thrown in this block, including a
                    // missing port field, ends the Single with an error.
                    if (response.isEmpty() || !response.contains("ip")) {
                        throw InvalidFTPCoordsException("Invalid response from ftpq server: response='$response'")
                    }

                    val gson = GsonBuilder().create()
                    val ftp = gson.fromJson(response, JsonObject::class.java)
                    emitter.onSuccess(
                        FtpInfo(
                            ftp.get("ip").asString,
                            ftp.get("port").asInt
                        )
                    )
                }
            }
        }
    }.subscribeOn(Schedulers.io()).mapError {
        FailedToQueryUploadCoordsException("Failed to query server for FTP coords", it)
    }

    @VisibleForTesting
    internal fun uploadFile(file: File, host: String, port: Int): Single<UploadResult> = Single.create {
        val client = FTPClient()

        try {
            // Inside this block, it is the file stream that storeFile reads, and the stream closes
            // when the block ends.
            BufferedInputStream(file.inputStream(), 1024).use {
                client.connect(host, port)
                // Login, the directory change and the store each signal rejection by returning
                // false, so each result is checked.
                if (!client.login("anonymous", "")) {
                    throw FailedToUploadException("FTP login rejected: ${client.replyString}")
                }
                if (!client.changeWorkingDirectory("incoming/support")) {
                    throw FailedToUploadException("FTP directory change rejected: ${client.replyString}")
                }
                // In passive mode the client opens the data connection, and binary type keeps the
                // zip bytes from line-ending conversion.
                client.enterLocalPassiveMode()
                client.setFileType(FTPClient.BINARY_FILE_TYPE)
                // A rejected store is treated as an upload failure.
                if (!client.storeFile(file.name, it)) {
                    throw FailedToUploadException("FTP store rejected: ${client.replyString}")
                }
                client.disconnect()
            }

            // Here it is the Single's emitter again.
            it.onSuccess(UploadResult(file))
        } catch (e: Exception) {
            it.onError(e)
        }
    }.subscribeOn(Schedulers.io()).mapError {
        FailedToUploadException("Failed to upload ${file.name} to FTP server", it)
    }

    private data class FtpInfo(val host: String, val port: Int)
}
