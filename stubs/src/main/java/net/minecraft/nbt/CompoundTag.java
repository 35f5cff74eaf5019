// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.CompoundTag): a map of named string values.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    /** putString */
    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    /** getString: "" when absent or not a string */
    public String m_128461_(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    /** contains */
    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }
}
