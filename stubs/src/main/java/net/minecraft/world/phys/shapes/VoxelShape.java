// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.shapes.VoxelShape): one block-local box
// (or nothing) that segments can be clipped against.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * This stub holds a single box, unlike Minecraft, where VoxelShape is abstract and may combine
 * several boxes, and where clip keeps the nearest hit among them.
 */
public class VoxelShape {
    /**
     * Minecraft offers these two shapes as Shapes.empty() and Shapes.block(), not as constants on
     * VoxelShape.
     */
    public static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);
    public static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);

    private final double minX, minY, minZ, maxX, maxY, maxZ;

    /** A box in block-local coordinates (0..1 for a full cube). */
    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public boolean isEmpty() {
        return minX >= maxX || minY >= maxY || minZ >= maxZ;
    }

    /**
     * clip: the first point where the segment from-to enters this shape placed at pos, with the
     * entered face, or null. A segment that starts inside gives an inside hit just after its start.
     */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        if (dx * dx + dy * dy + dz * dz < 1.0E-7D) return null;
        double ox = pos.m_123341_(), oy = pos.m_123342_(), oz = pos.m_123343_();
        double x0 = ox + minX, y0 = oy + minY, z0 = oz + minZ;
        double x1 = ox + maxX, y1 = oy + maxY, z1 = oz + maxZ;

        Vec3 probe = new Vec3(from.f_82479_ + dx * 0.001D, from.f_82480_ + dy * 0.001D, from.f_82481_ + dz * 0.001D);
        if (probe.f_82479_ >= x0 && probe.f_82479_ < x1 && probe.f_82480_ >= y0 && probe.f_82480_ < y1
                && probe.f_82481_ >= z0 && probe.f_82481_ < z1) {
            return new BlockHitResult(probe, Direction.getNearest(dx, dy, dz).getOpposite(), pos, true);
        }

        double enter = 0.0D;
        double exit = 1.0D;
        Direction face = null;
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {dx, dy, dz};
        double[] low = {x0, y0, z0};
        double[] high = {x1, y1, z1};
        Direction[] lowFace = {Direction.WEST, Direction.DOWN, Direction.NORTH};
        Direction[] highFace = {Direction.EAST, Direction.UP, Direction.SOUTH};
        for (int axis = 0; axis < 3; axis++) {
            if (delta[axis] == 0.0D) {
                if (start[axis] < low[axis] || start[axis] > high[axis]) return null;
                continue;
            }
            double tLow = (low[axis] - start[axis]) / delta[axis];
            double tHigh = (high[axis] - start[axis]) / delta[axis];
            double near = Math.min(tLow, tHigh);
            double far = Math.max(tLow, tHigh);
            if (near > enter || face == null && near >= enter) {
                enter = near;
                face = delta[axis] > 0.0D ? lowFace[axis] : highFace[axis];
            }
            exit = Math.min(exit, far);
            if (enter > exit) return null;
        }
        if (face == null || enter < 0.0D || enter > 1.0D) return null;
        Vec3 point = new Vec3(from.f_82479_ + dx * enter, from.f_82480_ + dy * enter, from.f_82481_ + dz * enter);
        return new BlockHitResult(point, face, pos, false);
    }
}
