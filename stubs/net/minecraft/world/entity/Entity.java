// Stand-in for Minecraft's Entity: the mod only tests an attacker's type.
package net.minecraft.world.entity;

public abstract class Entity {
}
