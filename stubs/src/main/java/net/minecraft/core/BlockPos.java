// Stand-in for Minecraft 1.20.1 (net.minecraft.core.BlockPos): immutable integer block position.
package net.minecraft.core;

public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** containing: the block that holds the point */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getX */
    public int m_123341_() { return x; }

    /** getY */
    public int m_123342_() { return y; }

    /** getZ */
    public int m_123343_() { return z; }

    public BlockPos relative(Direction direction) {
        return new BlockPos(x + direction.m_122429_(), y + direction.m_122430_(), z + direction.m_122431_());
    }

    @Override
    public boolean equals(Object other) {
        // In Minecraft, BlockPos extends Vec3i; this stub has no superclass, so equals matches
        // only another BlockPos.
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
