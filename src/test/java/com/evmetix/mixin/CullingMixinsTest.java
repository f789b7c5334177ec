package com.evmetix.mixin;

import static com.evmetix.MixinHarness.call;
import static com.evmetix.MixinHarness.make;
import static com.evmetix.MixinHarness.redirect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.RenderStats;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_702;
import net.minecraft.class_824;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Distance culling of entities, block entities and particles, and the fast frustum reject. */
class CullingMixinsTest {
    /**
     * The camera comes from the client singleton, the same one the mixins read, so moving it here
     * moves what they measure against.
     */
    private final class_4184 camera = class_310.method_1551().field_1773.method_19418();
    private final class_1297 player = new class_1297(0, 64, 0, false);
    /** Looks down -Z from the camera; counts the boxes it is asked about. */
    private final int[] asked = {0};
    private final class_4604 frustum = new class_4604(
            new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 1000f), 0, 64, 0) {
        @Override
        public boolean method_23093(class_238 box) {
            asked[0]++;
            return super.method_23093(box);
        }
    };
    private final class_897 renderer = new class_897();
    /**
     * The mixin is merged into this renderer; calls through the harness put its handlers around
     * the renderer's own method.
     */
    private final EntityRendererMixin mixin = make(EntityRendererMixin.class, renderer);

    @BeforeEach
    void placeCamera() {
        // Run before each test because farAndRemovedEntitiesAreNotDrawn moves the camera to follow
        // a different entity.
        camera.setup(player, new class_243(0, 64, 0));
    }

    private boolean shouldRender(class_1297 entity) {
        return call(mixin, "method_3933", () -> renderer.method_3933(entity, frustum, 0, 64, 0), entity, frustum, 0.0, 64.0, 0.0);
    }

    @Test
    void farAndRemovedEntitiesAreNotDrawn() {
        // Reset first so the count below covers only this test's one far entity.
        RenderStats.CULLED_ENTITIES.reset();
        assertTrue(shouldRender(new class_1297(0, 64, -20, false)));
        assertFalse(shouldRender(new class_1297(0, 64, -100, false)));
        assertEquals(1, RenderStats.CULLED_ENTITIES.sum());
        // An entity 20 blocks away with the removed flag set is not drawn, though the same
        // distance is drawn when the flag is clear.
        assertFalse(shouldRender(new class_1297(0, 64, -20, true)));

        camera.setup(new class_1297(0, 64, -100, false), new class_243(0, 64, 0));
        // The camera follows an entity 100 blocks away but stays at the origin; that entity is
        // still drawn, so the entity the camera follows is exempt from the distance cull.
        assertTrue(shouldRender(camera.method_19331()));

        FastRenderConfig.ENABLED = false;
        // With ENABLED off, the head handler returns at once, and the game's check draws the same
        // far entity that was culled above.
        assertTrue(shouldRender(new class_1297(0, 64, -100, false)));
        FastRenderConfig.ENABLED = true;
    }

    @Test
    void theFrustumTestRejectsFarBoxesWithoutAskingTheFrustum() {
        FastRenderConfig.SMART_FRUSTUM = true;
        class_238 far = new class_238(0, 64, -100, 1, 65, -99);
        class_238 nearInView = new class_238(0, 64, -10, 1, 65, -9);
        class_238 nearBehind = new class_238(0, 64, 9, 1, 65, 10);
        // The far box is 100 blocks ahead. It is rejected while asked stays 0, so the frustum was
        // never consulted.
        assertEquals(false, redirect(mixin, "method_3933", frustum, far, player, frustum, 0.0, 64.0, 0.0));
        assertEquals(0, asked[0]);
        assertEquals(true, redirect(mixin, "method_3933", frustum, nearInView, player, frustum, 0.0, 64.0, 0.0));
        // The box behind the camera does reach the frustum, and the frustum rejects it; asked
        // counts 2 for the near pair.
        assertEquals(false, redirect(mixin, "method_3933", frustum, nearBehind, player, frustum, 0.0, 64.0, 0.0));
        assertEquals(2, asked[0]);

        FastRenderConfig.SMART_FRUSTUM = false;
        // With SMART_FRUSTUM off, the same far box goes to the frustum (asked rises to 3). The
        // frustum accepts it, because the far plane is at 1000 blocks.
        assertEquals(true, redirect(mixin, "method_3933", frustum, far, player, frustum, 0.0, 64.0, 0.0));
        assertEquals(3, asked[0]);
    }

    @Test
    void farBlockEntitiesAndParticleSpawnsGiveNothing() {
        class_824 dispatcher = new class_824();
        BlockEntityRenderDispatcherMixin blockEntities = make(BlockEntityRenderDispatcherMixin.class, dispatcher);
        RenderStats.CULLED_BLOCK_ENTITIES.reset();
        for (int z : new int[]{-10, -200}) {
            class_2586 chest = new class_2586(new class_2338(0, 64, z));
            Object state = call(blockEntities, "method_74348", () -> dispatcher.method_74348(chest, 0f, null), chest, 0f, null);
            // Only the chest 10 blocks away gets a state; the one 200 blocks away gets null and is
            // the single cull counted below.
            assertEquals(z == -10, state != null);
        }
        assertEquals(1, RenderStats.CULLED_BLOCK_ENTITIES.sum());

        class_702 engine = new class_702();
        ParticleEngineMixin particles = make(ParticleEngineMixin.class, engine);
        // A spawn about 7 blocks away returns a particle and one 300 blocks away returns null. The
        // doubles match the handler's parameter types, because the harness passes these boxed
        // values through unchanged.
        assertNotNull(call(particles, "method_3056", () -> engine.method_3056(null, 5, 64, 5, 0, 0, 0), null, 5.0, 64.0, 5.0, 0.0, 0.0, 0.0));
        assertNull(call(particles, "method_3056", () -> engine.method_3056(null, 5, 64, 300, 0, 0, 0), null, 5.0, 64.0, 300.0, 0.0, 0.0, 0.0));
    }
}
