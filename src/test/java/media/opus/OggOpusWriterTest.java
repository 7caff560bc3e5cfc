/*
 * Writes Ogg Opus files with OggOpusWriter and reads them back with a small page parser. It checks
 * header fields, segment tables, granule positions and each page's CRC against a bit-by-bit
 * reference. The first test shows the page layout for sixteen packets. The second covers lacing of
 * long, 255-byte and empty packets, and a stream with no packets.
 */
package media.opus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OggOpusWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesHeadTagsFullPagesOfFifteenPacketsAndAnEndOfStreamPage() throws Exception {
        File file = tmp.newFile("stream.ogg");
        OggOpusWriter writer = new OggOpusWriter(file.getPath(), 16000, 1);
        for (int i = 0; i < 16; i++) {
            // Sixteen three-byte packets of 320 samples each: fifteen fill page 2 and the
            // sixteenth goes to the end-of-stream page.
            writer.writePacket(new byte[]{(byte) i, 1, 2}, 320);
        }
        writer.finish();

        List<Page> pages = parse(Files.readAllBytes(file.toPath()));
        // The pages are OpusHead, OpusTags, fifteen packets, and the last packet.
        assertEquals(4, pages.size());
        assertEquals("OpusHead", new String(pages.get(0).body, 0, 8, StandardCharsets.US_ASCII));
        // Byte 9 of OpusHead is the channel count, and bytes 12 to 15 hold the input sample rate,
        // little-endian.
        assertEquals(1, pages.get(0).body[9]);
        assertEquals(16000, ByteBuffer.wrap(pages.get(0).body, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals("OpusTags", new String(pages.get(1).body, 0, 8, StandardCharsets.US_ASCII));
        // Flag 2 marks the first page and 4 the last; header pages carry granule 0, and audio
        // pages carry the running sample total, 15 × 320 = 4800 and then 16 × 320 = 5120.
        int[] flags = {2, 0, 0, 4};
        long[] granules = {0, 0, 15 * 320, 16 * 320};
        int[] segments = {1, 1, 15, 1};
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            assertEquals(flags[i], page.flags);
            assertEquals(granules[i], page.granule);
            assertEquals(i, page.sequence);
            assertEquals(segments[i], page.laces.length);
            assertEquals(pages.get(0).serial, page.serial);
            // Checked on every page, so changing any header byte without recomputing the CRC fails
            // here.
            assertEquals("page " + i, referenceCrc(page.zeroedCrcBytes), page.crc);
        }
    }

    @Test
    public void lacesLongAndBoundaryPacketsAndAnEmptyStreamStillEndsWithAnEosPage() throws Exception {
        File file = tmp.newFile("laces.ogg");
        OggOpusWriter writer = new OggOpusWriter(file.getPath(), 48000, 2);
        writer.writePacket(new byte[600], 960);
        writer.writePacket(new byte[255], 960);
        writer.writePacket(new byte[0], 960);
        writer.finish();
        Page last = parse(Files.readAllBytes(file.toPath())).get(2);
        // 600 bytes need laces 255, 255, 90; a 255-byte packet needs 255 and then a 0 lace to end
        // it; the empty packet is a single 0.
        assertArrayEquals(new int[]{255, 255, 90, 255, 0, 0}, last.laces);
        // 600 + 255 + 0 = 855 body bytes, all on the final page.
        assertEquals(855, last.body.length);
        assertEquals(4, last.flags);

        File empty = tmp.newFile("empty.ogg");
        new OggOpusWriter(empty.getPath(), 16000, 1).finish();
        List<Page> pages = parse(Files.readAllBytes(empty.toPath()));
        assertEquals(3, pages.size());
        // Even with no packets, finish writes an end-of-stream page with no segments.
        assertEquals(4, pages.get(2).flags);
        assertEquals(0, pages.get(2).laces.length);
    }

    /** Bit by bit: polynomial 0x04C11DB7, zero start, no reflection, no final XOR. */
    private static int referenceCrc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // The byte enters the top eight bits, so its bits are taken most significant first.
            crc ^= (b & 0xff) << 24;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
            }
        }
        return crc;
    }

    private static List<Page> parse(byte[] data) {
        List<Page> pages = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            // wrap keeps the array's own indices, so the absolute reads below add pos, and the
            // limit at pos + 27 keeps them inside the header.
            ByteBuffer header = ByteBuffer.wrap(data, pos, 27).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("OggS", new String(data, pos, 4, StandardCharsets.US_ASCII));
            Page page = new Page();
            page.flags = data[pos + 5];
            page.granule = header.getLong(pos + 6);
            page.serial = header.getInt(pos + 14);
            page.sequence = header.getInt(pos + 18);
            page.crc = header.getInt(pos + 22);
            // The segment count is read unsigned, so it runs up to 255.
            page.laces = new int[data[pos + 26] & 0xff];
            int bodyLength = 0;
            for (int i = 0; i < page.laces.length; i++) {
                page.laces[i] = data[pos + 27 + i] & 0xff;
                bodyLength += page.laces[i];
            }
            int bodyStart = pos + 27 + page.laces.length;
            page.body = Arrays.copyOfRange(data, bodyStart, bodyStart + bodyLength);
            page.zeroedCrcBytes = Arrays.copyOfRange(data, pos, bodyStart + bodyLength);
            // Bytes 22 to 25 hold the stored CRC and count as zero when the CRC is computed.
            Arrays.fill(page.zeroedCrcBytes, 22, 26, (byte) 0);
            pages.add(page);
            // The next page starts right after this body; a truncated file ends in an
            // out-of-bounds exception.
            pos = bodyStart + bodyLength;
        }
        return pages;
    }

    private static final class Page {
        int flags;
        long granule;
        int serial;
        int sequence;
        int crc;
        int[] laces;
        byte[] body;
        byte[] zeroedCrcBytes;
    }
}
