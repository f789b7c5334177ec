/*
 * Drives the real entry point twice: first with no settings file, to check the defaults, then with
 * a file whose lines each test one parsing rule. It also shows that a missing key keeps its
 * default.
 */
package com.evmetix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmetix.FastRenderMod;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** The settings file, read when the game starts the mod. */
class FastRenderConfigTest {

    @Test
    void startupReadsTheSettingsFileAndKeepsDefaultsForMissingOrBadValues() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("evmetix.properties");
        // Without the file, load returns early and every field keeps its initializer.
        Files.deleteIfExists(file);
        new FastRenderMod().onInitializeClient();
        assertFalse(FastRenderConfig.HAS_FILE);
        assertEquals(64.0, FastRenderConfig.MAX_ENTITY_DISTANCE);
        assertFalse(FastRenderConfig.TERRAIN_CACHE);

        Files.createDirectories(file.getParent());
        // "MAX_ENTITY_DISTANCE = 80" checks that spaces around the separator are ignored. "many"
        // fails Integer.parseInt and "yes" is neither true nor false, so both keep their defaults.
        // HAS_FILE is skipped as a key, and MESH_BUDGET_MS is absent and stays 2.0.
        Files.writeString(file, "TERRAIN_CACHE=true\nMAX_ENTITY_DISTANCE = 80\nCHUNK_REBUILD_INTERVAL_MS=30\n"
                + "PARTICLE_BUDGET=many\nENABLED=yes\nHAS_FILE=false\n");
        try {
            new FastRenderMod().onInitializeClient();
        } finally {
            // Deleted in finally so a failed load cannot leave a file that changes later runs.
            Files.delete(file);
        }
        assertTrue(FastRenderConfig.HAS_FILE);
        assertTrue(FastRenderConfig.TERRAIN_CACHE);
        assertEquals(80.0, FastRenderConfig.MAX_ENTITY_DISTANCE);
        assertEquals(30L, FastRenderConfig.CHUNK_REBUILD_INTERVAL_MS);
        assertEquals(2048, FastRenderConfig.PARTICLE_BUDGET);
        assertTrue(FastRenderConfig.ENABLED);
        assertEquals(2.0, FastRenderConfig.MESH_BUDGET_MS);
    }
}
