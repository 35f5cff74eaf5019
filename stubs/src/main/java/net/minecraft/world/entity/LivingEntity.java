// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.LivingEntity): an entity holding items
// in its hands.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Concrete here, whereas Minecraft's LivingEntity is abstract.
 */
public class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;

    public LivingEntity(Level level) {
        super(level);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return mainHand;
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        if (hand == InteractionHand.MAIN_HAND) mainHand = value;
        else offHand = value;
    }
}
