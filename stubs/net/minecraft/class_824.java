// Stand-in for the game's BlockEntityRenderDispatcher.
package net.minecraft;

public class class_824 {
    /** tryExtractRenderState: the state to draw, or null to draw nothing. */
    public class_11954 method_74348(class_2586 blockEntity, float partialTick, class_11683.class_11792 crumblingOverlay) {
        return new class_11954();
    }
}
