// Stand-in for Forge 1.20.1 (net.minecraftforge.fml.LogicalSide): which logical side an event belongs to.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
