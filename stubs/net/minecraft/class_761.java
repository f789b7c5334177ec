// Stand-in for the game's LevelRenderer: the visible sections and the frame's calls, with no real drawing.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

public class class_761 {
    /** visibleSections. */
    public final ObjectArrayList<class_846.class_851> field_45616 = new ObjectArrayList<>();
    /** How long one frame's own work takes, in milliseconds, as in a heavier or lighter scene. */
    public long frameWorkMillis;

    /** renderLevel: the frame's own work. */
    public void method_22710(class_9922 allocator, class_9779 deltaTracker, boolean renderOutline, class_4184 camera,
                             Matrix4f modelView, Matrix4f projection, Matrix4f culling, GpuBufferSlice fog,
                             Vector4f lightDir, boolean clearColor) {
        try {
            Thread.sleep(frameWorkMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** compileSections. */
    public void method_3269(class_4184 camera) {
    }

    /** prepareChunkRenders: a new draw list of the visible sections. */
    public class_11532 method_72157(Matrix4fc modelView, double camX, double camY, double camZ) {
        return new class_11532();
    }

    /** allChanged: a full terrain reload. */
    public void method_3279() {
    }
}
