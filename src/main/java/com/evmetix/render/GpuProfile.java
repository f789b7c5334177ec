package com.evmetix.render;

import com.evmetix.FastRenderMod;
import com.evmetix.config.FastRenderConfig;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

/**
 * Detects the graphics adapter once and classifies it into a tier. When
 * auto-tune is enabled and no config file exists, the runtime budgets are
 * tuned for that tier (an explicit config always wins).
 */
public final class GpuProfile {
    private GpuProfile() {
    }

    public enum Tier {
        INTEGRATED,
        DISCRETE_LOW,
        DISCRETE_HIGH,
        UNKNOWN
    }

    /**
     * Stays UNKNOWN if the device is null or detection throws.
     */
    private static Tier tier = Tier.UNKNOWN;
    private static boolean detected = false;
    private static boolean tuned = false;

    public static Tier tier() {
        return tier;
    }

    /**
     * Inspect the GPU device and apply tuned defaults once. Safe to call more
     * than once.
     */
    public static synchronized void detect() {
        if (detected) {
            return;
        }
        // Set before the try, so a null device or a thrown exception also ends detection for the
        // session.
        detected = true;
        try {
            GpuDevice device = RenderSystem.getDevice();
            if (device == null) {
                return; // device not up yet; detection is not retried
            }
            // safe turns nulls into empty strings, so classify never sees null.
            String vendor = safe(device.getVendor());
            String renderer = safe(device.getRenderer());
            String impl = safe(device.getImplementationInformation());
            tier = classify(vendor, renderer, impl);
            FastRenderMod.LOGGER.info("[Evmetix] GPU detected: vendor=\"{}\" renderer=\"{}\" backend=\"{}\" → tier={}",
                    vendor, renderer, safe(device.getBackendName()), tier);

            // Tune only when auto-tune is on and nothing was configured on disk.
            if (FastRenderConfig.ENABLED
                    && FastRenderConfig.AUTO_TUNE
                    && !FastRenderConfig.HAS_FILE) {
                // tuned is set even for UNKNOWN, where applyTier changes nothing.
                tuned = true;
                applyTier(tier);
                FastRenderMod.LOGGER.info("[Evmetix] Auto-tuned budgets for {}: meshBudget={}ms rebuildInterval={}ms entities={}m particles={}m budget={}",
                        tier, FastRenderConfig.MESH_BUDGET_MS, FastRenderConfig.CHUNK_REBUILD_INTERVAL_MS,
                        FastRenderConfig.MAX_ENTITY_DISTANCE, FastRenderConfig.MAX_PARTICLE_DISTANCE,
                        FastRenderConfig.PARTICLE_BUDGET);
            }
        } catch (Throwable t) {
            FastRenderMod.LOGGER.warn("[Evmetix] GPU detection failed, using defaults", t);
        }
    }

    public static boolean wasAutoTuned() {
        return tuned;
    }

    private static Tier classify(String vendor, String renderer, String impl) {
        // Matching uses substrings of the combined lower-cased text. Most AMD integrated cues come
        // only from the renderer string r.
        String lower = (vendor + " " + renderer + " " + impl).toLowerCase(Locale.ROOT);
        String r = renderer.toLowerCase(Locale.ROOT);
        boolean apple = lower.contains("apple") || lower.contains("all-in-one");
        boolean amdVendor = lower.contains("amd") || lower.contains("ati") || lower.contains("advanced micro");
        boolean intel = lower.contains("intel");
        boolean nvidia = lower.contains("nvidia") || lower.contains("geforce");

        // AMD renderer names decide between integrated and discrete parts.
        if (amdVendor && (r.contains("graphics") || r.contains("vega") || r.contains("raden mobile") || lower.contains("igpu"))) {
            return Tier.INTEGRATED; // AMD integrated (Vega) iGPU
        }

        // Intel alongside an NVIDIA or AMD adapter resolves to the discrete
        // tier; Intel alone stays INTEGRATED.
        if (intel) {
            return nvidia ? Tier.DISCRETE_HIGH
                : (amdVendor ? Tier.DISCRETE_LOW : Tier.INTEGRATED);
        }
        // After the Intel branch, so text naming both Intel and Apple is classified as Intel.
        if (apple) {
            return Tier.INTEGRATED; // Apple GPUs
        }
        if (nvidia) {
            return Tier.DISCRETE_HIGH;
        }
        if (amdVendor) {
            return Tier.DISCRETE_LOW; // discrete AMD
        }
        return Tier.UNKNOWN;
    }

    private static void applyTier(Tier t) {
        switch (t) {
            // Only this tier also forces SMART_FRUSTUM and TERRAIN_CACHE on. The other tiers leave
            // them as configured.
            case INTEGRATED:
                FastRenderConfig.MESH_BUDGET_MS = 3.5;
                FastRenderConfig.CHUNK_REBUILD_INTERVAL_MS = 35L;
                FastRenderConfig.MAX_ENTITY_DISTANCE = 64.0;
                FastRenderConfig.MAX_BLOCK_ENTITY_DISTANCE = 48.0;
                FastRenderConfig.MAX_PARTICLE_DISTANCE = 32.0;
                FastRenderConfig.PARTICLE_BUDGET = 1200;
                FastRenderConfig.SMART_FRUSTUM = true;
                FastRenderConfig.TERRAIN_CACHE = true;
                break;
            case DISCRETE_LOW:
                FastRenderConfig.MESH_BUDGET_MS = 6.0;
                FastRenderConfig.CHUNK_REBUILD_INTERVAL_MS = 40L;
                FastRenderConfig.MAX_ENTITY_DISTANCE = 96.0;
                FastRenderConfig.MAX_BLOCK_ENTITY_DISTANCE = 64.0;
                FastRenderConfig.MAX_PARTICLE_DISTANCE = 48.0;
                FastRenderConfig.PARTICLE_BUDGET = 2048;
                break;
            case DISCRETE_HIGH:
                FastRenderConfig.MESH_BUDGET_MS = 8.0;
                FastRenderConfig.CHUNK_REBUILD_INTERVAL_MS = 50L;
                FastRenderConfig.MAX_ENTITY_DISTANCE = 128.0;
                FastRenderConfig.MAX_BLOCK_ENTITY_DISTANCE = 96.0;
                FastRenderConfig.MAX_PARTICLE_DISTANCE = 64.0;
                FastRenderConfig.PARTICLE_BUDGET = 4096;
                break;
            default:
                break;
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
