package com.evmetix.config;

import com.evmetix.FastRenderMod;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Evmetix's settings. Each is a public static field; {@link #load()} reads
 * {@code evmetix.properties} from the game's config folder, one key per field, named as the
 * field. A missing file keeps the defaults below (GpuProfile may then auto-tune them).
 */
public final class FastRenderConfig {
    private FastRenderConfig() {
    }

    public static boolean ENABLED = true;
    public static boolean AUTO_TUNE = true;
    /** Whether a settings file was found; set by {@link #load()}, not a key. */
    public static boolean HAS_FILE = false;
    public static boolean DEBUG_LOGGING = false;
    public static boolean THROTTLE_CHUNK_REBUILDS = true;
    public static boolean ADAPTIVE_MESH_BUDGET = true;
    public static boolean TERRAIN_CACHE = false;
    public static boolean SMART_FRUSTUM = false;
    public static boolean CUSTOM_TERRAIN = true;
    public static boolean SKIP_WEATHER = false;

    public static double LAG_THRESHOLD_MS = 16.0;
    public static double MESH_BUDGET_MS = 2.0;
    public static double MAX_ENTITY_DISTANCE = 64.0;
    public static double MAX_BLOCK_ENTITY_DISTANCE = 64.0;
    public static double MAX_PARTICLE_DISTANCE = 48.0;
    public static long CHUNK_REBUILD_INTERVAL_MS = 50L;
    public static int PARTICLE_BUDGET = 2048;

    /** Reads the settings file, if there is one; nothing is written to disk. */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("evmetix.properties");
        HAS_FILE = Files.isRegularFile(file);
        if (!HAS_FILE) {
            return;
        }
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            props.load(in);
        } catch (IOException e) {
            FastRenderMod.LOGGER.warn("[Evmetix] could not read {}, using defaults", file, e);
            return;
        }
        for (Field field : FastRenderConfig.class.getFields()) {
            String value = props.getProperty(field.getName());
            if (value == null || field.getName().equals("HAS_FILE")) {
                continue;
            }
            try {
                field.set(null, parse(field.getType(), value.trim()));
            } catch (IllegalArgumentException e) {
                FastRenderMod.LOGGER.warn("[Evmetix] bad value {}={} in {}, keeping the default",
                        field.getName(), value, file);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Object parse(Class<?> type, String value) {
        if (type == boolean.class) {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(value);
            }
            return Boolean.parseBoolean(value);
        }
        if (type == double.class) return Double.parseDouble(value);
        if (type == long.class) return Long.parseLong(value);
        return Integer.parseInt(value);
    }
}
