package com.evmetix.render;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import net.minecraft.class_290;

/**
 * Converts vanilla terrain meshes into a compact packed vertex layout.
 *
 * <p><b>Source-layout safeguard.</b> {@link #layoutOf(VertexFormat)} computes offsets by
 * element usage so a vanilla-format revision does not silently misinterpret bytes; the
 * caller verifies the stride matches expectation.</p>
 */
public final class PackedMeshCodec {

    private PackedMeshCodec() {}

    /** Vanilla terrain vertex format. */
    private static final VertexFormat BLOCK = class_290.field_1590;
    private static final int BLOCK_STRIDE = 32;

    /** Byte offsets within the vanilla BLOCK vertex. */
    public record SourceLayout(int posOffset, int colorOffset, int uv0Offset, int uv2Offset, int stride) {}

    /**
     * Offsets come from element usage. The first POSITION, COLOR, UV0 and UV2 element each wins,
     * and later duplicates are ignored.
     */
    public static SourceLayout layoutOf(VertexFormat format) {
        List<VertexFormatElement> elements = format.getElements();
        int pos = -1, color = -1, uv0 = -1, uv2 = -1;
        for (VertexFormatElement e : elements) {
            int offset = format.getOffset(e);
            switch (e.usage()) {
                case POSITION -> { if (pos < 0) pos = offset; }
                case COLOR -> { if (color < 0) color = offset; }
                case UV -> {
                    if (e.index() == 0) { if (uv0 < 0) uv0 = offset; }
                    else if (e.index() == 2) { if (uv2 < 0) uv2 = offset; }
                }
                default -> {}
            }
        }
        // All four attributes are required because pack reads each of them for every vertex.
        if (pos < 0 || color < 0 || uv0 < 0 || uv2 < 0) {
            throw new IllegalArgumentException("Source format lacks chunk attributes: " + format);
        }
        return new SourceLayout(pos, color, uv0, uv2, format.getVertexSize());
    }

    /**
     * Convert a vanilla BLOCK buffer to the packed 16-byte layout. Positions are
     * quantized at 1/2048 and UVs at 1/4096, each clamped to the unsigned 16-bit range;
     * the two lightmap coordinates keep only their low byte.
     */
    public static ByteBuffer pack(ByteBuffer source) {
        SourceLayout layout = layoutOf(BLOCK);
        // The packed layout assumes a 32-byte source vertex, so any other stride aborts instead of
        // misreading bytes.
        if (layout.stride() != BLOCK_STRIDE) {
            throw new IllegalStateException(
                    "Vanilla BLOCK stride is " + layout.stride() + ", expected " + BLOCK_STRIDE
                            + " — layout changed, packed terrain disabled");
        }
        // A trailing partial vertex is dropped. Reads are absolute from index 0, so the source
        // position is not moved.
        int vertexCount = source.remaining() / layout.stride();
        // Each packed vertex is 16 bytes: three position shorts, two UV shorts, four color bytes
        // and two light bytes.
        ByteBuffer dst = ByteBuffer.allocateDirect(vertexCount * FastVertexFormat.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        // This also changes the byte order of the caller's buffer.
        source.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < vertexCount; i++) {
            int s = i * layout.stride();
            dst.putShort((short) clampPos(source.getFloat(s + layout.posOffset())));
            dst.putShort((short) clampPos(source.getFloat(s + layout.posOffset() + 4)));
            dst.putShort((short) clampPos(source.getFloat(s + layout.posOffset() + 8)));
            dst.putShort((short) clampUv(source.getFloat(s + layout.uv0Offset())));
            dst.putShort((short) clampUv(source.getFloat(s + layout.uv0Offset() + 4)));
            for (int c = 0; c < 4; c++) dst.put(source.get(s + layout.colorOffset() + c));
            // Only the low byte survives, so 0x1F0 becomes 0xF0.
            dst.put((byte) (source.getShort(s + layout.uv2Offset()) & 0xFF));
            dst.put((byte) (source.getShort(s + layout.uv2Offset() + 2) & 0xFF));
        }
        dst.flip();
        return dst;
    }

    private static int clampPos(float v) {
        // For example 1.5 becomes 3072. Values from about 32.0 upward clamp to 65535, which the
        // short cast stores as its unsigned bit pattern.
        int q = Math.round(v * FastVertexFormat.POS_SCALE);
        if (q < 0) return 0;
        return Math.min(q, FastVertexFormat.POS_MAX);
    }

    private static int clampUv(float v) {
        // For example 1.0 becomes 4096, and the 65535 ceiling is reached just under 16.0.
        int q = Math.round(v * FastVertexFormat.UV_SCALE);
        if (q < 0) return 0;
        return Math.min(q, FastVertexFormat.UV_MAX);
    }
}
