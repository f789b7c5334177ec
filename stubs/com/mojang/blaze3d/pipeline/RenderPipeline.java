// Stand-in for the game's com.mojang.blaze3d.pipeline.RenderPipeline: keeps what its builder is given and hands it back.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;

public class RenderPipeline {
    private final Builder b;

    private RenderPipeline(Builder b) {
        this.b = b;
    }

    /**
     * The snippets are ignored in this stub, so every builder starts empty, unlike the game, where
     * each snippet's settings are applied to the new builder.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public String getLocation() {
        return b.location;
    }

    public List<UniformDescription> getUniforms() {
        return b.uniforms;
    }

    public List<String> getSamplers() {
        return b.samplers;
    }

    public VertexFormat getVertexFormat() {
        return b.format;
    }

    public class_2960 getVertexShader() {
        return b.vertexShader;
    }

    public class_2960 getFragmentShader() {
        return b.fragmentShader;
    }

    public Map<String, Float> getShaderDefines() {
        return b.defines;
    }

    public Optional<BlendFunction> getBlendFunction() {
        return Optional.ofNullable(b.blend);
    }

    @Override
    public String toString() {
        return b.location;
    }

    public record Snippet() {
    }

    public record UniformDescription(String name, UniformType type, TextureFormat textureFormat) {
    }

    public static class Builder {
        private String location;
        private final List<UniformDescription> uniforms = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();
        private VertexFormat format;
        private VertexFormat.class_5596 mode;
        private class_2960 vertexShader;
        private class_2960 fragmentShader;
        private final Map<String, Float> defines = new LinkedHashMap<>();
        private BlendFunction blend;

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(new UniformDescription(name, type, null));
            return this;
        }

        public Builder withUniform(String name, UniformType type, TextureFormat format) {
            uniforms.add(new UniformDescription(name, type, format));
            return this;
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.format = format;
            this.mode = mode;
            return this;
        }

        public Builder withVertexShader(class_2960 shader) {
            vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(class_2960 shader) {
            fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defines.put(name, value);
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        /**
         * Nothing is checked before building here, unlike the game's build, which throws when the
         * location, a shader or the vertex format is missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
