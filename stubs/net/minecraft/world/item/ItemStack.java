// Stand-in for Minecraft's ItemStack: a stack of one item, named as in Items.
package net.minecraft.world.item;

public record ItemStack(String item) {
    public boolean is(String other) {
        return item.equals(other);
    }
}
