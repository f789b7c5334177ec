/*
 * Times each call of method_22710 and logs any that take over 250 ms. It throttles method_3269 to
 * an interval that adapts to the average frame time, and caches the class_11532 that method_72157
 * returns. The cache works across one call's hooks: the HEAD hook either returns the cached list
 * on a key match, or records a pending key and sets a capture flag so that the RETURN hook stores
 * the fresh result. Cached entries are cleared by method_3279 and go stale through the RenderStats
 * terrain epoch, which is part of every key.
 */
package com.evmetix.mixin;

import com.evmetix.FastRenderMod;
import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.FastRenderHooks;
import com.evmetix.render.FastTerrainPipelines;
import com.evmetix.render.GpuProfile;
import com.evmetix.render.RenderStats;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.class_11532;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_846;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_761.class)
public abstract class LevelRendererMixin {

    /**
     * The identities (method_62975) and count of these nodes feed the terrain key, so any change
     * in the list changes the key.
     */
    @Shadow @Final private ObjectArrayList<class_846.class_851> field_45616;

    /**
     * The time the throttle last let method_3269 run; it starts at 0.
     */
    @Unique private long evmetix$lastChunkCompileNanos;
    @Unique private long evmetix$frameStartNanos;
    /**
     * The largest frame time seen that did not exceed 250 ms; it is only ever raised.
     */
    @Unique private float evmetix$worstFrameMs;

    // ── Terrain draw-list cache ──────────────────────────────────────────────
    @Unique private class_11532 evmetix$cachedSections;
    /**
     * The key the cached list was stored under; it is compared only when cacheValid is true.
     */
    @Unique private long evmetix$cacheKey;
    @Unique private boolean evmetix$cacheValid;
    /**
     * Carries the key from the HEAD hook to the RETURN hook of the same method_72157 call.
     */
    @Unique private long evmetix$pendingKey;
    @Unique private boolean evmetix$shouldCapture;
    /**
     * Static, so the pipelines are prewarmed once for the class, not once per renderer instance.
     */
    @Unique private static boolean evmetix$prewarmed;

    @Inject(method = "method_22710", at = @At("HEAD"))
    private void evmetix$beginFrame(
            class_9922 allocator, class_9779 deltaTracker, boolean bl, class_4184 camera,
            Matrix4f modelView, Matrix4f projection, Matrix4f culling, GpuBufferSlice fog, Vector4f lightDir,
            boolean clearColor, CallbackInfo ci
    ) {
        // When disabled, frameStartNanos is not set, and the RETURN hook returns early as well.
        if (!FastRenderConfig.ENABLED) return;
        GpuProfile.detect();
        RenderStats.beginFrame();
        evmetix$frameStartNanos = System.nanoTime();
        // Compile the custom terrain pipelines once, up front, before they are
        // first needed.
        if (!evmetix$prewarmed && FastRenderConfig.CUSTOM_TERRAIN
                && !FastTerrainPipelines.externalRendererPresent()) {
            // The flag is set before prewarmAll, so if prewarmAll throws it is not retried on the
            // next frame.
            evmetix$prewarmed = true;
            FastTerrainPipelines.prewarmAll();
        }
    }

    @Inject(method = "method_22710", at = @At("RETURN"))
    private void evmetix$endFrame(
            class_9922 allocator, class_9779 deltaTracker, boolean bl, class_4184 camera,
            Matrix4f modelView, Matrix4f projection, Matrix4f culling, GpuBufferSlice fog, Vector4f lightDir,
            boolean clearColor, CallbackInfo ci
    ) {
        if (!FastRenderConfig.ENABLED) return;
        RenderStats.endFrame();

        // Freeze detector: log frames that stalled >250ms on the render thread.
        float frameMs = (float) ((System.nanoTime() - evmetix$frameStartNanos) / 1_000_000.0);
        // For example, a 300 ms frame is logged and is not folded into worstFrameMs.
        if (frameMs > 250.0f) {
            FastRenderMod.LOGGER.warn("[Evmetix] SLOW FRAME {} ms (render thread spent >1/4s in renderLevel)", Math.round(frameMs));
        } else {
            evmetix$worstFrameMs = Math.max(evmetix$worstFrameMs, frameMs);
        }

        RenderStats.maybeLog(null, FastRenderMod.LOGGER);
    }

    /**
     * Compute the effective chunk rebuild interval based on recent frame time.
     * Fast frames shorten the configured interval; slow frames lengthen it.
     */
    @Unique
    private long evmetix$computeRebuildIntervalMs() {
        // With base 50: avg 5 gives max(10, 10) = 10, avg 8 gives 25, avg 25 gives 150 and avg 35
        // gives 300. The check for over 30 comes before the check for over 22, so the larger
        // factor wins.
        double avg = RenderStats.avgFrameMs();
        long base = FastRenderConfig.CHUNK_REBUILD_INTERVAL_MS;
        if (avg < 6.0)  return Math.max(10, base / 5);
        if (avg < 10.0) return base / 2;
        if (avg > 30.0) return base * 6;
        if (avg > 22.0) return base * 3;
        return base;
    }

    @Inject(method = "method_3269", at = @At("HEAD"), cancellable = true)
    private void evmetix$throttleChunkRebuilds(class_4184 camera, CallbackInfo ci) {
        if (!FastRenderConfig.ENABLED || !FastRenderConfig.THROTTLE_CHUNK_REBUILDS) return;
        FastRenderHooks.applied(FastRenderHooks.CHUNK_REBUILD_THROTTLE);
        long now = System.nanoTime();
        // Converts milliseconds to nanoseconds for comparison with nanoTime.
        long interval = evmetix$computeRebuildIntervalMs() * 1_000_000L;
        // The timestamp moves only when a call is allowed, so the interval is measured from the
        // last call that actually ran.
        if (now - evmetix$lastChunkCompileNanos < interval) {
            ci.cancel();
        } else {
            evmetix$lastChunkCompileNanos = now;
        }
    }

    // ── Terrain draw-list cache ──────────────────────────────────────────────

    @Unique private static long evmetix$quantize(double v) {
        // Rounds to the nearest 1/1024; for example 0.5 becomes 512, so differences smaller than
        // about 0.0005 usually leave the key unchanged.
        return Math.round(v * 1024.0);
    }

    /**
     * Key is invalidated by: renderer reload, any section upload (via
     * RenderStats epoch), matrix / camera position / section-identity change.
     */
    @Unique private long evmetix$computeTerrainKey(Matrix4fc m,
                                                    double camX, double camY, double camZ) {
        long h = RenderStats.terrainEpoch();
        // Only these six matrix entries, the x, y and z rows of the first two columns, enter the
        // key; changes to the other entries do not alter it.
        h = h * 31L + evmetix$quantize(m.m00());
        h = h * 31L + evmetix$quantize(m.m10());
        h = h * 31L + evmetix$quantize(m.m20());
        h = h * 31L + evmetix$quantize(m.m01());
        h = h * 31L + evmetix$quantize(m.m11());
        h = h * 31L + evmetix$quantize(m.m21());
        // The exact camera position, since the list is built for it: any movement changes the key.
        h = h * 31L + Double.doubleToLongBits(camX);
        h = h * 31L + Double.doubleToLongBits(camY);
        h = h * 31L + Double.doubleToLongBits(camZ);
        // Mix visible section node identities + count into a single salted hash.
        long mix = 0x9E3779B97F4A7C15L;
        // A null list is treated as having no nodes.
        int n = field_45616 == null ? 0 : field_45616.size();
        for (int i = 0; i < n; i++) {
            long k = field_45616.get(i).method_62975();
            mix = Long.rotateLeft(mix, 13) ^ (k * 0x9E3779B97F4A7C15L);
        }
        h = h * 31L + mix;
        h = h * 31L + n;
        return h;
    }

    @Inject(method = "method_72157", at = @At("HEAD"), cancellable = true, require = 1)
    private void evmetix$reuseTerrainList(Matrix4fc modelView, double camX, double camY, double camZ,
                                            CallbackInfoReturnable<class_11532> cir) {
        if (!FastRenderConfig.ENABLED || !FastRenderConfig.TERRAIN_CACHE) return;
        // With an external renderer present, leave terrain iteration to it.
        if (FastTerrainPipelines.externalRendererPresent()) return;
        FastRenderHooks.applied(FastRenderHooks.TERRAIN_DRAW_CACHE);
        long key = evmetix$computeTerrainKey(modelView, camX, camY, camZ);
        // A hit cancels method_72157 and returns the stored object itself.
        if (evmetix$cacheValid && evmetix$cachedSections != null && key == evmetix$cacheKey) {
            cir.setReturnValue(evmetix$cachedSections);
            return;
        }
        // On a miss, the original method runs and the RETURN hook stores its result under this
        // key.
        evmetix$pendingKey = key;
        evmetix$shouldCapture = true;
    }

    @Inject(method = "method_72157", at = @At("RETURN"), require = 1)
    private void evmetix$storeTerrainList(CallbackInfoReturnable<class_11532> cir) {
        // The flag is set only on a miss, so calls that hit, or that returned early at HEAD, store
        // nothing.
        if (!evmetix$shouldCapture) return;
        evmetix$shouldCapture = false;
        class_11532 result = cir.getReturnValue();
        // A null result leaves the previous entry and its key in place.
        if (result != null) {
            evmetix$cachedSections = result;
            evmetix$cacheKey = evmetix$pendingKey;
            evmetix$cacheValid = true;
        }
    }

    @Inject(method = "method_3279", at = @At("HEAD"), require = 1)
    private void evmetix$onRendererReload(CallbackInfo ci) {
        // Clears the cache on every reload, even when the feature is disabled.
        evmetix$cacheValid = false;
        evmetix$cachedSections = null;
        if (FastRenderConfig.ENABLED && FastRenderConfig.TERRAIN_CACHE) {
            RenderStats.bumpTerrainEpoch();
        }
    }
}
