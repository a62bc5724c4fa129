// Stand-in for Minecraft's DamageSources: generic damage has no attacker.
package net.minecraft.world.damagesource;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource(null);
    }
}
