// Stand-in for the game's ChunkSectionLayer: each layer with its vanilla pipeline.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public enum class_11515 {
    field_60923("solid"),
    field_60924("cutout_mipped"),
    field_60925("cutout"),
    field_60926("translucent"),
    field_60927("tripwire");

    private final String label;
    private RenderPipeline pipeline;

    class_11515(String label) {
        this.label = label;
    }

    /** pipeline: the vanilla terrain pipeline under this layer's name. */
    public synchronized RenderPipeline method_72020() {
        if (pipeline == null) {
            RenderPipeline model = class_10799.field_64225;
            pipeline = RenderPipeline.builder().withLocation("pipeline/" + label)
                    .withVertexFormat(model.getVertexFormat(), com.mojang.blaze3d.vertex.VertexFormat.class_5596.field_27382)
                    .withVertexShader(model.getVertexShader()).withFragmentShader(model.getFragmentShader()).build();
        }
        return pipeline;
    }
}
