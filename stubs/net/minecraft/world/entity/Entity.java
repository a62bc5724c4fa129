// Stand-in for Minecraft's Entity, with its tags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

public abstract class Entity {
    private final Set<String> tags = new HashSet<>();

    /**
     * No limit here; the game refuses a new tag once an entity has 1024.
     */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }
}
