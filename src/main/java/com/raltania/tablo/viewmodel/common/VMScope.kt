/*
 * Class annotation, kept at run time, that lists ViewModel classes readable by reflection.
 */
package com.raltania.tablo.viewmodel.common

import androidx.lifecycle.ViewModel
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.reflect.KClass

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class VMScope(vararg val scopes: KClass<out ViewModel>)
