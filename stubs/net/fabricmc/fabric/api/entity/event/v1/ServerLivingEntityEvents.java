// Stand-in for Fabric API's ServerLivingEntityEvents.
package net.fabricmc.fabric.api.entity.event.v1;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    /**
     * Fabric API also has ALLOW_DEATH.
     */
    public static final Event<BiConsumer<LivingEntity, DamageSource>> AFTER_DEATH = new Event<>();
}
