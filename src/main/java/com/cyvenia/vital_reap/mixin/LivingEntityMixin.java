/*
 * Turns health a player actually loses on the server into a permanent cut to their base max
 * health. The HEAD hook of hurtServer stores the player's health in a static map keyed by UUID,
 * and the RETURN hook removes that entry and compares it with the health after damage. The drop is
 * taken off the max-health base value, floored at 1.0, and current health is clamped to the new
 * cap before the change is logged.
 */
package com.cyvenia.vital_reap.mixin;

import com.cyvenia.vital_reap.VitalReapMod;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class LivingEntityMixin {

    /** 在 hurtServer 执行前记录玩家当前血量，用于计算实际承受伤害 */
    @Unique
    private static final Map<UUID, Float> vitalReap$preDamageHealth = new ConcurrentHashMap<>();

    /**
     * Formats logged numbers with at most one decimal place, so 3.25 shows as about 3.2 or 3.3.
     */
    @Unique
    private static final DecimalFormat vitalReap$df = new DecimalFormat("#.#");

    @Inject(
            method = "hurtServer",
            at = @At("HEAD")
    )
    private void vitalReap$onHurtServerHead(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Only server-side players are recorded, so the RETURN hook finds no entry for any other
        // entity.
        if (!(self instanceof Player) || self.level().isClientSide()) return;

        vitalReap$preDamageHealth.put(self.getUUID(), self.getHealth());
    }

    @Inject(
            method = "hurtServer",
            at = @At("RETURN")
    )
    private void vitalReap$onHurtServerReturn(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof Player player)) return;
        if (self.level().isClientSide()) return;

        // 取出并移除伤害前血量记录
        Float prevHealth = vitalReap$preDamageHealth.remove(self.getUUID());
        // A missing entry means the HEAD hook skipped this call, so nothing is deducted.
        if (prevHealth == null) return;

        float currentHealth = player.getHealth();
        // Worked case: health 20 before, 14 after, gives lost 6, so a base of 20 becomes 14.
        float lost = prevHealth - currentHealth;

        // 如果没有实际损失血量（例如吸收护盾全额抵消），不扣除 Max HP
        if (lost <= 0) return;

        AttributeInstance maxHealthAttr = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealthAttr == null) return;

        double currentBase = maxHealthAttr.getBaseValue();
        // The floor keeps max health at least 1.0; a base of 3 with lost 5 gives 1.0.
        double newBase = Math.max(1.0, currentBase - lost);

        // 仅在实际减少时应用
        if (Math.abs(newBase - currentBase) < 0.001) return;

        maxHealthAttr.setBaseValue(newBase);

        // 确保当前血量不超过新的最大血量
        if (player.getHealth() > (float) newBase) {
            // Health is cast to float to match the attribute's double base value.
            player.setHealth((float) newBase);
        }

        VitalReapMod.LOGGER.info("{} lost {} Max HP (damage taken), new max: {}",
                player.getName().getString(), vitalReap$df.format(lost), vitalReap$df.format(newBase));
    }
}
