// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the mods are the fabric.mod.json files on
// the classpath, the config folder is "config" under the working directory.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Matches only each classpath fabric.mod.json's id, unlike Fabric Loader, which also counts
     * ids a mod provides.
     */
    public boolean isModLoaded(String id) {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    if (id.equals(JsonParser.parseReader(in).getAsJsonObject().get("id").getAsString())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
