// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.data.gun.GunData): the state of one gun (a held gun
// stack or a vehicle weapon): id, attachments, ammo, fire index, shoot timer, heat and properties, all as the host
// sets them. A stack's data is kept per stack instance.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.data.gun.value.AttachmentType;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;

public class GunData {
    private static final Map<ItemStack, GunData> BY_STACK = Collections.synchronizedMap(new WeakHashMap<>());

    public final String id;
    public final Attachments attachment = new Attachments();
    public final IntValue ammo = new IntValue();
    public final IntValue fireIndex = new IntValue();
    public final IntValue shootTimer = new IntValue();
    public final DoubleValue heat = new DoubleValue();
    private final Map<GunProp<?>, Object> properties = new HashMap<>();

    public GunData(String id) {
        this.id = id;
    }

    /** The data of this stack (created on first use with the id of its GunItem, else ""). */
    public static GunData from(ItemStack stack) {
        return BY_STACK.computeIfAbsent(stack,
                key -> new GunData(key.m_41720_() instanceof GunItem gun ? gun.getGunId() : ""));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GunProp<T> property) {
        Object value = properties.get(property);
        return value == null ? property.defaultValue() : (T) value;
    }

    /** Host: sets a property. */
    public <T> GunData set(GunProp<T> property, T value) {
        properties.put(property, value);
        return this;
    }

    public static final class Attachments {
        private final Map<AttachmentType, Integer> values = new EnumMap<>(AttachmentType.class);

        public int get(AttachmentType type) {
            return values.getOrDefault(type, 0);
        }

        /** Host: installs the attachment variant in the slot (0 = none). */
        public void set(AttachmentType type, int value) {
            values.put(type, value);
        }
    }

    public static final class IntValue {
        private int value;

        public int get() {
            return value;
        }

        public void set(int value) {
            this.value = value;
        }
    }

    public static final class DoubleValue {
        private double value;

        public double get() {
            return value;
        }

        public void set(double value) {
            this.value = value;
        }
    }
}
