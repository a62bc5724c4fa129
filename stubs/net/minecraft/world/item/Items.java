// Stand-in for Minecraft's Items: the one item the mod looks for.
package net.minecraft.world.item;

public final class Items {
    public static final String BLAZE_ROD = "blaze_rod";
}
