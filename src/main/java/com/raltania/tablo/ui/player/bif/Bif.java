/*
 * Holds the parsed index of a BIF thumbnail file and serves decoded frame bitmaps from it. Frames
 * are kept both in index order and in a tree keyed by timestamp, so a playback time can be mapped
 * to the nearest frame. open must be called before any bitmap request: it memory-maps the whole
 * file and creates a cache of weak bitmap references. close releases both, and bitmap requests
 * throw until open is called again. Public methods are synchronized, so one thread at a time moves
 * the shared buffer's position.
 */
package com.raltania.tablo.ui.player.bif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.raltania.changesets.match.MatchResult;
import com.raltania.changesets.match.Matchable;
import com.raltania.common.collections.ListUtil;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import timber.log.Timber;

public final class Bif {
    private static final String TAG = "Bif";

    private static final long HEADER_SIZE_BYTES = 64; // measured in bytes

    private static final int DEFAULT_BITMAP_CACHE_SIZE_BYTES = 30 * 1024 * 1024;

    /**
     * One index entry: timestamp, byte offset and byte length. Size is part of equals and hashCode
     * but is set after construction, so it must be set before a Frame is used as a cache key.
     */
    public static final class Frame implements Matchable<Frame> {
        public long mTimestamp;
        private int mOffset;
        private int mSize;

        public Frame(long timestamp, long offset) {
            mTimestamp = timestamp;
            mOffset = (int) offset;
        }

        public boolean isEndOfDataFrame() {
            // A timestamp of -1 marks the end-of-data entry, which has no image.
            return mTimestamp == -1L;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public int getOffset() {
            return mOffset;
        }

        public void setSize(int size) {
            mSize = size;
        }
        public int getSize() {
            return mSize;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit timestamp into 32 bits by xoring its halves.
            return HashUtil.combine(
                    (int) (mTimestamp ^ (mTimestamp >>> 32)),
                    (int) mOffset,
                    (int) mSize
            );
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Frame == false) { return false; }
            Frame frame = (Frame) obj;
            return
                    this.mTimestamp == frame.mTimestamp &&
                    this.mOffset == frame.mOffset &&
                    this.mSize == frame.mSize;
        }

        @Override
        public String toString() {
            return "Frame(timestamp: " + DisplayFormatter.formattedIntervalMillis(mTimestamp) + ", offset: " + mOffset + ", size: " + mSize + ")";
        }

        @Override
        public MatchResult match(Frame indexRecord) {
            // Only a fully equal frame counts as the same identity; any difference in timestamp,
            // offset or size makes it a different frame.
            if (equals(indexRecord)) {
                return MatchResult.SAME_IDENTITY_EQUAL_VALUE;
            } else {
                return MatchResult.DIFFERENT_IDENTITY;
            }
        }
    }

    private final long mMagicNumber;
    private final long mVersion;
    private final long mImageCount;
    private final long mTimestampMultiplier;

    private final TreeMap<Long, Frame> mFrameTree;
    private final List<Frame> mFrameIndex;

    private boolean mCacheFileOpen;
    private RandomAccessFile mMappedFile;
    private MappedByteBuffer mMappedBuffer;
    private LruCache<Frame, WeakReference<Bitmap>> mBitmapCache;

    private File mCacheFile;

    /**
     * The frame list is kept as the index itself; building the tree does not touch the file.
     */
    Bif(long magicNumber, long version, long timestampMultiplier, List<Frame> frames, File file) throws FileNotFoundException {
        mMagicNumber = magicNumber;
        mVersion = version;
        mImageCount = frames.size();
        mTimestampMultiplier = timestampMultiplier;
        mFrameIndex = frames;
        mCacheFile = file;

        mFrameTree = new TreeMap<>();
        for (Frame frame : frames) {
            // Frames sharing a timestamp leave only the last one in the tree, while all of them
            // stay in the index list.
            mFrameTree.put(frame.getTimestamp(), frame);
        }
    }

    public synchronized int getFrameCount() {
        return mFrameIndex.size();
    }

    public synchronized Frame getFrameAt(int i) {
        return mFrameIndex.get(i);
    }

    public synchronized Bitmap getBitmapForTimestamp(long timestamp) throws BifParseException {
        Frame frame = getFrameForTimestamp(timestamp);
        return getBitmapForFrame(frame);
    }

    public synchronized Frame getFrameForTimestamp(long timestamp) throws BifParseException {
        // Search to find the frames which closest surround the current time.
        Map.Entry<Long, Frame> floor = mFrameTree.floorEntry(timestamp);
        // Example: with frames at 10000 and 20000, a request for 14000 picks prev (4000 away
        // versus 6000); at 15000 the distances tie and prev is kept, because useNext requires
        // strictly greater.
        Map.Entry<Long, Frame> ceiling = mFrameTree.ceilingEntry(timestamp);
        if (ceiling == null) {
            return floor.getValue();
        } else {

            // Find which frame is closer to the current time.
            Frame prev = floor.getValue();
            Frame next = ceiling.getValue();
            boolean useNext = (Math.abs(prev.getTimestamp() - timestamp) > Math.abs(next.getTimestamp() - timestamp));
            return useNext ? next : prev;
        }
    }

    public synchronized Bitmap getBitmapForFrame(Frame frame) throws BifParseException {
        if (isOpen() == false) {
            throw new BifParseException("Bif is not open, cannot get bitmap.");
        }

        // First, try and pull a Bitmap from the cache
        WeakReference<Bitmap> weakRef = mBitmapCache.get(frame);
        if (weakRef != null) {
            if (weakRef.get() != null) {
                // If it's in the cache *and* we haven't been GC'd yet, grab it and return
                return weakRef.get();
            } else {
                // Otherwise, if we've been garbage collected, remove the reference from the cache
                mBitmapCache.remove(frame);
            }
        }

        // Create and store new bitmap, if necessary
        Bitmap newBitmap = createBitmapForFrame(frame);
        // decodeByteArray returns null for undecodable bytes, so failures are not cached and are
        // retried on the next request.
        if (newBitmap != null) {
            mBitmapCache.put(frame, new WeakReference<>(newBitmap));
        }
        return newBitmap;
    }

    private synchronized Bitmap createBitmapForFrame(Frame frame) throws BifParseException {
        if (isOpen() == false) {
            throw new BifParseException("Bif is not open, cannot create bitmap.");
        }
        if (frame.isEndOfDataFrame()) {
            throw new IllegalArgumentException("Cannot create bitmap for end-of-data frame.");
        }

        int offset = frame.getOffset();
        int size = frame.getSize();
        // Widened to long so offset plus size cannot overflow int; e.g. offset 100 and size 50
        // against a limit of 140 ends at 150 and throws.
        if (offset < 0 || size < 0 || (long) offset + (long) size > mMappedBuffer.limit()) {
            throw new BifParseException("Frame lies outside of bif data: " + frame);
        }

        byte[] bytes = new byte[frame.getSize()];
        ((Buffer) mMappedBuffer).position(frame.getOffset());
        // After the copy the position returns to 0, leaving the shared buffer in a known state for
        // the next read.
        mMappedBuffer.get(bytes, 0, frame.getSize());
        ((Buffer) mMappedBuffer).position(0);

        return BitmapFactory.decodeByteArray(bytes, 0, frame.getSize());
    }

    public synchronized void open() throws IOException {
        open(DEFAULT_BITMAP_CACHE_SIZE_BYTES);
    }

    public synchronized List<Frame> getFrameList() {
        // Read-only view over the live index list.
        return Collections.unmodifiableList(mFrameIndex);
    }

    public synchronized void open(int cacheSizeBytes) throws BifParseException {
        if (isOpen()) {
            throw new BifParseException("Bif is already open!");
        }

        long length = mCacheFile.length() - 0;

        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(mCacheFile, "r");
            // Mapping starts at byte 0, so frame offsets are absolute file positions; the
            // RandomAccessFile stays open until close.
            MappedByteBuffer buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);

            mMappedFile = file;
            mMappedBuffer = buffer;
            mCacheFileOpen = true;

            mBitmapCache = new LruCache<>(cacheSizeBytes);
        } catch (IOException e) {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception ignored)  {
                // Nothing to do here, if this fails, we're probably already closed
            }

            // On failure no state has been set, so the instance stays closed, with the file
            // released.
            throw new BifParseException(e);
        }
    }

    public synchronized void close() {
        // Can be called when not open; the finally block clears all open state even if closing
        // throws, and that exception is only logged.
        try {
            if (mMappedFile != null) {
                mMappedFile.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            mMappedFile = null;
            mMappedBuffer = null;
            mCacheFileOpen = false;

            mBitmapCache = null;
        }
    }

    public synchronized boolean isOpen() {
        return mCacheFileOpen;
    }

    @Override
    public int hashCode() {
        // Covers header values and the frame index only; the file and open state are ignored, so
        // open and closed instances over the same data are equal.
        return HashUtil.combine(
                (int)(mMagicNumber ^ (mMagicNumber >>> 32)),
                (int)(mVersion     ^ (mVersion	   >>> 32)),
                (int)(mImageCount  ^ (mImageCount  >>> 32)),
                (int)(mTimestampMultiplier ^ (mTimestampMultiplier  >>> 32)),
                mFrameIndex.hashCode()
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Bif == false) { return false; }
        Bif bif = (Bif) obj;
        return
                this.mMagicNumber == bif.mMagicNumber &&
                this.mVersion == bif.mVersion &&
                this.mImageCount == bif.mImageCount &&
                this.mTimestampMultiplier == bif.mTimestampMultiplier &&
                this.mFrameIndex.equals(bif.mFrameIndex);
    }

    @Override
    public String toString() {
        return "Bif(version: " + mVersion + ", imageCount: " + mImageCount + ", timestampMultiplier: " + mTimestampMultiplier + ", index: " + ListUtil.toString(mFrameIndex) + ")";
    }
}
