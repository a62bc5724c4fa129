// Stand-in for Minecraft's ServerPlayer: messages sent to it print on the console.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(String name, UUID uuid, ServerLevel level) {
        super(name, level);
        this.uuid = uuid;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public void setServerLevel(ServerLevel level) {
        this.level = level;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[" + getName().getString() + "] " + message.getString());
    }

    public DamageSources damageSources() {
        // A new DamageSources each call, where the game returns its level's shared one.
        return new DamageSources();
    }
}
