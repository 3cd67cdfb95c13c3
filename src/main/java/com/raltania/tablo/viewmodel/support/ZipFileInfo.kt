/*
 * Holds a ZIP archive, its source files and its length in bytes.
 */
package com.raltania.tablo.viewmodel.support

import java.io.File

data class ZipFileInfo(
        val file: File,
        val contents: List<File>,
        val size: Long
)
