/*
 * When the average frame time exceeds LAG_THRESHOLD_MS + 5, method_52836 runs at most once per 100
 * ms, and calls inside that window return false without running its body. The chunk-rebuild
 * throttle setting also gates this.
 */
package com.evmetix.mixin;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.FastRenderHooks;
import com.evmetix.render.RenderStats;

import net.minecraft.class_8679;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Defer occlusion recompute (at most once per 100ms) when frame time is
 * already over target.
 */
@Mixin(class_8679.class)
public abstract class SectionOcclusionGraphMixin {

    @Unique private long evmetix$lastDeferNanos;

    @Inject(method = "method_52836", at = @At("HEAD"), cancellable = true, require = 1)
    private void evmetix$deferOcclusionWhenLagging(CallbackInfoReturnable<Boolean> cir) {
        if (!FastRenderConfig.ENABLED || !FastRenderConfig.THROTTLE_CHUNK_REBUILDS) return;
        // Written as a negated greater-than, so a NaN average also returns here.
        if (!(RenderStats.avgFrameMs() > FastRenderConfig.LAG_THRESHOLD_MS + 5.0)) return;
        FastRenderHooks.applied(FastRenderHooks.OCCLUSION_DEFER);
        long now = System.nanoTime();
        // 100_000_000 ns is 100 ms. A call 40 ms after the last allowed one returns false, while
        // one 120 ms after runs and restarts the window.
        if (now - evmetix$lastDeferNanos < 100_000_000L) {
            cir.setReturnValue(false);
        } else {
            evmetix$lastDeferNanos = now;
        }
    }
}
