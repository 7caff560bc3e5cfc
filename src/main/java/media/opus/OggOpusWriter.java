package media.opus;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

/**
 * Writes Opus packets into an Ogg container file.
 */
public final class OggOpusWriter {

    public final int sampleRate;
    public final int channelCount;
    
    public long granulePosition = 0;
    public int pageSequence = 0;
    public final int streamSerial;

    @NotNull
    public final OutputStream output;
    
    // Buffer for the current page segments that need lacing
    @NotNull
    public final List<byte[]> pendingPackets;
    public final int maxLacingValue = 255;
    public final int lacingUnit = 255;

    /** Builds an Ogg Opus file writer that streams to [filePath]. */
    public OggOpusWriter(@NotNull String filePath, int sampleRate, int channelCount) throws IOException {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.output = new FileOutputStream(new File(filePath));
        
        // Random serial for the stream
        this.streamSerial = new java.util.Random().nextInt(Integer.MAX_VALUE);
        this.pendingPackets = new ArrayList<>();
        
        // Page 0: OpusHead
        // Page 1: OpusTags
        initCrcTable();
        // The CRC table must be filled before the first page is written, since writePage reads it.
        writeHeaders();
    }

    public final void writeHeaders() throws IOException {
        // OpusHead Packet
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes(Charsets.UTF_8));
        head.put((byte)1); // Version
        head.put((byte)channelCount);
        head.putShort((short)0); // Pre-skip
        head.putInt(sampleRate); // Input Sample Rate
        head.putShort((short)0); // Output Gain
        head.put((byte)0); // Channel Mapping Family
        
        // Flag 0x02 marks beginning of stream, and OpusHead sits alone on the first page.
        writePage(CollectionsKt.listOf(head.array()), (byte)0x02); // BOS

        // OpusTags Packet
        byte[] vendorString = "KotlinOggOpus".getBytes(Charsets.UTF_8);
        // The 13-byte vendor string gives 8 + 4 + 13 + 4 = 29 bytes.
        ByteBuffer tags = ByteBuffer.allocate(8 + 4 + vendorString.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        tags.put("OpusTags".getBytes(Charsets.UTF_8));
        tags.putInt(vendorString.length);
        tags.put(vendorString);
        tags.putInt(0); // User Comment List Length
        
        writePage(CollectionsKt.listOf(tags.array()), (byte)0);
    }

    /** Defaults the sample rate to 48000 and the channel count to 2. */
    public OggOpusWriter(String filePath) throws IOException {
        this(filePath, 48000, 2);
    }

    /**
     * Writes [opusData] into the current logical stream and advances the granule position by
     * [samplesPerFrame].
     */
    public final void writePacket(@NotNull byte[] opusData, int samplesPerFrame) throws IOException {
        pendingPackets.add(opusData);
        granulePosition += samplesPerFrame;
        
        // Flush a page once 15 packets are pending.
        if (pendingPackets.size() >= 15) {
            flushPage();
        }
    }

    /** Writes a packet of 960 samples per frame. */
    public final void writePacket(byte[] packetData) throws IOException {
        writePacket(packetData, 960);
    }

    public final void flushPage() throws IOException {
        if (pendingPackets.isEmpty()) return;
        writePage(pendingPackets, (byte)0x00);
        pendingPackets.clear();
    }

    public final void writePage(List<byte[]> packets, byte headerType) throws IOException {
        // Create Segment Table
        List<Byte> laces = new ArrayList<>();
        List<Byte> segmentData = new ArrayList<>();
        
        for (byte[] packet : packets) {
            int remaining = packet.length;
            // A 600-byte packet laces as 255, 255, 90. A 255-byte packet needs 255 then 0, and an
            // empty packet gets a single 0 lace.
            while (remaining >= 255) {
                laces.add((byte)255);
                remaining -= 255;
            }
            laces.add((byte)remaining);
            for (byte b : packet) segmentData.add(b);
        }

        // Construct Ogg Page Header
        ByteBuffer header = ByteBuffer.allocate(27 + laces.size()).order(ByteOrder.LITTLE_ENDIAN);
        header.put("OggS".getBytes(Charsets.UTF_8)); // Capture Pattern
        header.put((byte)0); // Stream Structure Version
        header.put(headerType); // Header Type
        // This is the total number of samples from every packet written so far, including those on
        // this page. Header pages get 0 because no packet has been written yet.
        header.putLong(granulePosition); // Granule Position (64-bit)
        header.putInt(streamSerial); // Stream Serial Number (32-bit)
        header.putInt(pageSequence); // Page Sequence Number (32-bit)
        // These bytes must stay zero until the CRC is computed, because the checksum covers them.
        header.putInt(0); // Checksum placeholder (32-bit)
        // The count is stored in one byte, so a page holds at most 255 laces.
        header.put((byte)laces.size()); // Number of Segments (8-bit)
        for (byte b : laces) header.put(b); // Segment Table

        byte[] pageBytes = ArraysKt.plus(header.array(), CollectionsKt.toByteArray(segmentData));
        
        // CRC-32 with polynomial 0x04C11DB7, no bit reversal
        int crc = computeCrc(pageBytes);
        // Insert CRC into the header (Bytes 22-25)
        System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc).array(), 0, pageBytes, 22, 4);
        
        output.write(pageBytes);
        // The two header pages take sequence 0 and 1, so the first audio page is 2.
        pageSequence++;
    }

    /** Finalizes the file by marking the end-of-stream page. */
    public final void finish() throws IOException {
        // EOS page
        if (!pendingPackets.isEmpty()) {
            writePage(pendingPackets, (byte)0x04);
        } else {
            // With nothing pending, a page flagged 0x04 is still written so the stream ends with
            // an EOS page.
            writePage(CollectionsKt.emptyList(), (byte)0x04);
        }
        pendingPackets.clear();
        // Any later write goes to a closed stream and throws IOException.
        output.close();
    }

    // Ogg CRC table
    // Polynomial 0x04C11DB7, No Bit Reversal
    public int[] crcTable;
    public final void initCrcTable() {
        crcTable = new int[256];
        int POLY = 0x04c11db7;
        for (int i = 0; i < 256; i++) {
            int value = i << 24;
            for (int j = 0; j < 8; j++) {
                // The int widens to long with sign extension, so this tests bit 31.
                if ((value & 0x80000000L) != 0) {
                    value = (value << 1) ^ POLY;
                } else {
                    value = (value << 1);
                }
            }
            crcTable[i] = value;
        }
    }

    public final int computeCrc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // Table-driven MSB-first CRC with a zero start value and no final XOR. It runs over
            // the whole page while bytes 22-25 are still zero.
            crc = (crc << 8) ^ crcTable[(((crc >> 24) & 0xff) ^ (b & 0xff))];
        }
        return crc;
    }
}
