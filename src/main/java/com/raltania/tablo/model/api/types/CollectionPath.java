/*
 * Marker subtype of QueryableAPIPath that adds no members and keeps its query-based normalization
 * unchanged.
 */
package com.raltania.tablo.model.api.types;

public abstract class CollectionPath extends QueryableAPIPath {

}
