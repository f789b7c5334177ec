/*
 * Tests LevelRendererMixin merged into a real class_761. A frame must shift the running average
 * frame time in RenderStats, and chunk rebuilds may pass at most once per
 * CHUNK_REBUILD_INTERVAL_MS while throttling is on. The terrain draw list from method_72157 must
 * come back as the same object until a section upload, a reload or a camera move. JUnit makes a
 * new instance for each test, so each test gets its own renderer and merged mixin.
 */
package com.evmetix.mixin;

import static com.evmetix.MixinHarness.call;
import static com.evmetix.MixinHarness.make;
import static com.evmetix.MixinHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.RenderStats;

import java.util.Map;

import net.minecraft.class_11516;
import net.minecraft.class_11532;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_846;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

/** Frame timing, the chunk-rebuild throttle and the terrain draw-list cache. */
class LevelRendererMixinTest {
    private final class_761 renderer = new class_761();
    private final LevelRendererMixin mixin = make(LevelRendererMixin.class, renderer);
    private final Matrix4f view = new Matrix4f();

    @Test
    void aFrameMovesTheAverageFrameTime() {
        class_4184 camera = new class_4184();
        renderer.frameWorkMillis = 40;
        assertTrue(run(mixin, "method_22710", () -> renderer.method_22710(null, null, false, camera, view, view, view,
                null, new Vector4f(), false), null, null, false, camera, view, view, view, null, new Vector4f(), false));
        // From 16.6, a frame of 40 ms or a little more: 16.6 * 0.95 + 40 * 0.05 = 17.77.
        double avg = RenderStats.avgFrameMs();
        assertTrue(avg > 17.7 && avg < 22, "average " + avg);
    }

    @Test
    void chunkRebuildsAreThrottledToTheInterval() throws InterruptedException {
        class_4184 camera = new class_4184();
        assertTrue(run(mixin, "method_3269", () -> renderer.method_3269(camera), camera));
        assertFalse(run(mixin, "method_3269", () -> renderer.method_3269(camera), camera));
        // With the default 50 ms interval this waits 55 ms, just past it, so the third call runs;
        // with throttling off, the fourth runs at once.
        Thread.sleep(FastRenderConfig.CHUNK_REBUILD_INTERVAL_MS + 5);
        assertTrue(run(mixin, "method_3269", () -> renderer.method_3269(camera), camera));
        FastRenderConfig.THROTTLE_CHUNK_REBUILDS = false;
        assertTrue(run(mixin, "method_3269", () -> renderer.method_3269(camera), camera));
    }

    private class_11532 prepare(double camX) {
        // The body builds a list at (camX, 64, 0), and the same three coordinates go to the
        // handlers as boxed doubles.
        return call(mixin, "method_72157", () -> renderer.method_72157(view, camX, 64, 0), view, camX, 64.0, 0.0);
    }

    @Test
    void terrainDrawListIsReusedUntilAnUploadAReloadOrACameraMove() {
        FastRenderConfig.TERRAIN_CACHE = true;
        // Puts one section, made with id 42, into the renderer's field_45616 before any list is
        // prepared.
        renderer.field_45616.add(new class_846.class_851(42L));
        class_11532 first = prepare(0.5);
        assertSame(first, prepare(0.5));
        // A move within the same block still needs a list built for the new position.
        class_11532 moved = prepare(0.7);
        assertNotSame(first, moved);

        // Made without a target, so no @Shadow fields are copied; its upload handler alone must
        // mark the cached list stale.
        RenderSectionMixin section = make(RenderSectionMixin.class, null);
        run(section, "method_72050", () -> { }, Map.of(), new class_11516());
        class_11532 afterUpload = prepare(0.7);
        assertNotSame(moved, afterUpload);
        assertSame(afterUpload, prepare(0.7));

        // A reload also drops the cached list, and a later move to 1.5 gives yet another one.
        run(mixin, "method_3279", renderer::method_3279);
        class_11532 afterReload = prepare(0.7);
        assertNotSame(afterUpload, afterReload);
        assertNotSame(afterReload, prepare(1.5));

        FastRenderConfig.TERRAIN_CACHE = false;
        // With the cache off, two calls at the same position give two distinct lists.
        assertNotSame(prepare(1.5), prepare(1.5));
    }
}
