// Stand-in for Minecraft's Inventory.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    /**
     * Grows freely; the game's has 36 slots.
     */
    public final List<ItemStack> items = new ArrayList<>();

    public boolean hasAnyMatching(Predicate<ItemStack> predicate) {
        return items.stream().anyMatch(predicate);
    }
}
