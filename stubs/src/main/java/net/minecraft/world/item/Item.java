// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.Item): an item type (compared by identity).
package net.minecraft.world.item;

public class Item {
    public Item() {
    }

    public Item(Properties properties) {
    }

    public static class Properties {
    }
}
