/*
 * Loads config.properties from the plugin data directory, copying the bundled default on first
 * start, and exposes typed getters that parse the raw strings again on every call. The static load
 * method is also used for the language messages.
 */
package com.torsania.rxnobots.config;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.jetbrains.annotations.NotNull;

public class ConfigManager {

    private final Properties config;

    public ConfigManager(@NotNull Path dataDirectory) throws IOException {
        config = load(dataDirectory, "config.properties");
    }

    /** Copies the jar's default on first start, then reads the file. */
    public static Properties load(@NotNull Path dataDirectory, @NotNull String name) throws IOException {
        Path file = dataDirectory.resolve(name);
        // An existing file is never overwritten, so edits to it survive restarts.
        if (Files.notExists(file)) {
            Files.createDirectories(dataDirectory);
            try (InputStream in = ConfigManager.class.getResourceAsStream("/" + name)) {
                Files.copy(in, file);
            }
        }
        Properties properties = new Properties();
        // newBufferedReader decodes UTF-8, unlike Properties.load(InputStream), which assumes
        // ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    public String getBypassPermission() { return config.getProperty("bypass-permission"); }
    public List<String> getIpWhitelist() { return List.of(config.getProperty("ip-whitelist").split("\\s*,\\s*")); }
    public int getMaxSessionsCount() { return getInt("max-sessions-count"); }
    public int getMaxSessions() { return getInt("max-sessions"); }
    public int getVerificationTime() { return getInt("verification-time"); }
    public int getTimeoutDuration() { return getInt("timeout-duration"); }
    public int getCooldownDuration() { return getInt("cooldown-duration"); }
    /**
     * Any value other than "true" (case ignored) reads as false, and so does a missing key.
     */
    public boolean isTrackByUser() { return Boolean.parseBoolean(config.getProperty("track-by-user")); }
    public boolean isTrackByIP() { return Boolean.parseBoolean(config.getProperty("track-by-ip")); }
    public String getTargetServer() { return config.getProperty("target-server"); }
    public boolean isDebug() { return Boolean.parseBoolean(config.getProperty("debug")); }
    /**
     * Trims before parsing, so " 60 " gives 60; a missing key or a non-number value throws.
     */
    private int getInt(@NotNull String key) { return Integer.parseInt(config.getProperty(key).trim()); }
}
