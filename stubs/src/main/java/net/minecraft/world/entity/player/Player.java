// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Player): a player, eyes 1.62 above the feet.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    protected Player(Level level) {
        super(level);
        setEyeHeight(1.62F);
    }
}
