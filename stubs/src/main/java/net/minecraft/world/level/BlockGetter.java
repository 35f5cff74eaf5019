// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.BlockGetter): block lookup plus the voxel
// ray trace (clip) that walks the blocks a segment passes through.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    /** getBlockState */
    BlockState m_8055_(BlockPos pos);

    /** clip: the first block face the segment hits, or a MISS at the segment's end. */
    default BlockHitResult m_45547_(ClipContext context) {
        return m_151361_(context.m_45702_(), context.m_45693_(), context, (ctx, pos) -> {
            VoxelShape shape = ctx.getBlockShape(m_8055_(pos), this, pos);
            return shape.m_83220_(ctx.m_45702_(), ctx.m_45693_(), pos);
        }, ctx -> {
            Vec3 back = ctx.m_45702_().m_82546_(ctx.m_45693_());
            Vec3 end = ctx.m_45693_();
            return BlockHitResult.m_82426_(end, Direction.getNearest(back.f_82479_, back.f_82480_, back.f_82481_),
                    BlockPos.m_274561_(end.f_82479_, end.f_82480_, end.f_82481_));
        });
    }

    /**
     * traverseBlocks: visits, in order along the segment, every block the segment from-to passes
     * through (Amanatides-Woo voxel walk) and returns the first non-null tester answer, or
     * onFail's answer when none gives one.
     */
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester,
            Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        // Both ends are pushed out by a tiny amount so blocks touching the ends are visited.
        double ex = (to.f_82479_ - from.f_82479_) * 1.0E-7D;
        double ey = (to.f_82480_ - from.f_82480_) * 1.0E-7D;
        double ez = (to.f_82481_ - from.f_82481_) * 1.0E-7D;
        double startX = from.f_82479_ - ex, startY = from.f_82480_ - ey, startZ = from.f_82481_ - ez;
        double dx = to.f_82479_ + ex - startX, dy = to.f_82480_ + ey - startY, dz = to.f_82481_ + ez - startZ;

        int x = (int) Math.floor(startX);
        int y = (int) Math.floor(startY);
        int z = (int) Math.floor(startZ);
        T result = tester.apply(context, new BlockPos(x, y, z));
        if (result != null) return result;

        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double nextX = stepX == 0 ? Double.MAX_VALUE
                : deltaX * (stepX > 0 ? 1.0D - (startX - Math.floor(startX)) : startX - Math.floor(startX));
        double nextY = stepY == 0 ? Double.MAX_VALUE
                : deltaY * (stepY > 0 ? 1.0D - (startY - Math.floor(startY)) : startY - Math.floor(startY));
        double nextZ = stepZ == 0 ? Double.MAX_VALUE
                : deltaZ * (stepZ > 0 ? 1.0D - (startZ - Math.floor(startZ)) : startZ - Math.floor(startZ));

        while (nextX <= 1.0D || nextY <= 1.0D || nextZ <= 1.0D) {
            if (nextX < nextY && nextX < nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
            result = tester.apply(context, new BlockPos(x, y, z));
            if (result != null) return result;
        }
        return onFail.apply(context);
    }
}
