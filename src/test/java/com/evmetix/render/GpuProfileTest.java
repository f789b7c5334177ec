/*
 * Tests how GpuProfile sorts the installed device's vendor and renderer strings into tiers, and
 * when the auto-tune that may follow runs. Tuning is expected only when no settings file was found
 * and AUTO_TUNE is on. Each case installs a fake device through RenderSystem and then checks the
 * tier and the FastRenderConfig fields.
 */
package com.evmetix.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmetix.config.FastRenderConfig;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** GPU detection, its tiers, and when it auto-tunes. */
class GpuProfileTest {

    /** Detection runs once a session; this starts a new one on the given adapter. */
    private static void newSession(String vendor, String renderer) throws Exception {
        // Both private flags are cleared so detect classifies the new device and may tune again.
        for (String name : new String[]{"detected", "tuned"}) {
            Field f = GpuProfile.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        RenderSystem.initRenderer(new GpuDevice(vendor, renderer, "4.6", "OpenGL"));
        GpuProfile.detect();
    }

    @Test
    void anIntegratedGpuWithoutSettingsFileIsAutoTuned() throws Exception {
        FastRenderConfig.HAS_FILE = false;
        FastRenderConfig.AUTO_TUNE = true;
        newSession("Intel", "Mesa Intel(R) UHD Graphics 620 (KBL GT2)");
        assertEquals(GpuProfile.Tier.INTEGRATED, GpuProfile.tier());
        assertTrue(GpuProfile.wasAutoTuned());
        // Tuning raised MESH_BUDGET_MS from its declared 2.0 to 3.5 and lowered
        // MAX_PARTICLE_DISTANCE from 48 to 32. It also turned on SMART_FRUSTUM and TERRAIN_CACHE.
        assertEquals(3.5, FastRenderConfig.MESH_BUDGET_MS);
        assertEquals(32.0, FastRenderConfig.MAX_PARTICLE_DISTANCE);
        assertTrue(FastRenderConfig.SMART_FRUSTUM);
        assertTrue(FastRenderConfig.TERRAIN_CACHE);
    }

    @Test
    void noTuningWithASettingsFileOrAutoTuneOff() throws Exception {
        // Set first so the last assertion can show the budget untouched; the tier is still
        // detected while tuning is skipped.
        FastRenderConfig.MESH_BUDGET_MS = 2.0;
        FastRenderConfig.HAS_FILE = true;
        newSession("NVIDIA Corporation", "NVIDIA GeForce RTX 3070/PCIe/SSE2");
        assertEquals(GpuProfile.Tier.DISCRETE_HIGH, GpuProfile.tier());
        assertFalse(GpuProfile.wasAutoTuned());

        FastRenderConfig.HAS_FILE = false;
        FastRenderConfig.AUTO_TUNE = false;
        newSession("NVIDIA Corporation", "NVIDIA GeForce RTX 3070/PCIe/SSE2");
        assertFalse(GpuProfile.wasAutoTuned());
        assertEquals(2.0, FastRenderConfig.MESH_BUDGET_MS);
    }

    @Test
    void adaptersAreClassifiedIntoTiers() throws Exception {
        // classify is private and static, so it is called reflectively with a null receiver.
        Method classify = GpuProfile.class.getDeclaredMethod("classify", String.class, String.class, String.class);
        classify.setAccessible(true);
        String[][] cases = {
                {"ATI Technologies Inc.", "AMD Radeon(TM) Graphics", "INTEGRATED"},
                {"Apple", "Apple M2", "INTEGRATED"},
                {"Intel", "Intel(R) Iris(R) Xe Graphics", "INTEGRATED"},
                {"Intel", "NVIDIA GeForce RTX 4060 Laptop GPU", "DISCRETE_HIGH"},
                {"ATI Technologies Inc.", "AMD Radeon RX 6600 XT", "DISCRETE_LOW"},
                {"Mesa", "llvmpipe (LLVM 15.0.6, 256 bits)", "UNKNOWN"},
        };
        for (String[] c : cases) {
            // The renderer name is the failure message, so a failing row names its adapter. The
            // row pairing one vendor with another maker's discrete renderer expects DISCRETE_HIGH,
            // and the software renderer expects UNKNOWN.
            assertEquals(GpuProfile.Tier.valueOf(c[2]), classify.invoke(null, c[0], c[1], ""), c[1]);
        }
    }
}
