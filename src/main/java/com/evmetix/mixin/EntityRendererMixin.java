package com.evmetix.mixin;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.FastCuller;
import com.evmetix.render.FastRenderHooks;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_4604;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Distance pre-cull of entities before they are drawn, and the fast frustum reject of their
 * culling boxes (EntityRenderer.shouldRender).
 */
@Mixin(class_897.class)
public abstract class EntityRendererMixin {

    @Inject(method = "method_3933", at = @At("HEAD"), cancellable = true)
    private void evmetix$cullFarEntity(class_1297 entity, class_4604 frustum, double camX, double camY, double camZ,
                                        CallbackInfoReturnable<Boolean> cir) {
        if (!FastRenderConfig.ENABLED) return;
        FastRenderHooks.applied(FastRenderHooks.ENTITY_CULL);
        if (FastCuller.shouldCullEntity(entity, class_310.method_1551().field_1773.method_19418())) {
            // Setting the return value cancels the rest of method_3933, so a culled entity never
            // reaches the frustum test below.
            cir.setReturnValue(false);
        }
    }

    /**
     * Mixin passes the frustum the call was made on, then the box, then the target method's own
     * arguments; only the frustum, the box and the camera position are used.
     */
    @Redirect(method = "method_3933", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_4604;method_23093(Lnet/minecraft/class_238;)Z"))
    private boolean evmetix$fastFrustumReject(class_4604 frustum, class_238 box, class_1297 entity,
                                               class_4604 targetFrustum, double camX, double camY, double camZ) {
        if (FastRenderConfig.ENABLED && FastRenderConfig.SMART_FRUSTUM) {
            FastRenderHooks.applied(FastRenderHooks.FRUSTUM_FAST);
        }
        // SMART_FRUSTUM only gates the hook report here; whether to skip the real frustum test is
        // left to FastCuller, and the tests show the frustum is still asked when the flag is off.
        return FastCuller.isVisibleFast(frustum, box, camX, camY, camZ);
    }
}
