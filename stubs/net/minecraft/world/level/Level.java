// Stand-in for Minecraft's Level: a dimension by its name; the server side only.
package net.minecraft.world.level;

public class Level {
    public static final String END = "the_end";

    private final String dimension;

    public Level(String dimension) {
        this.dimension = dimension;
    }

    public String dimension() {
        return dimension;
    }

    /**
     * Always false here; the game's client levels return true.
     */
    public boolean isClientSide() {
        return false;
    }
}
