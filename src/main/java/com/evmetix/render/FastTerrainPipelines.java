package com.evmetix.render;

import com.evmetix.FastRenderMod;
import com.evmetix.config.FastRenderConfig;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10799;
import net.minecraft.class_11515;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The packed-terrain render pipelines.
 *
 * <p>Each supported chunk layer gets a pipeline that takes the uniforms and
 * samplers of a vanilla terrain pipeline, uses Evmetix's
 * {@code evmetix:core/fr_terrain} shader pair, and uses
 * {@link FastVertexFormat#vertexFormat()} (16 bytes/vertex). Cutout layers get
 * an {@code ALPHA_CUTOUT} shader define, translucent layers translucent blending.
 *
 * <p>Falls back to the vanilla pipeline when the feature is disabled, when an
 * external chunk renderer is loaded, or when the packed pipeline is rejected;
 * a draw-time rejection also queues a full terrain reload.
 */
public final class FastTerrainPipelines {
    private FastTerrainPipelines() {
    }

    private static final class_2960 FR_TERRAIN = class_2960.method_60655("evmetix", "core/fr_terrain");

    private static final class_2960 FR_SOLID_LOC =
            class_2960.method_60655("evmetix", "pipeline/fr_solid_terrain");
    private static final class_2960 FR_CUTOUT_LOC =
            class_2960.method_60655("evmetix", "pipeline/fr_cutout_terrain");
    private static final class_2960 FR_TRANSLUCENT_LOC =
            class_2960.method_60655("evmetix", "pipeline/fr_translucent_terrain");
    private static final class_2960 FR_TRIPWIRE_LOC =
            class_2960.method_60655("evmetix", "pipeline/fr_tripwire_terrain");

    /**
     * Both are volatile so ensure and packedActive can read them without the lock.
     */
    private static volatile boolean built = false;
    private static volatile boolean rejected = false;

    /**
     * Null means not yet checked. compatRenderer is written before compatChecked, so a reader that
     * sees non-null also sees the result.
     */
    private static volatile Boolean compatChecked = null;
    private static volatile boolean compatRenderer = false;

    /**
     * Whether a known external chunk renderer mod is loaded. Checked once and
     * cached for the session.
     */
    public static boolean externalRendererPresent() {
        if (compatChecked != null) return compatRenderer;
        synchronized (FastTerrainPipelines.class) {
            if (compatChecked != null) return compatRenderer;
            boolean found = false;
            // Any one loaded id is enough. The result is never re-evaluated, and invalidate does
            // not reset it.
            for (String mod : new String[]{"sodium", "rubidium", "embeddium", "nvidium", "iris", "halium"}) {
                if (FabricLoader.getInstance().isModLoaded(mod)) {
                    found = true;
                    break;
                }
            }
            compatRenderer = found;
            compatChecked = Boolean.TRUE;
            if (found) {
                FastRenderMod.LOGGER.info("[Evmetix] external chunk renderer detected — packed terrain engine stood down, safe optimizations remain active.");
            }
            return compatRenderer;
        }
    }

    /**
     * Returns the packed pipeline for a chunk layer when the terrain engine is
     * engaged, otherwise the vanilla pipeline untouched.
     *
     * <p>The packed pipeline is precompiled before it is returned; if that
     * fails, the vanilla pipeline is returned and, the first time, the engine
     * is marked rejected and a full terrain reload is queued.
     */
    public static RenderPipeline replace(class_11515 layer, RenderPipeline vanilla) {
        if (!FastRenderConfig.ENABLED || !FastRenderConfig.CUSTOM_TERRAIN || externalRendererPresent()) {
            return vanilla;
        }
        RenderPipeline custom = pick(layer);
        if (custom == null) {
            return vanilla; // layer without a packed pipeline
        }
        // Marked as applied before precompiling, so the hook reports applied even when
        // precompilation then fails.
        FastRenderHooks.applied(FastRenderHooks.RENDER_PIPELINE);
        try {
            // Runs on every replace call, not only the first.
            RenderSystem.getDevice().precompilePipeline(custom);
            return custom;
        } catch (Throwable t) {
            // The latch limits the log and reload to the first failure until invalidate clears it.
            // Later failures just return vanilla.
            if (!rejected) {
                rejected = true;
                FastRenderMod.LOGGER.error("[Evmetix] packed terrain shader rejected at draw, fallback to vanilla + full terrain re-upload: {}", String.valueOf(t));
                // The reload is posted to the client executor, not run inline. field_1769 is
                // rechecked for null when the task runs.
                class_310.method_1551().execute(() -> {
                    if (class_310.method_1551().field_1769 != null) {
                        class_310.method_1551().field_1769.method_3279();
                    }
                });
            }
            return vanilla;
        }
    }

    /**
     * Whether the packed terrain path is currently active.
     */
    public static boolean packedActive() {
        // Requires built and not rejected, because ensure sets built even when the build fails.
        return FastRenderConfig.ENABLED && FastRenderConfig.CUSTOM_TERRAIN
                && !externalRendererPresent() && built && !rejected;
    }

    /**
     * Best-effort precompile of all four packed pipelines. Failures are only
     * logged at debug level.
     */
    public static void prewarmAll() {
        // All four share one try, so the first failure skips the remaining precompiles.
        ensure();
        try {
            RenderSystem.getDevice().precompilePipeline(solid);
            RenderSystem.getDevice().precompilePipeline(cutout);
            RenderSystem.getDevice().precompilePipeline(translucent);
            RenderSystem.getDevice().precompilePipeline(tripwire);
        } catch (Throwable t) {
            FastRenderMod.LOGGER.debug("[Evmetix] pipeline prewarm skipped: {}", String.valueOf(t));
        }
    }

    private static RenderPipeline pick(class_11515 layer) {
        // The first call builds the pipelines lazily. If the build throws partway, later fields
        // stay null and replace falls back to vanilla.
        ensure();
        return switch (layer) {
            case field_60923 -> solid;
            case field_60925 -> cutout;
            case field_60926 -> translucent;
            case field_60927 -> tripwire;
            default -> null;
        };
    }

    // --- Pipeline construction -------------------------------------------

    private static RenderPipeline solid;
    private static RenderPipeline cutout;
    private static RenderPipeline translucent;
    private static RenderPipeline tripwire;

    /**
     * Build the four packed pipelines once, using a vanilla terrain pipeline
     * as the template for uniforms and samplers.
     */
    public static void ensure() {
        if (built) {
            return;
        }
        synchronized (FastTerrainPipelines.class) {
            if (built) {
                return;
            }
            // One-shot attempt regardless of outcome: a failed pipeline build
            // only degrades to vanilla, so never retry per frame.
            try {
                RenderPipeline model = class_10799.field_64225;
                // A threshold of -1 suppresses the ALPHA_CUTOUT define. The others are 0.5 for
                // cutout, 0.01 for translucent and 0.1 for tripwire.
                solid = clonePipeline(model, FR_SOLID_LOC, false, -1.0f);
                cutout = clonePipeline(model, FR_CUTOUT_LOC, false, 0.5f);
                translucent = clonePipeline(model, FR_TRANSLUCENT_LOC, true, 0.01f);
                tripwire = clonePipeline(model, FR_TRIPWIRE_LOC, true, 0.1f);
                FastRenderMod.LOGGER.info("[Evmetix] packed terrain pipelines ready ({} bytes/vertex vs BLOCK {})",
                    FastVertexFormat.BYTES, model.getVertexFormat().getVertexSize());
            } catch (Throwable t) {
                // A build that fails partway can leave some pipelines set. rejected keeps
                // packedActive false regardless.
                rejected = true; // never re-attempt a failing build
                FastRenderMod.LOGGER.error("[Evmetix] failed to build packed terrain pipelines: {}", String.valueOf(t));
            } finally {
                // In finally so a failed build also counts as built, and ensure never retries
                // until invalidate.
                built = true;
            }
        }
    }

    /**
     * Build a pipeline with {@code model}'s uniforms and samplers, Evmetix's
     * shader pair, the packed vertex format, and an optional alpha-cutout
     * threshold (negative means none).
     */
    private static RenderPipeline clonePipeline(RenderPipeline model, class_2960 location, boolean blend, float alphaCutout) {
        RenderPipeline.Builder b = RenderPipeline.builder().withLocation(location.method_12832());

        for (RenderPipeline.UniformDescription u : model.getUniforms()) {
            // Uniforms without a texture format use the two-argument overload.
            if (u.textureFormat() == null) {
                b.withUniform(u.name(), u.type());
                continue;
            }
            b.withUniform(u.name(), u.type(), u.textureFormat());
        }
        for (String sampler : model.getSamplers()) {
            b.withSampler(sampler);
        }

        b.withVertexFormat(FastVertexFormat.vertexFormat(), VertexFormat.class_5596.field_27382);
        b.withVertexShader(FR_TERRAIN);
        b.withFragmentShader(FR_TERRAIN);

        // 0.0 still adds the define, since only negative values mean no cutout.
        if (alphaCutout >= 0.0f) {
            b.withShaderDefine("ALPHA_CUTOUT", alphaCutout);
        }
        if (blend) {
            b.withBlend(BlendFunction.TRANSLUCENT);
        }
        return b.build();
    }

    /** A short human label of the active terrain pipeline ({@code vanilla...} or {@code packed}). */
    public static String mode() {
        // The external renderer check comes before the fallback check, so it takes precedence in
        // the label.
        if (!FastRenderConfig.ENABLED || !FastRenderConfig.CUSTOM_TERRAIN) return "vanilla";
        if (externalRendererPresent()) return "vanilla(external-renderer)";
        if (rejected || !built) return "vanilla(fallback)";
        return "packed";
    }

    /**
     * Discard the built pipelines, clear the rejected latch, and rebuild.
     */
    public static synchronized void invalidate() {
        // built must be cleared before ensure, otherwise ensure returns early without rebuilding.
        built = false;
        rejected = false;
        solid = cutout = translucent = tripwire = null;
        ensure();
    }
}
