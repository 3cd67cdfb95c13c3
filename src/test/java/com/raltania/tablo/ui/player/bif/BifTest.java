/*
 * Tests the BIF thumbnail reader with files the test writes itself into a temporary folder. The
 * bif helper builds a minimal file: a 64-byte header, an index of eight-byte entries closed by a
 * terminating entry, and then one JPEG per frame whose width tells which frame it is. One test
 * checks which frame a timestamp maps to and the open/close rule for reading bitmaps. The other
 * checks that a file whose leading bytes are not the BIF signature is refused.
 */
package com.raltania.tablo.ui.player.bif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Trick play's thumbnails: which BIF frame a seek position shows, and files that are no BIF. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BifTest {

    /**
     * The rule gives each test a fresh folder for the written files and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSeekShowsTheNearestFrameTheEarlierOnATie() throws Exception {
        // The frames sit at 0, 10 and 20 seconds; with the header's multiplier of 1000, their
        // timestamps are 0, 10,000 and 20,000 ms.
        Bif bif = BifParser.parse(bif(0, 10, 20));
        assertEquals(3, bif.getFrameCount());
        // 14,000 is 4,000 ms from the 10 s frame and 6,000 ms from the 20 s one, and 16,000 is the
        // reverse; 15,000 is 5,000 ms from both, so the tie goes to the earlier frame.
        assertEquals(10_000, bif.getFrameForTimestamp(14_000).getTimestamp());
        assertEquals(20_000, bif.getFrameForTimestamp(16_000).getTimestamp());
        assertEquals(10_000, bif.getFrameForTimestamp(15_000).getTimestamp());
        // A position past the last frame maps to the last frame.
        assertEquals(20_000, bif.getFrameForTimestamp(99_000).getTimestamp());

        // Frame i is 10 + i pixels wide: the bitmap read for 0:14 is the 0:10 frame's image.
        bif.open();
        // Frame 1 is 11 pixels wide, so 14,000 reads frame 1; 19,000 is nearest 20,000 and gives
        // frame 2, which is 12 pixels wide.
        assertEquals(11, bif.getBitmapForTimestamp(14_000).getWidth());
        assertEquals(12, bif.getBitmapForTimestamp(19_000).getWidth());
        bif.close();
        // Bitmaps can only be read between open and close; after close the call throws with
        // exactly this message.
        BifParseException closed = assertThrows(BifParseException.class, () -> bif.getBitmapForTimestamp(14_000));
        assertEquals("Bif is not open, cannot get bitmap.", closed.getMessage());
    }

    @Test
    public void aFileThatIsNoBifIsRefused() throws Exception {
        File file = folder.newFile();
        // A short HLS playlist serves as the wrong file, since its first bytes are not the BIF
        // signature.
        Files.write(file.toPath(), "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-ENDLIST\n".getBytes());
        BifParseException refused = assertThrows(BifParseException.class, () -> BifParser.parse(file));
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("Magic number does not match"));
    }

    /** A BIF with a JPEG frame at each of these seconds, frame i being 10 + i pixels wide. */
    private File bif(int... seconds) throws Exception {
        byte[][] frames = new byte[seconds.length][];
        // The header is 64 bytes, and the index has one 8-byte entry per frame plus a terminating
        // entry; for three frames that is 64 + 32 = 96 bytes, to which each JPEG's length is
        // added.
        int size = 64 + 8 * (seconds.length + 1);
        for (int i = 0; i < seconds.length; i++) {
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            // Only the width varies, as 10 + i; the height is fixed at 8.
            ImageIO.write(new BufferedImage(10 + i, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
            frames[i] = jpg.toByteArray();
            size += frames[i].length;
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        // The 8-byte signature is written big-endian, and then the buffer switches to
        // little-endian for the rest of the header: version 0, the frame count, the timestamp
        // multiplier of 1000, and 44 zero bytes that pad the header to 64.
        out.putLong(0x894249460D0A1A0AL).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(seconds.length).putInt(1000).put(new byte[44]);
        // Image data starts right after the index, so the first offset is 96 when there are three
        // frames.
        int offset = 64 + 8 * (seconds.length + 1);
        // Each index entry holds the frame's second mark and its byte offset; offset grows by each
        // frame's length, so frame i starts where frame i - 1 ended.
        for (int i = 0; i < seconds.length; offset += frames[i++].length) out.putInt(seconds[i]).putInt(offset);
        // The terminating entry has -1 as its mark and an offset pointing just past the last
        // image.
        out.putInt(-1).putInt(offset);
        // The images are written in index order, and since the buffer was sized exactly, this
        // fills it.
        for (byte[] frame : frames) out.put(frame);
        File file = folder.newFile();
        Files.write(file.toPath(), out.array());
        return file;
    }
}
