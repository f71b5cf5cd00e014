/*
 * Loads messages.properties through the same copy-then-read path as the config and turns a message
 * key into an Adventure text component.
 */
package com.torsania.rxnobots.language;

import com.torsania.rxnobots.config.ConfigManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.*;

import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;

/** Messages with their {name} placeholders filled in. */
public class LanguageManager {

    private final Properties messages;

    public LanguageManager(@NotNull Path dataDirectory) throws IOException {
        messages = ConfigManager.load(dataDirectory, "messages.properties");
    }

    public Component getMessage(@NotNull String key) { return getMessage(key, Map.of()); }

    public Component getMessage(@NotNull String key, @NotNull Map<String, String> placeholders) {
        // An unknown key falls back to the key itself as the text.
        String text = messages.getProperty(key, key);
        for (String name : placeholders.keySet()) {
            // Replaces every occurrence, e.g. "Try again in {time}" with time=5 becomes "Try again
            // in 5".
            text = text.replace("{" + name + "}", placeholders.get(name));
        }
        return Component.text(text);
    }
}
