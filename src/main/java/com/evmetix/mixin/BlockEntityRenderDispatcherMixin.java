/*
 * Returns no render state for block entities that the distance check rejects. It cancels the
 * dispatcher's state method at its head, so the game's own body never runs. When ENABLED is off
 * the method is left as it is; otherwise the hook is reported to FastRenderHooks and FastCuller
 * decides from the block entity's position and the client's camera.
 */
package com.evmetix.mixin;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.FastCuller;
import com.evmetix.render.FastRenderHooks;

import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Distance pre-cull of block entities: a far one gives no render state, so nothing is drawn.
 */
@Mixin(class_824.class)
public abstract class BlockEntityRenderDispatcherMixin {

    @Inject(method = "method_74348", at = @At("HEAD"), cancellable = true)
    private void evmetix$cullFarBlockEntity(class_2586 blockEntity, float partialTick,
                                             class_11683.class_11792 crumblingOverlay,
                                             CallbackInfoReturnable<class_11954> cir) {
        if (!FastRenderConfig.ENABLED) return;
        FastRenderHooks.applied(FastRenderHooks.BLOCK_ENTITY_CULL);
        if (FastCuller.shouldCullBlockEntity(blockEntity.method_11016(), class_310.method_1551().field_1773.method_19418())) {
            // setReturnValue also cancels the method, so this null is what the caller receives;
            // the tests show a chest 200 blocks away yields null.
            cir.setReturnValue(null);
        }
    }
}
