package com.evmetix.render;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

/**
 * Evmetix's packed 16-byte terrain vertex format, used by the packed
 * terrain pipelines.
 *
 * <pre>
 *   offset 0   POSITION  ushort[3] quantized position (POS_SCALE)
 *   offset 6   UV0       ushort[2] quantized UV (UV_SCALE)
 *   offset 10  COLOR     ubyte[4]
 *   offset 14  LIGHT     ubyte[2]
 *   total      16 bytes
 * </pre>
 *
 * The elements are registered under Evmetix's own ids (7-10) as generic
 * elements rather than reusing vanilla's position/color/UV elements.
 */
public final class FastVertexFormat {
    private FastVertexFormat() {
    }

    /** Position quantization scale: 1 block = 2048 units. */
    public static final float POS_SCALE = 2048.0f;
    /** Max quantized position value (ushort max -> just under 32 blocks). */
    public static final int POS_MAX = 65535;

    /** UV quantization scale: 1 UV unit = 4096 units. */
    public static final float UV_SCALE = 4096.0f;
    /** Max quantized UV value (ushort max). */
    public static final int UV_MAX = 65535;

    /**
     * Equals 6 + 4 + 4 + 2, the sizes of the four elements below, and must track them.
     */
    public static final int BYTES = 16;

    public static final VertexFormatElement EL_POSITION = VertexFormatElement.register(7, 0, VertexFormatElement.Type.USHORT, VertexFormatElement.Usage.GENERIC, 3);
    public static final VertexFormatElement EL_UV = VertexFormatElement.register(8, 0, VertexFormatElement.Type.USHORT, VertexFormatElement.Usage.GENERIC, 2);
    public static final VertexFormatElement EL_COLOR = VertexFormatElement.register(9, 0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.GENERIC, 4);
    public static final VertexFormatElement EL_LIGHT = VertexFormatElement.register(10, 0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.GENERIC, 2);

    /** Build the packed terrain vertex format (16 bytes). */
    public static VertexFormat vertexFormat() {
        // Add order sets the offsets in the class comment's table. Reordering changes the layout
        // the fr_terrain shader reads. Each call builds a new format.
        VertexFormat.Builder b = VertexFormat.builder();
        b.add("FR_Position", EL_POSITION);
        b.add("FR_UV0", EL_UV);
        b.add("FR_Color", EL_COLOR);
        b.add("FR_Light", EL_LIGHT);
        return b.build();
    }
}
