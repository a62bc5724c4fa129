// Stand-in for Minecraft's EntityType: a type by its name.
package net.minecraft.world.entity;

public record EntityType(String name) {
    public String getDescriptionId() {
        return "entity.minecraft." + name;
    }
}
