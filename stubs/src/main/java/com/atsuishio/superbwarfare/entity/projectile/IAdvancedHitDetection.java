// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.entity.projectile.IAdvancedHitDetection): SBW's block
// ray trace. rayTraceBlocksWithFluid walks the blocks along the clip and answers the first block hit that the
// ignore predicate does not skip (a MISS BlockHitResult at the clip's end when none), paired with the positions
// of the skipped non-air blocks the ray passed through before it.
package com.atsuishio.superbwarfare.entity.projectile;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public interface IAdvancedHitDetection {
    static Pair<HitResult, List<BlockPos>> rayTraceBlocksWithFluid(Level level, ClipContext context,
                                                                   Predicate<BlockState> ignore) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        List<BlockPos> skipped = new ArrayList<>();
        BlockHitResult hit = BlockGetter.m_151361_(from, to, context, (clip, pos) -> {
            BlockState state = level.m_8055_(pos);
            if (ignore != null && ignore.test(state)) {
                if (!state.m_60795_()) skipped.add(pos);
                return null;
            }
            return state.m_60812_(level, pos).m_83220_(from, to, pos);
        }, clip -> {
            Vec3 back = from.m_82546_(to);
            return BlockHitResult.m_82426_(to, Direction.getNearest(back.f_82479_, back.f_82480_, back.f_82481_),
                    BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
        });
        return Pair.of(hit, skipped);
    }
}
