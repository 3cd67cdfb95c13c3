/*
 * Holds a canned response body as a JSON string, as raw bytes or as nothing, tagged with its type.
 * getSource turns it into an okio source, which the session later reads back as UTF-8 text.
 */
package com.raltania.tablo.model.api.internal.test;

import okio.Buffer;
import okio.BufferedSource;

final class APIResponseContent {

    enum Type {
        JSON,
        DATA,
    }

    private final Type mType;
    /**
     * Holds a String for JSON, a byte array for DATA, or null for no content; getString and
     * getBytes cast it without checking the type.
     */
    private final Object mValue;

    /**
     * Constructor for JSON
     *
     * @param value must be a string
     */
    public APIResponseContent(Type type, String value) {
        mType = type;
        mValue = value;
    }

    /**
     * Constructor for data, stored as bytes
     */
    public APIResponseContent(Type type, byte[] bytes) {
        mType = type;
        mValue = bytes;
    }

    /**
     * Constructor for responses with no content
     */
    public APIResponseContent(Type type) {
        mType = type;
        mValue = null;
    }

    public Type getType() {
        return mType;
    }

    public String getString() {
        return (String) mValue;
    }

    public byte[] getBytes() {
        return (byte[]) mValue;
    }

    public BufferedSource getSource() {
        // A new Buffer is built on each call, so reading one source does not drain the stored
        // content, and the same response can be served again.
        Buffer source = new Buffer();
        switch (mType) {
            case JSON:
                source.writeUtf8(getString());
                break;
            case DATA:
                source.write(getBytes());
                break;
        }
        return source;
    }

    public Object getValue() {
        return mValue;
    }
}
