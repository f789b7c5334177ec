/*
 * Tests the FastRenderHooks registry. Applying a hook twice, or applying a new Hook with an
 * existing id, marks that id live once. An undeclared id adds nothing, so the live count goes from
 * 0 to 2 of 15. status keeps chunkMeshBudget and chunkRebuildThrottle as its first two ids, true
 * when applied and false otherwise.
 */
package com.evmetix.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The hook registry. */
class FastRenderHooksTest {

    @Test
    void appliedHooksShowInStatusAndSummary() {
        assertEquals("0/15 hooks live", FastRenderHooks.summarize());
        FastRenderHooks.applied(FastRenderHooks.WEATHER_SKIP);
        FastRenderHooks.applied(FastRenderHooks.WEATHER_SKIP);
        FastRenderHooks.applied(new FastRenderHooks.Hook("chunkMeshBudget", "same id"));
        FastRenderHooks.applied(new FastRenderHooks.Hook("unknown", "not declared"));

        Map<String, Boolean> status = FastRenderHooks.status();
        assertEquals("2/15 hooks live", FastRenderHooks.summarize());
        assertEquals(List.of("chunkMeshBudget", "chunkRebuildThrottle"), List.copyOf(status.keySet()).subList(0, 2));
        assertTrue(status.get("weatherSkip"));
        assertTrue(FastRenderHooks.isApplied(FastRenderHooks.CHUNK_MESH_BUDGET));
        assertFalse(status.get("entityCull"));
    }
}
