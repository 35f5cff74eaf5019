// Stand-in for TaCZ (com.tacz.guns.entity.EntityKineticBullet): a TaCZ bullet. Its tick (hook target m_8119_) runs
// baseTick, then moves it by its motion; when that path hits a block it stops at the hit point and is removed.
// A removed bullet is not ticked again.
package com.tacz.guns.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class EntityKineticBullet extends Projectile {
    public EntityKineticBullet(Level level) {
        super(level);
    }

    @Override
    public void m_8119_() {
        if (m_213877_()) return;
        m_6075_();
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        if (from.m_82557_(to) > 0.0) {
            BlockHitResult hit = m_9236_().m_45547_(
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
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
