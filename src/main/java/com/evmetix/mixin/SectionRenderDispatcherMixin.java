package com.evmetix.mixin;

import com.evmetix.config.FastRenderConfig;
import com.evmetix.render.FastRenderHooks;
import com.evmetix.render.RenderStats;

import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cap how much time is spent in chunk mesh work. Once the budget is used up,
 * the call is skipped.
 */
@Mixin(class_846.class)
public abstract class SectionRenderDispatcherMixin {

    /** Start time of the running mesh call; 0 when none is being timed. */
    private long evmetix$taskStartNanos;

    @Inject(method = "method_22763", at = @At("HEAD"), cancellable = true, require = 1)
    private void evmetix$budgetMeshWork(CallbackInfo ci) {
        if (!FastRenderConfig.ENABLED) return;
        FastRenderHooks.applied(FastRenderHooks.CHUNK_MESH_BUDGET);
        double budgetMs = FastRenderConfig.MESH_BUDGET_MS;
        if (FastRenderConfig.ADAPTIVE_MESH_BUDGET) {
            // The adaptive value replaces the configured budget rather than capping it.
            budgetMs = RenderStats.effectiveMeshBudgetMs(budgetMs);
        }
        // Cancelled calls record no start time, so they spend none of the budget.
        if (RenderStats.meshBudgetExhausted(budgetMs)) {
            RenderStats.DEFERRED_SECTIONS.increment();
            ci.cancel();
            return;
        }
        evmetix$taskStartNanos = System.nanoTime();
    }

    @Inject(method = "method_22763", at = @At("RETURN"), require = 1)
    private void evmetix$accountMeshWork(CallbackInfo ci) {
        if (!FastRenderConfig.ENABLED) return;
        // A start of 0 means this call was not timed, e.g. when ENABLED was off at HEAD. Nothing
        // is charged then.
        if (evmetix$taskStartNanos != 0L) {
            RenderStats.spendMeshNanos(System.nanoTime() - evmetix$taskStartNanos);
            // Reset so a later RETURN without a timed HEAD charges nothing.
            evmetix$taskStartNanos = 0L;
        }
    }
}
