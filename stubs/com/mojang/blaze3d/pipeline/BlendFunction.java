// Stand-in for the game's com.mojang.blaze3d.pipeline.BlendFunction.
package com.mojang.blaze3d.pipeline;

public final class BlendFunction {
    public static final BlendFunction TRANSLUCENT = new BlendFunction();
}
