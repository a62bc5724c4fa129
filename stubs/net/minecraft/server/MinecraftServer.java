// Stand-in for Minecraft's dedicated server: an overworld and the End, players, ticks (20 a second), and a console
// whose commands also stand in for what players do. It fires the Fabric API events.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final ServerLevel overworld = new ServerLevel(this, "overworld");
    private final Map<String, ServerLevel> levels = Map.of("overworld", overworld, Level.END, new ServerLevel(this, Level.END));

    public PlayerList getPlayerList() {
        // A new snapshot each call, unlike the game, whose PlayerList and its player list are
        // live, so a copy already taken misses players added later.
        return new PlayerList(List.copyOf(players.values()));
    }

    /** Starts, runs a console command a line until "stop" or the end of the input, then stops. */
    public static void run(BufferedReader console) throws IOException {
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTING.invoke(listener -> listener.accept(server));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.execute(line.trim().split("\\s+"));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                System.out.println("Missing or bad number in: " + line);
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoke(listener -> listener.accept(server));
    }

    private void execute(String[] args) {
        ServerPlayer player = args[0].matches("give|kill|damage|tp|respawn") ? player(args[1]) : null;
        switch (args[0]) {
            case "join" -> {
                // Joining again while online: a reconnect
                ServerPlayer joined = players.computeIfAbsent(args[1], name -> new ServerPlayer(name, UUID.randomUUID(), overworld));
                ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(joined);
                ServerPlayConnectionEvents.JOIN.invoke(listener -> listener.onPlayReady(handler, null, this));
            }
            case "give" -> player.getInventory().items.add(new ItemStack(args[2]));
            case "kill" -> {
                float maxHealth = Float.parseFloat(args[3]);
                LivingEntity mob = args[2].equals("ender_dragon") ? new EnderDragon(player.level(), maxHealth)
                        : new LivingEntity(new EntityType(args[2]), player.level(), maxHealth);
                mob.hurtServer(player.level(), new DamageSource(player), maxHealth);
            }
            case "damage" -> player.hurtServer(player.level(), player.damageSources().generic(), Float.parseFloat(args[2]));
            case "tp" -> {
                if (!levels.containsKey(args[2])) throw new IllegalArgumentException("Unknown level: " + args[2]);
                player.setServerLevel(levels.get(args[2]));
            }
            case "respawn" -> {
                // As the game does: a new player, made at default max health, is given the old base max health
                ServerPlayer respawned = new ServerPlayer(args[1], player.getUUID(), overworld);
                respawned.getAttribute(Attributes.MAX_HEALTH).setBaseValue(baseMaxHealth(player));
                players.put(args[1], respawned);
                ServerPlayerEvents.AFTER_RESPAWN.invoke(listener -> listener.afterRespawn(player, respawned, false));
            }
            case "tick" -> {
                for (int i = Integer.parseInt(args[1]); i > 0; i--) {
                    // Only END_SERVER_TICK fires; nothing else changes between ticks, with no
                    // natural regeneration or hunger as in the game.
                    ServerTickEvents.END_SERVER_TICK.invoke(listener -> listener.accept(this));
                }
            }
            case "list" -> players.values().forEach(each -> System.out.println(each.getName().getString() + ": " + each.getHealth()
                    + "/" + baseMaxHealth(each) + " health, " + each.level().dimension() + ", " + (each.isAlive() ? "alive" : "dead")));
            default -> throw new IllegalArgumentException("Unknown command: " + args[0]);
        }
    }

    private ServerPlayer player(String name) {
        if (!players.containsKey(name)) throw new IllegalArgumentException("Unknown player: " + name);
        return players.get(name);
    }

    private static double baseMaxHealth(ServerPlayer player) {
        return player.getAttribute(Attributes.MAX_HEALTH).getBaseValue();
    }
}
