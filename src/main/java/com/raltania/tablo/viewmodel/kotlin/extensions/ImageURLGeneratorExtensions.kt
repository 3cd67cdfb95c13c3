/*
 * Converts an optional ImageInfo into a URI using the given generator; an absent value gives null.
 */
package com.raltania.tablo.viewmodel.kotlin.extensions

import com.google.common.base.Optional
import com.raltania.tablo.model.objects.shared.ImageInfo
import com.raltania.tablo.model.pvr.ImageURLGenerator

import java.net.URI

fun Optional<ImageInfo>.generateUri(imageUrlGenerator: ImageURLGenerator): URI? = orNull()?.let {
    imageUrlGenerator.generateUri(it)
}
