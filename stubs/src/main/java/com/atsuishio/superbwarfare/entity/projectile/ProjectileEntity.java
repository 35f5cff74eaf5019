// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity): an SBW bullet with
// host-set penetrating / beast flags and tracer colour. Its tick moves it by its motion through blocks tagged
// BULLET_IGNORE; a non-penetrating bullet stops at the first other block it hits and is removed.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.init.ModTags;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileEntity extends Projectile implements IBulletProperties {
    private boolean penetrating;
    private boolean beast;
    private float[] rgb;

    public ProjectileEntity(Level level) {
        super(level);
    }

    public boolean isPenetrating() {
        return penetrating;
    }

    public boolean isBeast() {
        return beast;
    }

    @Override
    public float[] getRGB() {
        return rgb == null ? null : rgb.clone();
    }

    public void setPenetrating(boolean penetrating) {
        this.penetrating = penetrating;
    }

    public void setBeast(boolean beast) {
        this.beast = beast;
    }

    /** Host: tracer colour, components in 0..1. */
    public void setRGB(float red, float green, float blue) {
        this.rgb = new float[] {red, green, blue};
    }

    @Override
    public void m_8119_() {
        if (m_213877_()) return;
        m_6075_();
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        if (!penetrating && from.m_82557_(to) > 0.0) {
            HitResult hit = IAdvancedHitDetection.rayTraceBlocksWithFluid(m_9236_(),
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this),
                    state -> state.m_204336_(ModTags.Blocks.BULLET_IGNORE)).getFirst();
            if (hit.m_6662_() != HitResult.Type.MISS) {
                Vec3 point = hit.m_82450_();
                m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
                m_146870_();
                return;
            }
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
    }
}
