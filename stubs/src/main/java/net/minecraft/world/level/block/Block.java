// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Block): a block type with a name,
// the block tags the host gives it and one default state.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private final BlockState defaultState;

    @SafeVarargs
    public Block(String name, TagKey<Block>... tags) {
        this.name = name;
        Collections.addAll(this.tags, tags);
        this.defaultState = new BlockState(this);
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
