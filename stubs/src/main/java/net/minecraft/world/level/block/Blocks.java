// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Blocks): the block constants the
// mod and the hosts use.
package net.minecraft.world.level.block;

public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = new Block("minecraft:air");
    /** STONE */
    public static final Block f_50069_ = new Block("minecraft:stone");
    /** A block SBW's bullet-ignore rule keeps solid (compared by identity). */
    public static final Block f_50166_ = new Block("minecraft:block_f_50166_");
    /** A second block SBW's bullet-ignore rule keeps solid (compared by identity). */
    public static final Block f_50376_ = new Block("minecraft:block_f_50376_");

    private Blocks() {
    }
}
