/*
 * When enabled with SKIP_WEATHER set, cancels every method_62320 call at its head so none of its
 * body runs, and counts each one in SKIPPED_PASSES.
 */
package com.evmetix.mixin;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.FastRenderHooks;
import com.evmetix.render.RenderStats;

import net.minecraft.class_12077;
import net.minecraft.class_243;
import net.minecraft.class_4597;
import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Optional weather submit skip.
 */
@Mixin(class_9976.class)
public abstract class WeatherEffectRendererMixin {

    @Inject(method = "method_62320", at = @At("HEAD"), cancellable = true, require = 1)
    private void evmetix$skipWeather(class_4597 bufferSource, class_243 camPos, class_12077 weather, CallbackInfo ci) {
        if (!FastRenderConfig.ENABLED || !FastRenderConfig.SKIP_WEATHER) return;
        // Records that the hook is active before cancelling, whatever the current frame time.
        FastRenderHooks.applied(FastRenderHooks.WEATHER_SKIP);
        RenderStats.SKIPPED_PASSES.increment();
        ci.cancel();
    }
}
