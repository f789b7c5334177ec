package com.evmetix.mixin;

import com.evmetix.render.FastTerrainPipelines;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_11515;
import net.minecraft.class_11532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Draws each chunk layer with its packed terrain pipeline, when the packed path is on
 * (ChunkSectionsToRender.renderGroup).
 */
@Mixin(class_11532.class)
public abstract class ChunkSectionsToRenderMixin {

    @Redirect(method = "method_72170", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_11515;method_72020()Lcom/mojang/blaze3d/pipeline/RenderPipeline;"))
    private RenderPipeline evmetix$packedPipeline(class_11515 layer) {
        return FastTerrainPipelines.replace(layer, layer.method_72020());
    }
}
