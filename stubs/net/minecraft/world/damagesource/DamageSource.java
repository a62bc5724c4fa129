// Stand-in for Minecraft's DamageSource: the entity that attacked, or none.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(Entity getEntity) {
}
