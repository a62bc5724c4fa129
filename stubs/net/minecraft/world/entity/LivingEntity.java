// Stand-in for Minecraft's LivingEntity: health kept between 0 and the max health attribute; hurtServer lowers it
// and, at 0, the entity dies and Fabric API's AFTER_DEATH fires.
package net.minecraft.world.entity;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final EntityType type;
    private final AttributeInstance maxHealth;
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private float health;
    private boolean alive = true;

    public LivingEntity(EntityType type, Level level, double maxHealth) {
        this.type = type;
        this.level = level;
        this.maxHealth = new AttributeInstance(maxHealth);
        this.health = (float) maxHealth;
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public AttributeInstance getAttribute(String attribute) {
        return Attributes.MAX_HEALTH.equals(attribute) ? maxHealth : null;
    }

    public float getMaxHealth() {
        return (float) maxHealth.getBaseValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0f, Math.min(health, getMaxHealth()));
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!alive) return false;

        // All of amount is taken, with no armor, resistance or hurt cooldown as in the game, and
        // death fires AFTER_DEATH with no ALLOW_DEATH check.
        setHealth(health - amount);
        if (health <= 0.0f) {
            alive = false;
            ServerLivingEntityEvents.AFTER_DEATH.invoke(listener -> listener.accept(this, source));
        }
        return true;
    }
}
