/*
 * Exception carrying the path of an object whose load failed.
 */
package com.raltania.tablo.viewmodel.common.lists

import com.raltania.tablo.model.objects.paths.ObjectPath

class FulfilledObjectLoadError(val path: ObjectPath) : RuntimeException()
