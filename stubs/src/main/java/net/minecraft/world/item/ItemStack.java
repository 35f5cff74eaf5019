// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ItemStack): an item with an optional NBT tag.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class ItemStack {
    private static final Item NOTHING = new Item();
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(NOTHING);

    private final Item item;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this.item = item == null ? NOTHING : item;
    }

    /** getItem */
    public Item m_41720_() {
        return item;
    }

    public boolean isEmpty() {
        return item == NOTHING;
    }

    /** getTag: null when the stack has none */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
}
