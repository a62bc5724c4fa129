// Stand-in for Minecraft's Player: base max health 20 and health 20 when new.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();

    public Player(String name, Level level) {
        super(new EntityType("player"), level, 20.0);
        this.name = name;
    }

    public Component getName() {
        return new Component(name);
    }

    public Inventory getInventory() {
        return inventory;
    }
}
