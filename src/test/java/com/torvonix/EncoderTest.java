/*
 * Tests the native Ogg encoder, the limit of OggFileWriter, and ByteQueue. The first test encodes
 * 2048 silent samples and checks the header of the final Ogg page. The queue tests trace
 * wrap-around, refusal of overflow, and blocking hand-off between two threads.
 */
package com.torvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Runs in the Robolectric sandbox like the activity tests, so the JNI library loads once. */
@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theLastPacketClosesTheStreamAtTheSamplesEncoded() {
        byte[] out = new byte[8192];
        // Mono at 11025 Hz; the header pages start with the Ogg capture pattern "OggS".
        int headers = OggWrapper.initialize(11025, 1, out, out.length);
        assertTrue(headers > 0);
        assertEquals("OggS", new String(out, 0, 4));
        // 4096 bytes are 2048 16-bit samples, which may not fill a page yet, so 0 is accepted.
        assertTrue(OggWrapper.encode(new byte[4096], 4096, out, out.length) >= 0);
        // A zero length ends the stream and flushes the remaining pages.
        int last = OggWrapper.encode(new byte[0], 0, out, out.length);
        assertTrue(last > 0);
        // ISO-8859-1 maps each byte to one char, so the index of the last "OggS" is the byte
        // offset of the last page.
        int page = new String(out, 0, last, java.nio.charset.StandardCharsets.ISO_8859_1).lastIndexOf("OggS");
        // Header byte 5 holds the page flags, and 0x04 marks the end of the stream.
        assertEquals(4, out[page + 5] & 4);
        // Bytes 6 to 13 are the little-endian granule position, which for Vorbis counts samples:
        // 2048.
        assertEquals(2048, ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getLong(page + 6));
        OggWrapper.close();
        // A second close must do nothing, and encode after close must fail.
        OggWrapper.close();
        assertTrue(OggWrapper.encode(new byte[4096], 4096, out, out.length) < 0);
    }

    @Test
    public void theOggWriterStopsAtItsFixedLimitWhateverItIsGiven() throws IOException {
        OggFileWriter writer = new OggFileWriter(folder.getRoot() + "/out/voice.ogg");
        // Every write in the loop must leave the limit unreached; only after all of them must it
        // report reached.
        writer.setMaxBytes(100);
        byte[] block = new byte[1024];
        for (int written = 0; written < 3969000; written += block.length) {
            assertFalse(writer.isLimitReached());
            writer.write(block, 0, block.length);
        }
        assertTrue(writer.isLimitReached());
        writer.close();
    }

    @Test
    public void theQueueKeepsOrderAcrossTheWrapAndRefusesOverflow() throws Exception {
        ByteQueue queue = new ByteQueue(8, false);
        // Trace: 5 bytes go in and 3 are read, leaving 4 and 5 at head 3; the 6 new bytes fill
        // slots 5 to 7 and wrap to 0 to 2, so the queue is full at 8.
        queue.write(new byte[] {1, 2, 3, 4, 5}, 0, 5);
        byte[] read = new byte[8];
        assertEquals(3, queue.read(read, 0, 3));
        queue.write(new byte[] {6, 7, 8, 9, 10, 11}, 0, 6);
        assertEquals(8, queue.available);
        try {
            // A full non-blocking queue throws and keeps its count.
            queue.write(new byte[] {12}, 0, 1);
            fail("overflow accepted");
        } catch (IOException expected) {
            assertEquals(8, queue.available);
        }
        // Asks for 10 but gets the 8 queued, in write order; the next read returns 0 instead of
        // waiting.
        assertEquals(8, queue.read(read, 0, 10));
        assertArrayEquals(new byte[] {4, 5, 6, 7, 8, 9, 10, 11}, read);
        assertEquals(0, queue.read(read, 0, 4));
    }

    @Test
    public void aBlockingQueueWaitsForRoomAndForData() throws Exception {
        // Capacity 4 against 1000 bytes makes the writer wait for room many times, and the reader,
        // taking 3 bytes at a time, wait for data.
        ByteQueue queue = new ByteQueue(4, true);
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Thread writer = new Thread(() -> {
            try {
                queue.write(data, 0, data.length);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        byte[] got = new byte[1000];
        for (int n = 0; n < got.length; ) {
            n += queue.read(got, n, 3);
        }
        // The join is bounded so a stuck writer cannot hang the run; the array check then catches
        // lost or reordered bytes.
        writer.join(5000);
        assertArrayEquals(data, got);
    }
}
