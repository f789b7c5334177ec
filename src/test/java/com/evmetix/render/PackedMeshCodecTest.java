/*
 * Tests PackedMeshCodec turning 32-byte BLOCK vertices into FastVertexFormat.BYTES-long ones, by
 * reading fields at fixed offsets in the result.
 */
package com.evmetix.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/** The BLOCK to 16-byte vertex repack. */
class PackedMeshCodecTest {

    /** One BLOCK vertex: position, colour, UV0, UV2 (light), normal and padding, 32 bytes. */
    static void putBlockVertex(ByteBuffer b, float x, float y, float z, float u, float v, short blockLight, short skyLight) {
        b.putFloat(x).putFloat(y).putFloat(z);
        b.put((byte) 10).put((byte) 20).put((byte) 30).put((byte) 255);
        b.putFloat(u).putFloat(v);
        b.putShort(blockLight).putShort(skyLight);
        b.put((byte) 0).put((byte) 127).put((byte) 0).put((byte) 0);
    }

    @Test
    void aBlockVertexPacksToSixteenQuantisedBytes() {
        // Once flip sets the limit to 64, the ten spare bytes lie past it, so only the two whole
        // vertices are packed.
        ByteBuffer source = ByteBuffer.allocate(2 * 32 + 10).order(ByteOrder.LITTLE_ENDIAN);
        putBlockVertex(source, 1.5f, 0.25f, 2.0f, 0.5f, 0.25f, (short) 0x1F0, (short) 0xA0);
        putBlockVertex(source, -1.0f, 40.0f, 0.0f, 20.0f, 0.0f, (short) 0, (short) 0);
        source.flip();

        ByteBuffer packed = PackedMeshCodec.pack(source);

        assertEquals(2 * FastVertexFormat.BYTES, packed.remaining());
        assertEquals(FastVertexFormat.BYTES, FastVertexFormat.vertexFormat().getVertexSize());
        // The expected values are the inputs scaled. Positions are times 2048: 1.5 gives 3072,
        // 0.25 gives 512 and 2.0 gives 4096. UVs are times 4096: 0.5 gives 2048 and 0.25 gives
        // 1024. Byte 10 is the red byte and 13 is alpha; 14 and 15 are the low bytes of block
        // light 0x1F0 and sky light 0xA0.
        assertEquals(3072, packed.getShort(0) & 0xFFFF);
        assertEquals(512, packed.getShort(2) & 0xFFFF);
        assertEquals(4096, packed.getShort(4) & 0xFFFF);
        assertEquals(2048, packed.getShort(6) & 0xFFFF);
        assertEquals(1024, packed.getShort(8) & 0xFFFF);
        assertEquals(10, packed.get(10));
        assertEquals(255, packed.get(13) & 0xFF);
        assertEquals(0xF0, packed.get(14) & 0xFF);
        assertEquals(0xA0, packed.get(15) & 0xFF);
        // Out of range positions and UVs clamp to the unsigned 16-bit range.
        assertEquals(0, packed.getShort(16) & 0xFFFF);
        // The second vertex starts at byte 16. Its x of -1 gives 0, while its y of 40 (40 × 2048)
        // and u of 20 (20 × 4096) would each be 81920, so both clamp to 65535.
        assertEquals(65535, packed.getShort(18) & 0xFFFF);
        assertEquals(65535, packed.getShort(22) & 0xFFFF);
    }
}
