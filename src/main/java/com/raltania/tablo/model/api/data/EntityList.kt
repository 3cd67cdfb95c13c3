/*
 * Pairs a list of decoded entities with the list path they came from, so the two can be iterated
 * and compared as one value. Iteration goes straight to the underlying list. Equality and hashing
 * use both the path and the list contents. The companion's decode passes a JSON element and the
 * entity class to APIParser.fromJsonArray and wraps the result with the path.
 */
package com.raltania.tablo.model.api.data

import com.google.gson.JsonElement
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.objects.paths.lists.ListPath

/**
 * A list of entities at the given [ListPath]
 */
class EntityList<T>(
    val listPath: ListPath,
    val entities: List<T>
) : Iterable<T> {

    override fun iterator(): Iterator<T> {
        return entities.iterator()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as EntityList<*>
        if (listPath != other.listPath) return false
        if (entities != other.entities) return false
        return true
    }

    override fun hashCode(): Int {
        // The path hash is multiplied by 31 before the list hash is added, so swapping the two
        // hashes gives a different result.
        var result = listPath.hashCode()
        result = 31 * result + entities.hashCode()
        return result
    }

    companion object {
        @JvmStatic
        fun <T : Entity> decode(listPath: ListPath, json: JsonElement, entityClass: Class<T>): EntityList<T> {
            val entities = APIParser.fromJsonArray(json, entityClass)
            return EntityList(listPath, entities)
        }
    }
}
