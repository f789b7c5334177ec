/*
 * Runs the mod outside the game. loadMod runs the client entry points, which read the settings,
 * and records each mixin class with its target. main then starts a render system with the GPU
 * strings it is given and builds a small scene. Each frame is wrapped in the level renderer's
 * render method. Every hooked method is called through call or ran, which find the object's merged
 * mixin with woven and let MixinHarness place the handlers around the real body. Each outcome is
 * tallied by note and printed at the end.
 */
package com.evmetix;

import com.evmetix.render.FastRenderHooks;
import com.evmetix.render.FastTerrainPipelines;
import com.evmetix.render.GpuProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_11516;
import net.minecraft.class_11531;
import net.minecraft.class_11532;
import net.minecraft.class_11515;
import net.minecraft.class_11943;
import net.minecraft.class_12077;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_702;
import net.minecraft.class_761;
import net.minecraft.class_824;
import net.minecraft.class_846;
import net.minecraft.class_8679;
import net.minecraft.class_897;
import net.minecraft.class_9801;
import net.minecraft.class_9976;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The start: plays the host's part and loads the mod as Fabric Loader and Mixin would, then draws
 * frames of a small stand-in scene and prints what the mod decided at each check.
 * Arguments: GPU vendor, GPU renderer, number of frames, milliseconds of the frame's own work.
 */
public final class StartExample {
    /** The mixin classes that the mixin configs list, each with the class it targets. */
    private static final Map<Class<?>, Class<?>> MIXINS = new LinkedHashMap<>();
    /** Each object of the game with the mixin merged into it. */
    private static final Map<Object, Object> MERGED = new IdentityHashMap<>();
    /** Per check, how often the mod decided each way. */
    private static final Map<String, Map<String, Integer>> DECISIONS = new LinkedHashMap<>();

    private StartExample() {
    }

    /**
     * Expects four arguments; fewer throw ArrayIndexOutOfBoundsException, and a non-numeric frame
     * count or work time throws NumberFormatException.
     */
    public static void main(String[] args) throws Exception {
        // Must come first: MIXINS is empty until it runs, so woven would find no mixin and every
        // hooked call would run only its plain body.
        loadMod();
        RenderSystem.initRenderer(new GpuDevice(args[0], args[1], "stand-in", "OpenGL"));
        int frames = Integer.parseInt(args[2]);

        class_310 client = class_310.method_1551();
        // Overriding method_3279 makes any caller of it on this instance get the mixin's handlers
        // around the real body, as a merged class would; the other hooked methods are wrapped
        // where this class calls them.
        class_761 levelRenderer = new class_761() {
            @Override
            public void method_3279() {
                call(this, "method_3279", () -> {
                    super.method_3279();
                    return null;
                });
            }
        };
        client.field_1769 = levelRenderer;
        levelRenderer.frameWorkMillis = Long.parseLong(args[3]);
        class_4184 camera = client.field_1773.method_19418();
        class_1297 player = new class_1297(0, 64, 0, false);
        // The camera sits at (0, 64, 0) and the view matrix is identity, so it looks down -Z and
        // each scene object at (0, 64, -d) is exactly d blocks straight ahead.
        camera.setup(player, new class_243(0, 64, 0));
        Matrix4f view = new Matrix4f();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 1000f);
        class_4604 frustum = new class_4604(new Matrix4f(projection).mul(view), 0, 64, 0);
        // Four sections with ids 1 to 4; the upload check below uses the first one.
        for (long node = 1; node <= 4; node++) {
            levelRenderer.field_45616.add(new class_846.class_851(node));
        }
        class_846 dispatcher = new class_846();
        class_8679 occlusion = new class_8679();
        class_897 entityRenderer = new class_897();
        class_824 blockEntities = new class_824();
        class_702 particles = new class_702();
        class_9976 weather = new class_9976();
        class_11531 layers = new class_11531(class_11515.values());
        // Chosen to fall on both sides of the default limits of 48 blocks for particles and 64 for
        // entities and block entities.
        int[] distances = {5, 40, 80, 150, 300};

        // A one-element array so the frame lambda can keep the previous frame's list. It starts
        // null, so a null list on the first frame would count as reused.
        class_11532[] lastList = {null};
        for (int frame = 0; frame < frames; frame++) {
            // The whole frame runs as the body of method_22710, so HEAD handlers can skip it and
            // RETURN handlers see it end. Inside, the direct call runs the real method, because
            // the subclass does not override it.
            call(levelRenderer, "method_22710", () -> {
                levelRenderer.method_22710(null, null, false, camera, view, projection, view, null, new Vector4f(), false);
                note("compileSections", ran(levelRenderer, "method_3269", () -> levelRenderer.method_3269(camera), camera));
                // Compared by identity with the previous frame's list, so an equal but new list
                // still counts as rebuilt.
                class_11532 list = call(levelRenderer, "method_72157",
                        () -> levelRenderer.method_72157(view, 0.5, 64.5, 0.5), view, 0.5, 64.5, 0.5);
                note("prepareChunkRenders", list == lastList[0] ? "list reused" : "list rebuilt");
                lastList[0] = list;

                ByteBuffer vertices = blockMesh();
                // Copies the mesh through duplicate(), which leaves the original's position alone.
                // The copy is what the buffer is compared with after upload: a handler that
                // rewrites the bytes, or changes the buffer's limit, makes equals fail and is
                // reported as packing.
                ByteBuffer before = ByteBuffer.allocate(vertices.capacity()).put(vertices.duplicate());
                Map<class_11515, class_9801> uploads = Map.of(class_11515.field_60923, new class_9801(vertices));
                class_846.class_851 section = levelRenderer.field_45616.get(0);
                call(section, "method_72050", () -> section.method_72050(uploads, new class_11516()), uploads, new class_11516());
                note("section upload", vertices.equals(before.flip()) ? "kept BLOCK vertices" : "packed vertices");
                note("section tasks", ran(dispatcher, "method_22763", dispatcher::method_22763));
                // The tally shows the body's boolean or the one a handler set; false is reported
                // as deferred.
                note("occlusion update", call(occlusion, "method_52836", occlusion::method_52836) ? "ran" : "deferred");

                for (int d : distances) {
                    class_1297 entity = new class_1297(0, 64, -d, false);
                    // Stands in for the redirected call inside method_3933 by invoking the
                    // entity-renderer mixin's @Redirect. It passes the plain frustum as receiver,
                    // not this object, so the fast check cannot call back into this override.
                    class_4604 redirected = new class_4604(new Matrix4f(projection).mul(view), 0, 64, 0) {
                        @Override
                        public boolean method_23093(class_238 box) {
                            return (Boolean) MixinHarness.redirect(woven(entityRenderer), "method_3933",
                                    frustum, box, entity, frustum, 0.0, 64.0, 0.0);
                        }
                    };
                    boolean drawn = call(entityRenderer, "method_3933",
                            () -> entityRenderer.method_3933(entity, redirected, 0, 64, 0), entity, frustum, 0.0, 64.0, 0.0);
                    note("entity at " + d + " blocks", drawn ? "drawn" : "culled");
                    class_2586 chest = new class_2586(new class_2338(0, 64, -d));
                    Object state = call(blockEntities, "method_74348", () -> blockEntities.method_74348(chest, 0f, null), chest, 0f, null);
                    note("block entity at " + d + " blocks", state != null ? "drawn" : "culled");
                    // The coordinates are passed as doubles because the harness hands these boxed
                    // values straight to handlers with double parameters; an Integer there would
                    // fail the reflective call.
                    Object particle = call(particles, "method_3056",
                            () -> particles.method_3056(null, 0, 64, -d, 0, 0, 0), null, 0.0, 64.0, (double) -d, 0.0, 0.0, 0.0);
                    note("particle spawn at " + d + " blocks", particle != null ? "a particle" : "null");
                }
                note("particle extract", ran(particles, "method_74283",
                        () -> particles.method_74283(new class_11943(), frustum, camera, 0f), new class_11943(), frustum, camera, 0f));
                note("particle tick", ran(particles, "method_3057", particles::method_3057));
                class_243 eye = camera.method_71156();
                note("weather", ran(weather, "method_62320", () -> weather.method_62320(null, eye, new class_12077()),
                        null, eye, new class_12077()));
                // ChunkSectionsToRender.renderGroup, with the redirected pipeline lookup of each layer.
                for (class_11515 layer : layers.layers()) {
                    // When the list is null or has no mixin, the layer keeps its own pipeline, as
                    // the game would.
                    Object mixin = woven(list);
                    RenderPipeline pipeline = mixin == null ? layer.method_72020()
                            : (RenderPipeline) MixinHarness.redirect(mixin, "method_72170", layer);
                    // substring(9) only shortens the layer's own pipeline location to a label; a
                    // location shorter than nine characters would throw.
                    note("layer " + layer.method_72020().getLocation().substring(9), "drawn with " + pipeline.getLocation());
                }
                return null;
            }, null, null, false, camera, view, projection, view, null, new Vector4f(), false);
            client.runTasks();
        }

        DECISIONS.forEach((check, outcomes) -> System.out.println(check + ": " + outcomes));
        System.out.println("hooks: " + FastRenderHooks.summarize() + " " + FastRenderHooks.status());
        System.out.println("GPU tier: " + GpuProfile.tier() + ", auto-tuned: " + GpuProfile.wasAutoTuned());
        System.out.println("terrain: " + FastTerrainPipelines.mode());
    }

    /** As Fabric Loader: the client entry points, then the mixins of each mixin config. */
    private static void loadMod() throws Exception {
        // Each client entry point is built with its no-argument constructor and started in the
        // order fabric.mod.json lists them. Each mixin config gives a package and a client list,
        // and each name is joined to the package to find the class.
        JsonObject mod = json("fabric.mod.json");
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            JsonObject mixins = json(config.getAsString());
            for (JsonElement name : mixins.getAsJsonArray("client")) {
                Class<?> mixin = Class.forName(mixins.get("package").getAsString() + "." + name.getAsString());
                MIXINS.put(mixin, MixinHarness.targetOf(mixin));
            }
        }
    }

    private static JsonObject json(String resource) throws Exception {
        // requireNonNull names the missing resource, so a missing file fails with its name instead
        // of a bare null in the reader.
        try (Reader in = new InputStreamReader(Objects.requireNonNull(
                StartExample.class.getClassLoader().getResourceAsStream(resource), resource))) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** As Mixin: the mixin merged into this object of the game, or null when no mixin targets it. */
    private static Object woven(Object target) {
        // Keyed by identity, so two equal game objects each get their own mixin. The first entry
        // of MIXINS, in config order, whose target the object is an instance of wins.
        // computeIfAbsent stores no null, so objects without a mixin are looked up again on every
        // call.
        return MERGED.computeIfAbsent(target, t -> {
            for (Map.Entry<Class<?>, Class<?>> mixin : MIXINS.entrySet()) {
                if (mixin.getValue().isInstance(t)) {
                    return MixinHarness.make(mixin.getKey(), t);
                }
            }
            return null;
        });
    }

    /**
     * Without a mixin only the body runs, so its result comes back unchanged.
     */
    private static <R> R call(Object target, String method, Supplier<R> body, Object... args) {
        Object mixin = woven(target);
        return mixin == null ? body.get() : MixinHarness.call(mixin, method, body, args);
    }

    private static String ran(Object target, String method, Runnable body, Object... args) {
        Object mixin = woven(target);
        if (mixin == null) {
            body.run();
            return "ran";
        }
        // A body skipped by a cancelling HEAD handler is reported as skipped.
        return MixinHarness.run(mixin, method, body, args) ? "ran" : "skipped";
    }

    private static void note(String check, String outcome) {
        // Counts each outcome per check; merge starts a new outcome at 1 and adds 1 on each
        // repeat.
        DECISIONS.computeIfAbsent(check, c -> new LinkedHashMap<>()).merge(outcome, 1, Integer::sum);
    }

    /** A small BLOCK mesh: one quad of a block's top face, 4 vertices of 32 bytes. */
    private static ByteBuffer blockMesh() {
        // Each vertex is 32 bytes: three position floats (12), a colour int of -1, meaning all
        // bits set (4), two UV floats (8), two shorts (4) and an int (4). The corners span x and z
        // of a unit square at y = 1, with UV equal to corner / 64. flip() leaves position 0 and
        // limit 128.
        ByteBuffer b = ByteBuffer.allocateDirect(4 * 32).order(ByteOrder.LITTLE_ENDIAN);
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (float[] c : corners) {
            b.putFloat(c[0]).putFloat(1f).putFloat(c[1]).putInt(-1).putFloat(c[0] / 64).putFloat(c[1] / 64)
                    .putShort((short) 0xF0).putShort((short) 0xF0).putInt(0x007F00);
        }
        return b.flip();
    }
}
