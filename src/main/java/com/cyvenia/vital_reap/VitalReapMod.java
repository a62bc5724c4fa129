/*
 * Makes max health a resource that grows through kills and drains over time on a Fabric server.
 * New players start at 1 max HP. Each non-player kill adds the victim's max health, and a
 * per-player phase sets how often 1 base max HP is removed. The end-of-tick handler raises each
 * online player's phase from elapsed time, from carrying a blaze rod (phase 5, later phase 6) and
 * from entering the End (phase 7), then applies decay. Per-player state sits in a static
 * UUID-keyed map beside a global tick counter, both cleared at server start and stop, and killing
 * the dragon sets a flag that freezes a player's phase and decay.
 */
package com.cyvenia.vital_reap;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VitalReapMod implements ModInitializer {
    public static final String MOD_ID = "vital_reap";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Formats gained max HP with at most one decimal digit for the log line, e.g. 20.0 prints as
     * 20 and 2.5 as 2.5.
     */
    private static final DecimalFormat DF = new DecimalFormat("#.#");

    private static final Random RANDOM = new Random();

    /**
     * Transitions only ever move to a higher ordinal, so a player never returns to a slower decay
     * rate; each constant holds the ticks between single-point max HP losses.
     */
    private enum Phase {
        PHASE_1(1200),  // 60 seconds = 1200 ticks
        PHASE_2(600),   // 30 seconds = 600 ticks
        PHASE_3(300),   // 15 seconds = 300 ticks
        PHASE_4(200),   // 10 seconds = 200 ticks
        PHASE_5(100),   // 5 seconds = 100 ticks
        PHASE_6(60),    // 3 seconds = 60 ticks
        PHASE_7(20);    // 1 second = 20 ticks

        final int decayIntervalTicks;

        Phase(int decayIntervalTicks) {
            this.decayIntervalTicks = decayIntervalTicks;
        }
    }

    /**
     * Mutable per-player progress; the trigger and activation fields hold absolute serverTickCount
     * values, with -1 meaning not set.
     */
    private static class PlayerPhaseData {
        Phase currentPhase = Phase.PHASE_1;
        /**
         * Advanced only inside the tick loop over online players, so time offline or after the
         * dragon flag is set does not count.
         */
        int elapsedTicks = 0;
        int decayTimerTicks = 0;
        boolean phase5Scheduled = false;
        long phase5TriggerTick = -1;
        /**
         * Stays -1 if the player was already past phase 5 when the trigger fired, which rules out
         * phase 6 for that player.
         */
        long phase5ActivationTick = -1;
        boolean phase7Scheduled = false;
        long phase7TriggerTick = -1;
        /**
         * Once true, the tick handler skips this player entirely; only clearing the whole map
         * resets it.
         */
        boolean dragonDefeated = false;
    }

    private static final int INITIAL_GRACE_PERIOD_TICKS = 1200;

    /**
     * Entries are created lazily on join, on tick or on dragon death and never removed one by one,
     * so progress survives reconnects within one server run.
     */
    private static final Map<UUID, PlayerPhaseData> PLAYER_PHASE_DATA = new ConcurrentHashMap<>();
    private static long serverTickCount = 0;

    private static PlayerPhaseData getOrCreatePhaseData(ServerPlayer player) {
        return PLAYER_PHASE_DATA.computeIfAbsent(player.getUUID(), k -> new PlayerPhaseData());
    }

    /**
     * Both fields are static, so clearing at start and at stop keeps one run's state from leaking
     * into a later run in the same process.
     */
    private static void resetRuntimeState(String reason) {
        PLAYER_PHASE_DATA.clear();
        serverTickCount = 0;
        LOGGER.info("Runtime phase state reset ({})", reason);
    }

    @Override
    public void onInitialize() {
        LOGGER.info("Vital Reap Mod initialized!");

        ServerLifecycleEvents.SERVER_STARTING.register(server -> resetRuntimeState("server starting"));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> resetRuntimeState("server stopped"));

        // Register max health gain and dragon defeat on mob death
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // The dragon also continues through the rest of this handler, so its killer
            // additionally gains the dragon's max health.
            if (entity instanceof EnderDragon dragon) {
                handleDragonDefeated(dragon, damageSource);
            }

            // Player deaths never grant max HP, including player-versus-player kills.
            if (entity instanceof Player) return;

            if (!(entity instanceof LivingEntity)) return;

            // Only deaths credited to a server player count; environmental deaths give nothing.
            Entity attacker = damageSource.getEntity();
            if (!(attacker instanceof ServerPlayer player)) return;

            if (entity == player) return;

            float mobMaxHealth = entity.getMaxHealth();
            if (mobMaxHealth <= 0.0f) return;

            AttributeInstance maxHealthAttr = player.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealthAttr == null) return;

            // The gain goes to the base value, e.g. a player at base 1 who kills a mob with 20 max
            // health reaches base 21.
            double currentBase = maxHealthAttr.getBaseValue();
            double newBase = currentBase + mobMaxHealth;
            maxHealthAttr.setBaseValue(newBase);

            // Current health rises by the same amount, capped at the new base: in the example,
            // health 1 becomes min(21, 21) = 21.
            float newHealth = Math.min(player.getHealth() + mobMaxHealth, (float) newBase);
            player.setHealth(newHealth);

            LOGGER.info("{} gained {} Max HP (killed {})",
                player.getName().getString(), DF.format(mobMaxHealth), entity.getType().getDescriptionId());
        });

        // Keep health within the max health base value after respawn
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            AttributeInstance maxHealthAttr = newPlayer.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealthAttr != null) {
                // The cap uses only the base value, so attribute modifiers are not counted.
                float maxHp = (float) maxHealthAttr.getBaseValue();

                if (newPlayer.getHealth() > maxHp) {
                    newPlayer.setHealth(maxHp);
                }

                // A respawned player at zero health or less is refilled to the full base value.
                if (newPlayer.getHealth() <= 0.0f) {
                    newPlayer.setHealth(maxHp);
                }
            }
        });

        // Initialize max health and tracking data on player join
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // elapsedTicks is kept from any earlier session in the same server run, so rejoining
            // does not restart the grace period.
            ServerPlayer player = handler.getPlayer();

            // Initialize phase data for new player
            getOrCreatePhaseData(player);

            // Initialize max health to 1 for new players
            AttributeInstance maxHealthAttr = player.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealthAttr == null) {
                LOGGER.warn("Could not initialize max health for {} because the max health attribute is missing",
                    player.getName().getString());
                return;
            }

            // A new player is one not tagged yet whose max health is at the default 20
            if (player.addTag(MOD_ID + ".initialized") && Math.abs(maxHealthAttr.getBaseValue() - 20.0) < 0.01) {
                // This is a new player, set max health to 1
                maxHealthAttr.setBaseValue(1.0);
                // addTag runs first, so any untagged player gets the tag on this join even when
                // the base is not 20; only a newly added tag plus a base within 0.01 of 20 leads
                // here. Returning players keep their base because addTag then returns false.
                player.setHealth(1.0f);
                LOGGER.info("Initialized new player {} with 1 Max HP", player.getName().getString());
            }

            // Ensure current health doesn't exceed max
            float maxHp = (float) maxHealthAttr.getBaseValue();
            // Brings current health down to the base, e.g. base 5 with health 8 becomes 5.
            if (player.getHealth() > maxHp) {
                player.setHealth(maxHp);
            }
        });

        // Register server tick event for decay system
        ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
    }

    /**
     * Per player, the order is time phase, phase 5 and phase 7 scheduling, phase 5, 6 and 7
     * activation, then decay, so a phase reached this tick already governs this tick's decay
     * count.
     */
    private void onEndServerTick(MinecraftServer server) {
        serverTickCount++;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PlayerPhaseData data = getOrCreatePhaseData(player);

            // Stop all decay if dragon has been defeated
            if (data.dragonDefeated) {
                continue;
            }

            // Increment elapsed time
            data.elapsedTicks++;

            // Check if we're still in the 60-second grace period
            boolean inGracePeriod = data.elapsedTicks < INITIAL_GRACE_PERIOD_TICKS;

            // Elapsed ticks 1 to 1199 neither raise the time phase nor decay, but phase 5 and
            // phase 7 scheduling and activation still run.
            if (!inGracePeriod) {
                // Check time-based phase upgrades
                Phase timePhase = getTimeBasedPhase(data.elapsedTicks);
                // A player already in phase 5 or above is not pulled back down when time reaches
                // phase 4's threshold.
                if (timePhase.ordinal() > data.currentPhase.ordinal()) {
                    transitionToPhase(player, data, timePhase);
                }
            }

            // Check for Phase 5 scheduling (every 20 ticks / 1 second)
            if (serverTickCount % 20 == 0 && !data.phase5Scheduled) {
                // Checked once every 20 server ticks and only until the first schedule, so later
                // losing the rod does not cancel it.
                if (hasBlazeRod(player)) {
                    data.phase5Scheduled = true;
                    // Schedule Phase 5 between 60-300 seconds from now
                    int delayTicks = (60 + RANDOM.nextInt(241)) * 20; // 60-300 seconds
                    // nextInt(241) gives 0 to 240, so the delay is 60 to 300 seconds, 1200 to 6000
                    // ticks; a roll of 40 gives 100 seconds, 2000 ticks.
                    data.phase5TriggerTick = serverTickCount + delayTicks;
                    LOGGER.info("Phase 5 scheduled for {} (delay: {} ticks)",
                        player.getName().getString(), delayTicks);
                }
            }

            // Check for Phase 7 scheduling (entering End dimension)
            if (!data.phase7Scheduled && isInEnd(player)) {
                data.phase7Scheduled = true;
                // Schedule Phase 7 between 30-120 seconds from now
                int delayTicks = (30 + RANDOM.nextInt(91)) * 20; // 30-120 seconds
                // nextInt(91) gives 0 to 90, so the delay spans 30 to 120 seconds, 600 to 2400
                // ticks; this runs once, on the first tick the player is seen in the End.
                data.phase7TriggerTick = serverTickCount + delayTicks;
                player.sendSystemMessage(Component.translatable("message.vital_reap.phase_7_scheduled"));
                LOGGER.info("Phase 7 scheduled for {} (delay: {} seconds)",
                    player.getName().getString(), delayTicks / 20);
            }

            // Check if Phase 5 should activate
            if (data.phase5Scheduled && serverTickCount >= data.phase5TriggerTick) {
                // If a faster phase is already active, the trigger is spent silently.
                if (Phase.PHASE_5.ordinal() > data.currentPhase.ordinal()) {
                    transitionToPhase(player, data, Phase.PHASE_5);
                    data.phase5ActivationTick = serverTickCount;
                }
            }

            // Check if Phase 6 should activate (15 minutes in Phase 5)
            if (data.phase5ActivationTick != -1 && data.currentPhase == Phase.PHASE_5) {
                // 18000 ticks is 15 minutes at 20 ticks per second, counted from activation rather
                // than scheduling; reaching phase 7 first skips phase 6.
                if (serverTickCount - data.phase5ActivationTick >= 18000) { // 15 minutes
                    if (Phase.PHASE_6.ordinal() > data.currentPhase.ordinal()) {
                        transitionToPhase(player, data, Phase.PHASE_6);
                    }
                }
            }

            // Check if Phase 7 should activate
            if (data.phase7Scheduled && serverTickCount >= data.phase7TriggerTick) {
                if (Phase.PHASE_7.ordinal() > data.currentPhase.ordinal()) {
                    transitionToPhase(player, data, Phase.PHASE_7);
                }
            }

            // Apply decay (skip during grace period)
            if (!inGracePeriod) {
                // In phase 3 the timer reaches 300 every 15 seconds, so base 10 falls to base 1
                // after nine decays (2700 ticks) and the tenth decay hurts.
                data.decayTimerTicks++;
                if (data.decayTimerTicks >= data.currentPhase.decayIntervalTicks) {
                    data.decayTimerTicks = 0;
                    applyMaxHealthDecay(player);
                }
            }
        }
    }

    /**
     * Picks the highest threshold reached, e.g. 20000 ticks is at least 18000 but under 24000,
     * giving phase 2; phases 5 to 7 never come from time.
     */
    private static Phase getTimeBasedPhase(int elapsedTicks) {
        // Phase thresholds in ticks
        // 15 minutes = 18000 ticks
        // 20 minutes = 24000 ticks
        // 60 minutes = 72000 ticks

        int phase4Threshold = 72000;  // 60 minutes
        int phase3Threshold = 24000;  // 20 minutes
        int phase2Threshold = 18000;  // 15 minutes

        if (elapsedTicks >= phase4Threshold) {
            return Phase.PHASE_4;
        } else if (elapsedTicks >= phase3Threshold) {
            return Phase.PHASE_3;
        } else if (elapsedTicks >= phase2Threshold) {
            return Phase.PHASE_2;
        } else {
            return Phase.PHASE_1;
        }
    }

    /**
     * Restarting the decay timer measures the new interval from the transition instead of carrying
     * over the old phase's partial count.
     */
    private static void transitionToPhase(ServerPlayer player, PlayerPhaseData data, Phase newPhase) {
        data.currentPhase = newPhase;
        data.decayTimerTicks = 0; // Reset timer on phase change

        // Send phase message
        String messageKey = getPhaseMessageKey(newPhase);
        if (messageKey != null) {
            player.sendSystemMessage(Component.translatable(messageKey));
        }

        LOGGER.info("{} phase changed to {}", player.getName().getString(), newPhase.name());
    }

    /**
     * Phase 1 has no key, so a transition into it would send no chat message.
     */
    private static String getPhaseMessageKey(Phase phase) {
        return switch (phase) {
            case PHASE_2 -> "message.vital_reap.phase_2";
            case PHASE_3 -> "message.vital_reap.phase_3";
            case PHASE_4 -> "message.vital_reap.phase_4";
            case PHASE_5 -> "message.vital_reap.phase_5";
            case PHASE_6 -> "message.vital_reap.phase_6";
            case PHASE_7 -> "message.vital_reap.phase_7";
            default -> null;
        };
    }

    /**
     * Removes 1 from the base and clamps health to it; at a base of 1 or less it leaves the base
     * alone and damages the player instead.
     */
    private static void applyMaxHealthDecay(ServerPlayer player) {
        AttributeInstance maxHealthAttr = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealthAttr == null) {
            return;
        }

        double currentBase = maxHealthAttr.getBaseValue();

        // Kill player if max health would go to 0
        if (currentBase <= 1.0) {
            // Skips players already dead and awaiting respawn.
            if (!player.isAlive()) {
                return;
            }

            // 100 generic damage far exceeds a base max HP of 1 or less, and the base itself is
            // left unchanged.
            player.hurtServer(player.level(), player.damageSources().generic(), 100.0f);
            return;
        }

        double newBase = currentBase - 1.0;

        maxHealthAttr.setBaseValue(newBase);

        // E.g. base 6 with health 6 becomes base 5 and health 5.
        if (player.getHealth() > (float) newBase) {
            player.setHealth((float) newBase);
        }
    }

    private static boolean hasBlazeRod(Player player) {
        return player.getInventory().hasAnyMatching(stack -> stack.is(Items.BLAZE_ROD));
    }

    private static boolean isInEnd(ServerPlayer player) {
        return Level.END.equals(player.level().dimension());
    }

    /**
     * Two groups get the flag: every player in the level where the dragon died, and the crediting
     * killer even if elsewhere; the flag check stops a player in both groups from being messaged
     * twice.
     */
    private static void handleDragonDefeated(EnderDragon dragon, DamageSource damageSource) {
        // Stop decay for all players in the dragon's level
        if (dragon.level() instanceof ServerLevel serverLevel) {
            for (ServerPlayer player : serverLevel.players()) {
                PlayerPhaseData data = getOrCreatePhaseData(player);
                if (!data.dragonDefeated) {
                    data.dragonDefeated = true;
                    player.sendSystemMessage(Component.translatable("message.vital_reap.dragon_defeated"));
                    LOGGER.info("{} dragon defeated - max HP decay stopped",
                        player.getName().getString());
                }
            }
        }

        // Also handle if killed by a specific player
        Entity killer = damageSource.getEntity();
        if (killer instanceof ServerPlayer player) {
            PlayerPhaseData data = getOrCreatePhaseData(player);
            if (!data.dragonDefeated) {
                data.dragonDefeated = true;
                player.sendSystemMessage(Component.translatable("message.vital_reap.dragon_defeated"));
                LOGGER.info("{} dragon defeated - max HP decay stopped",
                    player.getName().getString());
            }
        }
    }

}
