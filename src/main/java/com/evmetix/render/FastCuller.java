package com.evmetix.render;

import com.evmetix.config.FastRenderConfig;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_4604;

/**
 * Cheap distance-based pre-culling that runs before any expensive frustum or
 * submission work. The camera entity is never culled; missing or removed
 * entities always are. Targets far entities, far block entities, and distant
 * particles.
 */
public final class FastCuller {
    private FastCuller() {}

    /** True if this entity can be skipped from extraction (far background). */
    public static boolean shouldCullEntity(class_1297 entity, class_4184 cam) {
        // The master switch is checked first, so a disabled config never culls, even a null or
        // removed entity.
        if (!FastRenderConfig.ENABLED) {
            return false;
        }
        // Null and removed entities are culled before the camera check and without touching
        // CULLED_ENTITIES.
        if (entity == null || entity.method_31481()) {
            return true;
        }
        // Never cull the camera entity.
        if (cam.method_19331() == entity) {
            return false;
        }
        class_243 c = cam.method_71156();
        double dx = entity.method_23317() - c.field_1352;
        double dy = entity.method_23318() - c.field_1351;
        double dz = entity.method_23321() - c.field_1350;
        double max = FastRenderConfig.MAX_ENTITY_DISTANCE;
        // Squared distances avoid a square root. With max 64 the limit is 4096, so an offset of
        // (40, 0, 40) gives 3200 and is kept. An entity exactly at max is kept because the test is
        // strict.
        if ((dx * dx + dy * dy + dz * dz) > max * max) {
            RenderStats.CULLED_ENTITIES.increment();
            return true;
        }
        return false;
    }

    /** True if this block entity is too far to be worth submitting. */
    public static boolean shouldCullBlockEntity(class_2338 pos, class_4184 cam) {
        if (!FastRenderConfig.ENABLED) {
            return false;
        }
        class_243 c = cam.method_71156();
        // The 0.5 offsets measure from the block centre, so the block at (0,0,0) is treated as
        // being at (0.5,0.5,0.5).
        double dx = pos.method_10263() + 0.5 - c.field_1352;
        double dy = pos.method_10264() + 0.5 - c.field_1351;
        double dz = pos.method_10260() + 0.5 - c.field_1350;
        double max = FastRenderConfig.MAX_BLOCK_ENTITY_DISTANCE;
        if ((dx * dx + dy * dy + dz * dz) > max * max) {
            RenderStats.CULLED_BLOCK_ENTITIES.increment();
            return true;
        }
        return false;
    }

    /** True if this particle is too far to spawn/simulate. */
    public static boolean shouldCullParticle(double x, double y, double z, class_4184 cam) {
        if (!FastRenderConfig.ENABLED) {
            return false;
        }
        class_243 c = cam.method_71156();
        double dx = x - c.field_1352;
        double dy = y - c.field_1351;
        double dz = z - c.field_1350;
        double max = FastRenderConfig.MAX_PARTICLE_DISTANCE;
        // Unlike the entity and block entity checks, a culled particle increments no counter.
        return (dx * dx + dy * dy + dz * dz) > max * max;
    }

    /**
     * Fast frustum reject. Returns false for boxes whose nearest point is
     * farther from the camera than {@code maxChunkDistance}; otherwise the
     * real frustum test decides.
     */
    public static boolean isVisibleFast(class_4604 frustum, class_238 box, class_4184 cam, double maxChunkDistance) {
        if (!FastRenderConfig.ENABLED || !FastRenderConfig.SMART_FRUSTUM) {
            return frustum.method_23093(box);
        }
        class_243 c = cam.method_71156();
        // Distance from camera to nearest point on the box; reject far chunks fast.
        double cx = clamp(c.field_1352, box.field_1323, box.field_1320);
        double cy = clamp(c.field_1351, box.field_1322, box.field_1325);
        double cz = clamp(c.field_1350, box.field_1321, box.field_1324);
        double dx = c.field_1352 - cx, dy = c.field_1351 - cy, dz = c.field_1350 - cz;
        if ((dx * dx + dy * dy + dz * dz) > (maxChunkDistance * maxChunkDistance)) {
            return false;
        }
        return frustum.method_23093(box);
    }

    /**
     * Coordinate-based fast path for callers that only have doubles (avoids
     * allocating a vector per test).
     */
    public static boolean isVisibleFast(class_4604 frustum, class_238 box, double camX, double camY, double camZ) {
        if (!FastRenderConfig.ENABLED || !FastRenderConfig.SMART_FRUSTUM) {
            return frustum.method_23093(box);
        }
        double cx = clamp(camX, box.field_1323, box.field_1320);
        double cy = clamp(camY, box.field_1322, box.field_1325);
        double cz = clamp(camZ, box.field_1321, box.field_1324);
        double dx = camX - cx, dy = camY - cy, dz = camZ - cz;
        // This overload takes no distance argument and always uses the entity cull distance,
        // whatever the box holds.
        double max = FastRenderConfig.MAX_ENTITY_DISTANCE;
        // Beyond the entity cull distance, reject without running the per-plane test.
        if ((dx * dx + dy * dy + dz * dz) > (max * max)) {
            return false;
        }
        return frustum.method_23093(box);
    }

    /**
     * Assumes min <= max. A NaN v fails both comparisons and is returned unchanged, so the
     * distance test is false and the frustum decides.
     */
    private static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }
}
