package com.evmetix.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * The registry of Evmetix's render-pipeline hooks.
 *
 * <p>Each optimization is declared as a named hook. A hook marks itself
 * applied via {@link #applied(Hook)}, so the full status matrix is queryable
 * at runtime.
 */
public final class FastRenderHooks {
    private FastRenderHooks() {
    }

    /** A declared hook: identity + human-readable description. */
    public record Hook(String id, String description) {
    }

    /**
     * Insertion order is the slot order: indexOf maps a hook to its position here, and that
     * position indexes applied. REGISTRY and applied must stay declared above the hook constants,
     * whose static initializers call register.
     */
    private static final Map<String, Hook> REGISTRY = new LinkedHashMap<>();
    /**
     * Fixed capacity of 64 slots. A hook at position 64 or later would index outside the array.
     * The slots are atomic, so hooks may mark themselves from any thread.
     */
    private static final AtomicIntegerArray applied =
            new AtomicIntegerArray(64);

    private static Hook register(String id, String description) {
        Hook hook = new Hook(id, description);
        // A duplicate id replaces the value but keeps its first position, so the slot and count
        // stay unchanged.
        REGISTRY.put(id, hook);
        return hook;
    }

    // --- Declared hooks (one per injected optimization) ------------------

    /** Per-frame chunk mesh time budget. */
    public static final Hook CHUNK_MESH_BUDGET = register("chunkMeshBudget",
            "per-frame mesh time budget (SectionRenderDispatcher)");
    /** Adaptive chunk-rebuild interval. */
    public static final Hook CHUNK_REBUILD_THROTTLE = register("chunkRebuildThrottle",
            "adaptive chunk-rebuild interval (LevelRenderer.compileSections)");
    /** Terrain draw-list reuse. */
    public static final Hook TERRAIN_DRAW_CACHE = register("terrainDrawCache",
            "terrain draw-list reuse (LevelRenderer.prepareChunkRenders)");
    /** Render-section buffer-epoch invalidation. */
    public static final Hook RENDER_SECTION_EPOCH = register("renderSectionEpoch",
            "buffer-epoch invalidation (RenderSection.upload)");
    /** Distance pre-cull for entities. */
    public static final Hook ENTITY_CULL = register("entityCull",
            "distance pre-cull for entities");
    /** Distance pre-cull for block entities. */
    public static final Hook BLOCK_ENTITY_CULL = register("blockEntityCull",
            "distance pre-cull for block entities");
    /** Fast-reject frustum test. */
    public static final Hook FRUSTUM_FAST = register("frustumFast",
            "Frustum.isVisible fast reject");
    /** Particle spawn + extraction budget. */
    public static final Hook PARTICLE_BUDGET = register("particleBudget",
            "particle spawn/extract budget");
    /** Half-rate particle ticking under load. */
    public static final Hook PARTICLE_HALF_TICK = register("particleHalfTick",
            "half-rate particle ticking under load");
    /** Blur post-effect skip. */
    public static final Hook BLUR_SKIP = register("blurSkip",
            "blur post-effect skip");
    /** Weather pass skip. */
    public static final Hook WEATHER_SKIP = register("weatherSkip",
            "weather pass skip");
    /** Cloud pass skip. */
    public static final Hook CLOUDS_SKIP = register("cloudsSkip",
            "cloud pass skip");
    /** Occlusion-graph build deferred under load. */
    public static final Hook OCCLUSION_DEFER = register("occlusionDefer",
            "occlusion-graph defer under load");
    /** Packed 16-byte terrain vertex repack at chunk upload. */
    public static final Hook PACKED_TERRAIN_UPLOAD = register("packedTerrainUpload",
            "16-byte vertex repack at chunk upload");
    /** Packed terrain render-pipeline swap at draw. */
    public static final Hook RENDER_PIPELINE = register("renderPipeline",
            "packed terrain pipeline swap at draw");

    // --- Applied tracking (each injected hook calls these) ---------------

    /** Mark a hook as applied. Idempotent. */
    public static void applied(Hook hook) {
        // Matching is by id, so any Hook with a registered id marks that slot. Unknown ids are
        // ignored.
        int idx = indexOf(hook.id());
        if (idx >= 0) {
            applied.set(idx, 1);
        }
    }

    public static boolean isApplied(Hook hook) {
        int idx = indexOf(hook.id());
        return idx >= 0 && applied.get(idx) == 1;
    }

    /**
     * Linear scan over at most 64 entries on every applied or isApplied call.
     */
    private static int indexOf(String id) {
        int i = 0;
        for (Hook hook : REGISTRY.values()) {
            if (hook.id().equals(id)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    // --- Status queries ---------------------------------------------------

    public static int appliedCount() {
        int n = 0;
        // Only the first REGISTRY.size() slots are counted.
        for (int i = 0; i < REGISTRY.size(); i++) {
            if (applied.get(i) == 1) n++;
        }
        return n;
    }

    /**
     * Returns a fresh map in registration order. Later changes to applied are not reflected in it.
     */
    public static Map<String, Boolean> status() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        int i = 0;
        for (Hook hook : REGISTRY.values()) {
            out.put(hook.id(), applied.get(i) == 1);
            i++;
        }
        return out;
    }

    /** One-line summary of applied hooks. */
    public static String summarize() {
        // For example, "3/15 hooks live" when three of the fifteen declared hooks have marked
        // themselves.
        return appliedCount() + "/" + REGISTRY.size() + " hooks live";
    }
}
