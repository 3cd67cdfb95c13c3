/*
 * Replacement for the com.calmevia.leveldb binding (a native LevelDB library module no registry
 * serves): the members LevelDBStorageSession calls, handing on to the pure-Java LevelDB
 * org.iq80.leveldb. Keys compare byte by byte, unsigned; scans run over [from, to).
 */
package com.calmevia.leveldb;

import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DB {

    private final File mPath;
    private org.iq80.leveldb.DB mDb;

    public DB(File path) {
        mPath = path;
    }

    public void open() {
        try {
            mDb = Iq80DBFactory.factory.open(mPath, new Options().createIfMissing(true));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        if (mDb == null) {
            return;
        }
        try {
            mDb.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            mDb = null;
        }
    }

    /** Returns the value stored under the key, or null. */
    public byte[] get(ByteBuffer key) {
        return mDb.get(bytes(key));
    }

    public void write(WriteBatch batch) {
        mDb.write(batch.getBatch());
    }

    /** Keys from lo (inclusive) to hi (exclusive). */
    public Iterable<byte[]> scanKeys(byte[] lo, byte[] hi) {
        return new ScanIterable(lo, hi);
    }

    /** Keys from lo (inclusive) to the end. */
    public Iterable<byte[]> scanKeysFrom(byte[] lo) {
        return new ScanIterable(lo, null);
    }

    /** Keys from the start to hi (exclusive). */
    public Iterable<byte[]> scanKeysTo(byte[] hi) {
        return new ScanIterable(null, hi);
    }

    static byte[] bytes(ByteBuffer buffer) {
        final ByteBuffer copy = buffer.duplicate();
        final byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }

    private static int compare(byte[] a, byte[] b) {
        final int length = Math.min(a.length, b.length);
        for (int i = 0; i < length; i++) {
            final int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) {
                return d;
            }
        }
        return a.length - b.length;
    }

    /** Keys in a range; close() releases the iterators it handed out. */
    public class ScanIterable implements Iterable<byte[]> {
        private final byte[] mLo;
        private final byte[] mHi;
        private final List<DBIterator> mIterators = new ArrayList<>();

        ScanIterable(byte[] lo, byte[] hi) {
            mLo = lo;
            mHi = hi;
        }

        @Override
        public Iterator<byte[]> iterator() {
            final DBIterator iterator = mDb.iterator();
            mIterators.add(iterator);
            if (mLo != null) {
                iterator.seek(mLo);
            } else {
                iterator.seekToFirst();
            }
            return new Iterator<byte[]>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext()
                            && (mHi == null || compare(iterator.peekNext().getKey(), mHi) < 0);
                }

                @Override
                public byte[] next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return iterator.next().getKey();
                }
            };
        }

        public void close() {
            for (DBIterator iterator : mIterators) {
                try {
                    iterator.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            mIterators.clear();
        }
    }
}
