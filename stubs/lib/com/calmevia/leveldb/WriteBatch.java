/*
 * Replacement for the com.calmevia.leveldb binding's WriteBatch (see DB.java): puts and deletes
 * collected here are applied together by DB.write, handing on to org.iq80.leveldb.
 */
package com.calmevia.leveldb;

import org.iq80.leveldb.impl.WriteBatchImpl;

import java.nio.ByteBuffer;

public class WriteBatch {

    private final WriteBatchImpl mBatch = new WriteBatchImpl();

    public void put(ByteBuffer key, ByteBuffer value) {
        mBatch.put(DB.bytes(key), DB.bytes(value));
    }

    public void delete(ByteBuffer key) {
        mBatch.delete(DB.bytes(key));
    }

    public void close() {
        mBatch.close();
    }

    WriteBatchImpl getBatch() {
        return mBatch;
    }
}
