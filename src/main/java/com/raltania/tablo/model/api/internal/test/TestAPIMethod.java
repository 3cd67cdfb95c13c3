/*
 * HTTP methods that a scripted test response can be keyed on.
 */
package com.raltania.tablo.model.api.internal.test;

public enum TestAPIMethod {
    GET,
    POST,
    PATCH,
    DELETE,
}
