/*
 * The four HTTP verbs a request can use.
 */
package com.raltania.tablo.model.api.http;

public enum HttpRequestMethod {
    GET, POST, PATCH, DELETE
}
