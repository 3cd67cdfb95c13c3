package com.raltania.tablo.viewmodel.support

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Creates a ZIP of the input files
 */
fun List<File>.createZip(outputFile: File): ZipFileInfo {
    // Closing the zip stream also flushes the buffered stream and closes the file; an empty list
    // still yields a valid empty archive.
    FileOutputStream(outputFile).use { fos ->
        val bos = BufferedOutputStream(fos, 1024)
        // Entries are named by file name only, so two inputs with the same name collide and
        // putNextEntry throws a duplicate entry error.
        ZipOutputStream(bos).use { zos ->
            forEach { file ->
                // Set the zip entry name to the file's name
                zos.putNextEntry(ZipEntry(file.name))
                // Copy the file's data to the zip entry
                BufferedInputStream(FileInputStream(file), 1024).use { input ->
                    input.copyTo(zos)
                }
            }
        }
    }
    // Size is read after all streams close, so it reflects the finished archive.
    return ZipFileInfo(
            file = outputFile,
            contents = this,
            size = outputFile.length()
    )
}

/**
 * Creates a ZIP of the input files asynchronously
 */
fun List<File>.createZipAsync(outputFile: File): Single<ZipFileInfo> {
    return Single.create<ZipFileInfo> { emitter ->
        try {
            // Runs on the io scheduler, so file work stays off the calling thread.
            emitter.onSuccess(createZip(outputFile))
        } catch (e: Exception) {
            // An error after disposal is dropped rather than sent to a gone subscriber.
            if (!emitter.isDisposed)
                emitter.onError(e)
        }
    }.subscribeOn(Schedulers.io())
}
