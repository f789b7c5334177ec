package com.evmetix.mixin;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.FastRenderHooks;
import com.evmetix.render.FastTerrainPipelines;
import com.evmetix.render.PackedMeshCodec;
import com.evmetix.render.RenderStats;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_11515;
import net.minecraft.class_11516;
import net.minecraft.class_846;
import net.minecraft.class_9801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When a terrain section uploads its mesh, cached draw lists are stale.
 * We invalidate by bumping the global epoch in RenderStats, which makes the
 * next cache-key compare fail.
 */
@Mixin(class_846.class_851.class)
public abstract class RenderSectionMixin {

    /**
     * Runs at HEAD once per uploaded section. Each bump invalidates the whole terrain cache, not
     * just this section's entry.
     */
    @Inject(method = "method_72050", at = @At("HEAD"), require = 1)
    private void evmetix$invalidateOnUpload(Map<?, ?> uploads, class_11516 meshData,
                                              CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        if (!FastRenderConfig.ENABLED || !FastRenderConfig.TERRAIN_CACHE) return;
        FastRenderHooks.applied(FastRenderHooks.RENDER_SECTION_EPOCH);
        // The epoch is read first in the terrain key, so the next compare fails.
        RenderStats.bumpTerrainEpoch();
    }

    /**
     * Repacks each mesh into the packed 16-byte vertex format over the start of its own vertex
     * memory, which the game uploads after this HEAD, so the packed pipelines read packed vertices.
     */
    @Inject(method = "method_72050", at = @At("HEAD"))
    private void evmetix$packOnUpload(Map<class_11515, class_9801> uploads, class_11516 meshData,
                                       CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        if (!FastRenderConfig.ENABLED || !FastTerrainPipelines.packedActive()) return;
        FastRenderHooks.applied(FastRenderHooks.PACKED_TERRAIN_UPLOAD);
        for (class_9801 mesh : uploads.values()) {
            ByteBuffer vertices = mesh.method_60818();
            ByteBuffer packed = PackedMeshCodec.pack(vertices);
            vertices.position(0);
            vertices.put(packed);
        }
    }
}
