package com.raltania.tablo.ui.player.bif;

import com.raltania.common.collections.ListUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public final class BifParser {
    private static final String TAG = "BifParser";

    /**
     * The signature is compared as one big-endian 64-bit value.
     */
    private static final long MAGIC_NUMBER = 0x894249460D0A1A0AL;
    private static final int RESERVED_BYTE_COUNT = 44;
    /**
     * 0xffffffff is an int literal equal to -1, so this widens to -1L, the same value
     * readLittleEndianUInt32 returns for all-ones.
     */
    private static final long NO_VALUE = 0xffffffff;

    /**
     * Header order: 8-byte magic, then version, image count and timestamp multiplier as
     * little-endian uint32, then 44 reserved bytes (64 bytes total), then the index.
     */
    public static Bif parse(File file) throws IOException, BifParseException {
        DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
        try {
            long magicNumber = readMagicNumber(inputStream);
            if (magicNumber != MAGIC_NUMBER) {
                throw new BifParseException("Magic number does not match expected value: got=" + magicNumber + ", expected=" + MAGIC_NUMBER);
            }

            long version = readVersion(inputStream);
            long imageCount = readImageCount(inputStream);
            long timestampMultiplier = readTimestampMultiplier(inputStream);
            if (inputStream.skip(RESERVED_BYTE_COUNT) < RESERVED_BYTE_COUNT) {
                throw new BifParseException("Failed to skip reserved bytes.");
            }
            List<Bif.Frame> index = readFrameIndex(inputStream, imageCount, timestampMultiplier);

            return new Bif(magicNumber, version, timestampMultiplier, index, file);
        } finally {
            inputStream.close();
        }
    }

    private static long readMagicNumber(DataInputStream inputStream) throws IOException {
        return readBigEndianUInt64(inputStream);
    }

    private static long readVersion(DataInputStream inputStream) throws IOException {
        return readLittleEndianUInt32(inputStream);
    }

    private static long readImageCount(DataInputStream inputStream) throws IOException {
        return readLittleEndianUInt32(inputStream);
    }

    private static long readTimestampMultiplier(DataInputStream inputStream) throws IOException {
        long value = readLittleEndianUInt32(inputStream);
        // A zero multiplier falls back to 1000, so a raw timestamp of 5 becomes 5000.
        if (value == 0) {
            value = 1000L;
        }
        return value;
    }

    private static List<Bif.Frame> readFrameIndex(DataInputStream inputStream, long imageCount, long timestampMultiplier) throws IOException {
        List<Bif.Frame> frameIndex = new ArrayList<>();

        // Runs imageCount + 1 times because the index ends with an extra end-of-data entry whose
        // offset marks where the last image ends.
        for (int i = 0; i <= imageCount; i++) {
            // Keep the end-of-data marker as-is so it is still recognised after scaling
            long rawTimestamp = readLittleEndianUInt32(inputStream);
            long timestamp = rawTimestamp == NO_VALUE ? NO_VALUE : rawTimestamp * timestampMultiplier;
            long offset = readLittleEndianUInt32(inputStream);

            Bif.Frame frame = new Bif.Frame(timestamp, offset);
            if (frame.isEndOfDataFrame() == false) {
                frameIndex.add(frame);
            }

            // Set the size of the previous entry every time we advance a single index. This lets us safely use the
            // end-of-data frame to calculate the size of the last frame
            if (i > 0) {
                // Uses i - 1 as the list position, which matches only while no end-of-data entry
                // has been skipped before the final one.
                Bif.Frame prevFrame = frameIndex.get(i - 1);
                // Example: offsets 100 and 250 give the earlier frame a size of 150.
                prevFrame.setSize((int)(offset - prevFrame.getOffset()));
            }
        }

        // Remove the last entry if it ended up being the end-of-data frame
        Bif.Frame lastFrame = ListUtil.lastOrNull(frameIndex);
        if (lastFrame != null && lastFrame.isEndOfDataFrame()) {
            frameIndex.remove(frameIndex.size() - 1);
        }

        return frameIndex;
    }

    private static long readLittleEndianUInt32(DataInputStream inputStream) throws IOException {
        byte[] bytes = new byte[4];

        // A single read may return fewer bytes than asked, even if more are available, and that is
        // treated as failure.
        if (inputStream.read(bytes) < 4) {
            throw new IOException("Failed to read littleEndianUInt32.");
        }

        byte[] bigEndian = new byte[4];
        for (int i = 0; i < 4; i++) {
            bigEndian[i] = bytes[3 - i];
        }

        if (bigEndian[0] == -1 && bigEndian[1] == -1 && bigEndian[2] == -1 && bigEndian[3] == -1) {
            // This is a special value, the uint32 in the stream is 0xffffffff. Because this is
            // actually longer than a Java int, we can't store it as a 32-bit value (the sign bit
            // is set, unsigned and signed conversions won't work). To fix this, create a special
            // case for 0xffffffff and just return -1.
            return -1L;
        } else {
            // The sign argument 1 makes the bytes an unsigned magnitude, so 0x80000000 becomes
            // 2147483648 rather than a negative number.
            return new BigInteger(1, bigEndian).longValue(); // use BigInteger to interpret the bits as unsigned
        }
    }

    private static long readBigEndianUInt64(DataInputStream inputStream) throws IOException {
        byte[] bytes = new byte[8];
        if (inputStream.read(bytes) < 8) {
            throw new IOException("Failed to read bigEndianUInt64.");
        }

        // Values at or above 2^63 wrap negative in longValue, but the magic-number comparison
        // still works because MAGIC_NUMBER holds the same bits.
        return new BigInteger(1, bytes).longValue(); // use BigInteger to interpret the bits as unsigned
    }
}
