// Stand-in for Minecraft's Component: a text; a translatable one is read from the loaded language.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public record Component(String getString) {
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    public static Component translatable(String key) {
        return new Component(LANGUAGE.getOrDefault(key, key));
    }
}
