package com.evmetix.mixin;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.FastCuller;
import com.evmetix.render.FastRenderHooks;
import com.evmetix.render.RenderStats;

import net.minecraft.class_11943;
import net.minecraft.class_2394;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reduce particle work when frames are slow.
 *
 * 1) Block new particles when frame time is already bad.
 * 2) Skip render extraction for particles when lagging.
 * 3) Skip about half of the particle ticks when frame time is very high.
 * 4) Spawn no particle past MAX_PARTICLE_DISTANCE from the camera.
 */
@Mixin(class_702.class)
public abstract class ParticleEngineMixin {

    /** Flips on each particle tick while lagging, so every other one is skipped. */
    @Unique private boolean evmetix$skipTick;

    @Inject(method = "method_3056", at = @At("HEAD"), cancellable = true)
    private void evmetix$budgetNewParticle(class_2394 options,
                                             double x, double y, double z,
                                             double vx, double vy, double vz,
                                             CallbackInfoReturnable<class_703> cir) {
        if (!FastRenderConfig.ENABLED) return;
        FastRenderHooks.applied(FastRenderHooks.PARTICLE_BUDGET);
        // Spawning uses the threshold plus 8 ms, a stricter bar than extraction. With a threshold
        // of 16, new particles are blocked above 24. Callers receive null in place of a particle.
        if (RenderStats.isLagging(FastRenderConfig.LAG_THRESHOLD_MS + 8.0)) {
            RenderStats.DROPPED_PARTICLES.increment();
            cir.setReturnValue(null);
        }
        // A spawn past MAX_PARTICLE_DISTANCE from the camera gives no particle either.
        if (FastCuller.shouldCullParticle(x, y, z, class_310.method_1551().field_1773.method_19418())) {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "method_74283", at = @At("HEAD"), cancellable = true)
    private void evmetix$skipParticleExtract(class_11943 particlesRenderState,
                                               class_4604 frustum,
                                               class_4184 camera,
                                               float partialTick,
                                               CallbackInfo ci) {
        if (!FastRenderConfig.ENABLED) return;
        // Extraction uses the bare threshold, so rendering is skipped before spawning is blocked.
        if (RenderStats.isLagging(FastRenderConfig.LAG_THRESHOLD_MS)) {
            // Counted with weather skips in the same SKIPPED_PASSES counter. No applied() hook is
            // recorded here.
            RenderStats.SKIPPED_PASSES.increment();
            ci.cancel();
        }
    }

    /**
     * Tick path: when the average frame time is above 40ms, skip every other
     * particle tick.
     */
    @Inject(method = "method_3057", at = @At("HEAD"), cancellable = true, require = 1)
    private void evmetix$halfRateTickWhenLagging(CallbackInfo ci) {
        if (!FastRenderConfig.ENABLED) return;
        FastRenderHooks.applied(FastRenderHooks.PARTICLE_HALF_TICK);
        if (RenderStats.avgFrameMs() > 40.0 && (evmetix$skipTick = !evmetix$skipTick)) {
            ci.cancel();
        }
    }
}
