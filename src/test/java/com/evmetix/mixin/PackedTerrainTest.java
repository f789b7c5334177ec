/*
 * Covers the packed terrain path. At draw time, the ChunkSectionsToRenderMixin redirect picks a
 * layer's pipeline. When the device rejects a packed pipeline, each layer falls back to its own.
 * At upload, the RenderSectionMixin handler repacks a section's mesh buffer.
 * RenderSystem.initRenderer installs the device each test relies on; after swapping devices, a
 * test calls invalidate or ensure before it checks the mode.
 */
package com.evmetix.mixin;

import static com.evmetix.MixinHarness.make;
import static com.evmetix.MixinHarness.redirect;
import static com.evmetix.MixinHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.FastTerrainPipelines;
import com.evmetix.render.FastVertexFormat;
import com.evmetix.render.PackedMeshCodec;
import com.evmetix.render.RenderStats;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_11515;
import net.minecraft.class_11516;
import net.minecraft.class_11532;
import net.minecraft.class_310;
import net.minecraft.class_761;
import net.minecraft.class_846;
import net.minecraft.class_9801;

import org.junit.jupiter.api.Test;

/** The packed terrain path: pipelines at draw, the fallback, packing at upload. */
class PackedTerrainTest {
    private final GpuDevice device = new GpuDevice("NVIDIA Corporation", "NVIDIA GeForce RTX 3070", "4.6", "OpenGL");
    private final ChunkSectionsToRenderMixin draw = make(ChunkSectionsToRenderMixin.class, new class_11532());

    private RenderPipeline drawnWith(class_11515 layer) {
        // Runs the redirect handler with the layer as the call's receiver and returns the pipeline
        // the draw would use.
        return (RenderPipeline) redirect(draw, "method_72170", layer);
    }

    @Test
    void eachLayerDrawsWithItsPackedPipeline() {
        RenderSystem.initRenderer(device);
        // The expected ALPHA_CUTOUT define for each layer, in the order of the layers below; only
        // indices 2 and 3 should blend translucently.
        Float[] cutouts = {null, 0.5f, 0.01f, 0.1f};
        class_11515[] layers = {class_11515.field_60923, class_11515.field_60925, class_11515.field_60926, class_11515.field_60927};
        for (int i = 0; i < layers.length; i++) {
            RenderPipeline packed = drawnWith(layers[i]);
            // Each packed pipeline's vertex is FastVertexFormat.BYTES long, and its vertex and
            // fragment shaders are both the mod's fr_terrain.
            assertEquals(FastVertexFormat.BYTES, packed.getVertexFormat().getVertexSize());
            assertEquals("evmetix:core/fr_terrain", packed.getVertexShader().toString());
            assertEquals("evmetix:core/fr_terrain", packed.getFragmentShader().toString());
            assertEquals(cutouts[i], packed.getShaderDefines().get("ALPHA_CUTOUT"));
            assertEquals(i >= 2 ? Optional.of(BlendFunction.TRANSLUCENT) : Optional.empty(), packed.getBlendFunction());
        }
        assertEquals("packed", FastTerrainPipelines.mode());
        // field_60924 gets no packed form and keeps its own pipeline. With CUSTOM_TERRAIN off,
        // field_60923 keeps its own too, and the flag is put back for later tests.
        assertSame(class_11515.field_60924.method_72020(), drawnWith(class_11515.field_60924));
        FastRenderConfig.CUSTOM_TERRAIN = false;
        assertSame(class_11515.field_60923.method_72020(), drawnWith(class_11515.field_60923));
        FastRenderConfig.CUSTOM_TERRAIN = true;
    }

    @Test
    void aRejectedPipelineFallsBackToVanillaAndQueuesOneTerrainReload() {
        FastRenderConfig.TERRAIN_CACHE = true;
        LevelRendererMixin levelMixin = make(LevelRendererMixin.class, new class_761());
        // The client's level renderer is replaced by one whose reload runs through
        // LevelRendererMixin's handler. A reload queued by the fallback then reaches the mixin and
        // advances the terrain epoch.
        class_310.method_1551().field_1769 = new class_761() {
            @Override
            public void method_3279() {
                run(levelMixin, "method_3279", super::method_3279);
            }
        };
        // This device throws on every precompile, so no packed pipeline can be built.
        RenderSystem.initRenderer(new GpuDevice("Intel", "Intel(R) UHD Graphics", "4.6", "OpenGL") {
            @Override
            public void precompilePipeline(RenderPipeline pipeline) {
                throw new IllegalStateException("shader does not compile");
            }
        });
        assertSame(class_11515.field_60923.method_72020(), drawnWith(class_11515.field_60923));
        assertSame(class_11515.field_60926.method_72020(), drawnWith(class_11515.field_60926));
        assertEquals("vanilla(fallback)", FastTerrainPipelines.mode());
        // runTasks runs the queued work. The epoch rising by exactly one shows that two rejected
        // layers queued a single reload.
        long epoch = RenderStats.terrainEpoch();
        class_310.method_1551().runTasks();
        assertEquals(epoch + 1, RenderStats.terrainEpoch());

        RenderSystem.initRenderer(device);
        // With the working device back, invalidate lets the next check build packed pipelines
        // again.
        FastTerrainPipelines.invalidate();
        assertEquals("packed", FastTerrainPipelines.mode());
    }

    @Test
    void uploadsArePackedInPlaceWhileThePackedPathIsActive() {
        ByteBuffer block = ByteBuffer.allocateDirect(64).order(ByteOrder.LITTLE_ENDIAN);
        // Sixteen floats, 0, 0.25 … 3.75, fill 64 bytes, which is two 32-byte BLOCK vertices.
        for (int i = 0; i < 16; i++) {
            block.putFloat(i * 0.25f);
        }
        // A heap copy keeps the unpacked bytes. Copying moves block's position to its end, so
        // clear rewinds it to 0 with limit 64 before it becomes the mesh.
        ByteBuffer original = ByteBuffer.allocate(64).put(block.flip()).flip();
        class_9801 mesh = new class_9801(block.clear());
        class_846.class_851 section = new class_846.class_851(7L);
        RenderSectionMixin mixin = make(RenderSectionMixin.class, section);
        Map<class_11515, class_9801> uploads = Map.of(class_11515.field_60923, mesh);

        FastRenderConfig.CUSTOM_TERRAIN = false;
        run(mixin, "method_72050", () -> section.method_72050(uploads, new class_11516()), uploads, new class_11516());
        // With the packed path off, the upload leaves the mesh bytes as they were.
        assertEquals(original, mesh.method_60818());

        FastRenderConfig.CUSTOM_TERRAIN = true;
        FastTerrainPipelines.ensure();
        assertTrue(FastTerrainPipelines.packedActive());
        run(mixin, "method_72050", () -> section.method_72050(uploads, new class_11516()), uploads, new class_11516());
        // duplicate packs from a view with its own position, so original stays whole for the last
        // assertion. Packing two vertices gives 2 * FastVertexFormat.BYTES bytes, so only that
        // prefix of the mesh buffer is compared.
        ByteBuffer packed = PackedMeshCodec.pack(original.duplicate());
        assertEquals(packed, mesh.method_60818().limit(packed.remaining()));
        assertFalse(original.equals(mesh.method_60818()));
    }
}
