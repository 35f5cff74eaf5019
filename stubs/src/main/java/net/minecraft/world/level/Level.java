// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.Level): a world holding the blocks the
// host placed (air elsewhere) and the game time.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Level implements LevelAccessor {
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    @Override
    public boolean m_5776_() {
        return clientSide;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** Host: sets the game time in ticks. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    /** setBlock: places the state (air removes the block); flags are ignored. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (state == null || state.m_60795_()) return blocks.remove(pos) != null;
        return blocks.put(pos, state) != state;
    }
}
