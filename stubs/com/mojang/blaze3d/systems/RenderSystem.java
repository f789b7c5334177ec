// Stand-in for the game's com.mojang.blaze3d.systems.RenderSystem: holds the device the game set up at start.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static GpuDevice device;

    private RenderSystem() {
    }

    public static void initRenderer(GpuDevice gpuDevice) {
        device = gpuDevice;
    }

    public static GpuDevice getDevice() {
        return device;
    }
}
