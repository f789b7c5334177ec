/*
 * Runs four lag-rule mixins through MixinHarness, each merged into a fresh target. It checks when
 * their handlers let the target body run, what they return instead, and which RenderStats counter
 * records a refusal. Frame time comes in as the running average in RenderStats, written directly
 * so one call stands for a run of slow or fast frames. The mesh budget instead depends on real
 * time spent since RenderStats.beginFrame. Settings are static fields of FastRenderConfig and stay
 * set from one test to the next.
 */
package com.evmetix.mixin;

import static com.evmetix.MixinHarness.call;
import static com.evmetix.MixinHarness.make;
import static com.evmetix.MixinHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.RenderStats;

import java.lang.reflect.Field;

import net.minecraft.class_11943;
import net.minecraft.class_12077;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_702;
import net.minecraft.class_8679;
import net.minecraft.class_846;
import net.minecraft.class_9976;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mesh budget, occlusion defer, particle and weather rules. */
class LagRuleMixinsTest {

    /** Sets the running average frame time, as a run of frames that long would. */
    private static void averageFrameMs(double ms) throws ReflectiveOperationException {
        // avgFrameMs is private and static, so it is written through reflection with a null
        // receiver rather than by timing real frames.
        Field avg = RenderStats.class.getDeclaredField("avgFrameMs");
        avg.setAccessible(true);
        avg.setDouble(null, ms);
    }

    /**
     * The counters are static and shared by all tests, so each test starts from zero and its sum
     * checks count only its own refusals.
     */
    @BeforeEach
    void clearCounters() {
        RenderStats.SKIPPED_PASSES.reset();
        RenderStats.DROPPED_PARTICLES.reset();
        RenderStats.DEFERRED_SECTIONS.reset();
    }

    @Test
    void meshWorkIsCancelledOnceTheFrameBudgetIsSpent() {
        class_846 dispatcher = new class_846();
        SectionRenderDispatcherMixin mixin = make(SectionRenderDispatcherMixin.class, dispatcher);
        // With the adaptive budget off, the fixed 2 ms applies. The first body sleeps 3 ms inside
        // the frame, so the second call finds the budget spent, is cancelled, and counts one
        // deferred section. beginFrame opens a new budget, and the next call runs.
        FastRenderConfig.ADAPTIVE_MESH_BUDGET = false;
        FastRenderConfig.MESH_BUDGET_MS = 2.0;
        RenderStats.beginFrame();
        assertTrue(run(mixin, "method_22763", () -> sleep(3)));
        assertFalse(run(mixin, "method_22763", dispatcher::method_22763));
        assertEquals(1, RenderStats.DEFERRED_SECTIONS.sum());
        RenderStats.beginFrame();
        assertTrue(run(mixin, "method_22763", dispatcher::method_22763));
    }

    @Test
    void occlusionUpdatesAreDeferredWithinAWindowWhileLagging() throws Exception {
        class_8679 graph = new class_8679();
        SectionOcclusionGraphMixin mixin = make(SectionOcclusionGraphMixin.class, graph);
        // An 18 ms average still lets both updates through. At 25 ms the first passes and the
        // second is answered false without its body. After a 110 ms pause the next one passes
        // again.
        averageFrameMs(18.0);
        assertTrue(call(mixin, "method_52836", graph::method_52836));
        assertTrue(call(mixin, "method_52836", graph::method_52836));
        averageFrameMs(25.0);
        assertTrue(call(mixin, "method_52836", graph::method_52836));
        assertFalse(call(mixin, "method_52836", graph::method_52836));
        sleep(110);
        assertTrue(call(mixin, "method_52836", graph::method_52836));
    }

    @Test
    void particlesAreDroppedSkippedAndHalfTickedByFrameTime() throws Exception {
        class_702 engine = new class_702();
        ParticleEngineMixin mixin = make(ParticleEngineMixin.class, engine);
        class_4184 camera = new class_4184();
        averageFrameMs(20.0);
        // The trailing arguments reach the handlers as the target's parameters, in order. At 20 ms
        // a spawn still returns a particle while the render pass is skipped and counted. At 30 ms
        // the spawn returns null and counts as one dropped particle.
        assertNotNull(call(mixin, "method_3056", () -> engine.method_3056(null, 1, 2, 3, 0, 0, 0), null, 1.0, 2.0, 3.0, 0.0, 0.0, 0.0));
        assertFalse(run(mixin, "method_74283", () -> { }, new class_11943(), null, camera, 0f));
        assertEquals(1, RenderStats.SKIPPED_PASSES.sum());
        averageFrameMs(30.0);
        assertNull(call(mixin, "method_3056", () -> engine.method_3056(null, 1, 2, 3, 0, 0, 0), null, 1.0, 2.0, 3.0, 0.0, 0.0, 0.0));
        assertEquals(1, RenderStats.DROPPED_PARTICLES.sum());
        averageFrameMs(10.0);
        assertTrue(run(mixin, "method_74283", () -> { }, new class_11943(), null, camera, 0f));

        // At a 10 ms average all 200 ticks run; at 45 ms the test expects at least one of the 200
        // to be skipped.
        int ticked = 0;
        for (int i = 0; i < 200; i++) {
            ticked += run(mixin, "method_3057", engine::method_3057) ? 1 : 0;
        }
        assertEquals(200, ticked);
        averageFrameMs(45.0);
        ticked = 0;
        for (int i = 0; i < 200; i++) {
            ticked += run(mixin, "method_3057", engine::method_3057) ? 1 : 0;
        }
        assertTrue(ticked < 200, "some ticks are skipped above 40 ms");
    }

    @Test
    void weatherIsSkippedOnlyWhenSetTo() {
        class_9976 weather = new class_9976();
        WeatherEffectRendererMixin mixin = make(WeatherEffectRendererMixin.class, weather);
        class_243 pos = new class_243(0, 64, 0);
        assertTrue(run(mixin, "method_62320", () -> weather.method_62320(null, pos, null), null, pos, new class_12077()));
        // Only once SKIP_WEATHER is set does the handler cancel the weather pass, counting one
        // skipped pass.
        FastRenderConfig.SKIP_WEATHER = true;
        assertFalse(run(mixin, "method_62320", () -> weather.method_62320(null, pos, null), null, pos, new class_12077()));
        assertEquals(1, RenderStats.SKIPPED_PASSES.sum());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so an interruption during the wait is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
