// Stand-in for the game's com.mojang.blaze3d.buffers.GpuBufferSlice: only the type is needed.
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
}
