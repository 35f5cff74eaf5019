// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.LevelAccessor): a level seen by events.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    /** isClientSide */
    boolean m_5776_();
}
