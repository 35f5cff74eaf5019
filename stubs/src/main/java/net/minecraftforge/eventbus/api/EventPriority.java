// Stand-in for Forge 1.20.1 (net.minecraftforge.eventbus.api.EventPriority): listener order, highest first.
package net.minecraftforge.eventbus.api;

/**
 * Adds toNeo, which Forge lacks, mapping each constant to NeoForge's same-named priority.
 */
public enum EventPriority {
    HIGHEST(net.neoforged.bus.api.EventPriority.HIGHEST),
    HIGH(net.neoforged.bus.api.EventPriority.HIGH),
    NORMAL(net.neoforged.bus.api.EventPriority.NORMAL),
    LOW(net.neoforged.bus.api.EventPriority.LOW),
    LOWEST(net.neoforged.bus.api.EventPriority.LOWEST);

    private final net.neoforged.bus.api.EventPriority neo;

    EventPriority(net.neoforged.bus.api.EventPriority neo) {
        this.neo = neo;
    }

    public net.neoforged.bus.api.EventPriority toNeo() {
        return neo;
    }
}
