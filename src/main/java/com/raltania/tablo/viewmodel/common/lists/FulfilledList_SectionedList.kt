/*
 * Converts fulfillment-tracked model objects into view-layer LoadResult values and SectionedList
 * structures. Each item becomes a failure carrying the object's path when it reports an error, a
 * success holding the transformed value when loaded, and loading otherwise. Flat lists turn into a
 * single section, while sectioned lists delegate to SectionedList.fromFulfilledSectionedList with
 * wrapped section and item transforms. The generic dispatcher picks between the two by the
 * receiver's runtime type.
 */
package com.raltania.tablo.viewmodel.common.lists

import androidx.arch.core.util.Function
import com.raltania.tablo.model.api.data.Fulfillable
import com.raltania.tablo.model.api.data.Fulfilled
import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList
import com.raltania.tablo.model.objects.types.ObjectType
import com.raltania.tablo.viewmodel.common.LoadResult
import com.raltania.tablo.viewmodel.types.SectionedList

inline fun <reified T : ObjectType, reified ViewData : Any> Fulfilled<T>.toLoadResult(
    noinline transform: (T) -> ViewData = ::FulfilledDefaultTransform
): LoadResult<ViewData> = when {
    // isError is tested before isLoaded, so an object flagged both errored and loaded yields a
    // failure rather than a success.
    this.isError -> LoadResult.failure(FulfilledObjectLoadError(this.path))
    this.isLoaded -> LoadResult.success(transform(this.value.get()))
    else -> LoadResult.loading()
}

/**
 * Builds exactly one section: the header list holds the single section value, null when omitted,
 * and the item list holds one inner list with every mapped entry in the original order.
 */
inline fun <reified T : ObjectType, reified ViewData : Any, SectionViewData> FulfilledList<T>.toSectionedList(
    section: SectionViewData? = null,
    transform: (T) -> ViewData
): SectionedList<SectionViewData, LoadResult<ViewData>> = SectionedList(
    listOf(section),
    map { fulfilled ->
        when {
            fulfilled.isError -> LoadResult.failure(FulfilledObjectLoadError(path = fulfilled.path))
            fulfilled.isLoaded -> LoadResult.success(transform(fulfilled.value.get()))
            else -> LoadResult.loading()
        }
    }.let { listOf(it) }
)

inline fun <reified T : ObjectType, reified S : Any, reified ViewData : Any, reified SectionViewData : Any>
FulfilledSectionedList<S, T>.toSectionedList(
    noinline sectionTransform: (S) -> SectionViewData = ::FulfilledDefaultTransform,
    noinline itemTransform: (T) -> ViewData
): SectionedList<SectionViewData, LoadResult<ViewData>> = SectionedList.fromFulfilledSectionedList(
    this,
    Function { sectionType -> sectionTransform(sectionType) },
    Function { fulfilledObject ->
        when {
            fulfilledObject.isError -> LoadResult.failure<ViewData>(
                FulfilledObjectLoadError(
                    path = fulfilledObject.path
                )
            )
            fulfilledObject.isLoaded -> LoadResult.success(itemTransform(fulfilledObject.value.get()))
            else -> LoadResult.loading()
        }
    }
)

inline fun <
        reified FulfillableType : Fulfillable<T>,
        reified T : ObjectType,
        reified S : Any,
        reified ViewData : Any,
        reified SectionViewData : Any>
        FulfillableType.toSectionedList(
    noinline sectionTransform: (S) -> SectionViewData = ::FulfilledDefaultTransform,
    noinline itemTransform: (T) -> ViewData
): SectionedList<SectionViewData, LoadResult<ViewData>> {
    // FulfilledSectionedList is checked before FulfilledList, and the unchecked casts assume the
    // caller's S and T match the receiver's real type arguments. For a flat list, sectionTransform
    // is never called and the header is null.
    return when (this) {
        is FulfilledSectionedList<*, *> -> (this as FulfilledSectionedList<S, T>)
            .toSectionedList(sectionTransform, itemTransform)
        is FulfilledList<*> -> (this as FulfilledList<T>)
            .toSectionedList(null) { itemTransform(it) }
        else -> throw IllegalArgumentException("The receiver is not a known type of Fulfillable")
    }
}

/** Passes the value through unchanged when the source and target types are the same. */
inline fun <reified T : Any, reified ViewData : Any> FulfilledDefaultTransform(section: T): ViewData {
    // Only exact class equality passes, so asking to turn an Int into a Number throws even though
    // the cast itself would succeed.
    return if (T::class == ViewData::class) {
        section as ViewData
    } else throw IllegalStateException(
        """
                Unable to automatically translate ${T::class.simpleName} to ${ViewData::class.simpleName}. 
                Please provide a transform function.
            """.trimIndent()
    )
}
