// Stand-in for the game's com.mojang.blaze3d.systems.GpuDevice: reports the adapter it was made with and
// "compiles" a pipeline by loading its shader sources from the classpath, failing on a missing one.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_2960;

public class GpuDevice {
    private final String vendor;
    private final String renderer;
    private final String implementation;
    private final String backend;

    public GpuDevice(String vendor, String renderer, String implementation, String backend) {
        this.vendor = vendor;
        this.renderer = renderer;
        this.implementation = implementation;
        this.backend = backend;
    }

    public String getVendor() {
        return vendor;
    }

    public String getRenderer() {
        return renderer;
    }

    public String getImplementationInformation() {
        return implementation;
    }

    public String getBackendName() {
        return backend;
    }

    /**
     * This stub only checks that both shader sources can be read from the classpath and are not
     * empty, unlike the game's device, which compiles them into a GPU program.
     */
    public void precompilePipeline(RenderPipeline pipeline) {
        load(pipeline.getVertexShader(), ".vsh");
        load(pipeline.getFragmentShader(), ".fsh");
    }

    private static void load(class_2960 shader, String ending) {
        String path = "assets/" + shader.namespace + "/shaders/" + shader.method_12832() + ending;
        try (InputStream in = GpuDevice.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null || in.readAllBytes().length == 0) {
                throw new IllegalStateException("Couldn't compile pipeline: missing shader " + path);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read shader " + path, e);
        }
    }
}
