package com.evmetix;

import com.evmetix.config.FastRenderConfig;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evmetix's client entry point, named in {@code fabric.mod.json}: loads the settings when the
 * game starts the mod. The mixins and render helpers log through {@link #LOGGER}.
 */
public final class FastRenderMod implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("evmetix");

    @Override
    public void onInitializeClient() {
        FastRenderConfig.load();
        LOGGER.info("[Evmetix] loaded: enabled={} settingsFile={}", FastRenderConfig.ENABLED, FastRenderConfig.HAS_FILE);
    }
}
