// Stand-in for the game's RenderPipelines: the vanilla terrain pipeline, in the BLOCK format with the
// uniforms and samplers that vanilla terrain uses.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class class_10799 {
    public static final RenderPipeline field_64225 = RenderPipeline.builder()
            .withLocation("pipeline/terrain")
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withUniform("Fog", UniformType.UNIFORM_BUFFER)
            .withUniform("Globals", UniformType.UNIFORM_BUFFER)
            .withSampler("Sampler0")
            .withSampler("Sampler2")
            .withVertexFormat(class_290.field_1590, VertexFormat.class_5596.field_27382)
            .withVertexShader(class_2960.method_60655("minecraft", "core/terrain"))
            .withFragmentShader(class_2960.method_60655("minecraft", "core/terrain"))
            .build();

    private class_10799() {
    }
}
