package com.vallevia.gunfirelight.compat;

import com.atsuishio.superbwarfare.client.lighting.ProjectileLightHelper;
import com.atsuishio.superbwarfare.config.server.ProjectileConfig;
import com.atsuishio.superbwarfare.entity.projectile.IAdvancedHitDetection;
import com.atsuishio.superbwarfare.entity.projectile.IBulletProperties;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModTags;
import com.vallevia.gunfirelight.GunfireConfig;
import com.vallevia.gunfirelight.source.BulletLightEnvelope;
import com.vallevia.gunfirelight.source.GunfireLightApi;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * Client-side lights that follow SBW projectiles (and any projectile carrying an SBW trail light).
 * Each tracked projectile gets one light at its interpolated position; the light fades out after a
 * block impact found by a per-tick clip, or after the projectile is removed.
 */
public final class SbwProjectileLights {
    /**
     * Keyed by entity instance, not equals(). An entry lives until its fade ends, its level
     * changes, its join is cancelled, or clear() runs.
     */
    private static final IdentityHashMap<Entity, Flight> FLIGHTS = new IdentityHashMap<>();

    /** Upper bound on tracked projectiles. */
    private static final int MAX_PROJECTILES = 2048;

    /** Tick segments longer than this are not clipped and the light is hidden for the frame. */
    private static final double MAX_SEGMENT_LENGTH = 256.0;

    /**
     * Blocks the visual impact clip passes through: SBW's bullet-ignore tag minus two blocks. With
     * block destruction on, destroyable blocks stop the clip too.
     */
    private static final Predicate<BlockState> IGNORE = state -> state.m_204336_(ModTags.Blocks.BULLET_IGNORE)
            && !state.m_60713_(Blocks.f_50166_) && !state.m_60713_(Blocks.f_50376_);
    private static final Predicate<BlockState> IGNORE_WITH_DESTRUCTION =
            IGNORE.and(state -> !state.m_204336_(ModTags.Blocks.BULLET_CAN_DESTROY));

    // Clip budget per game tick.
    private static final int MAX_CLIPS_PER_TICK = 64;
    /**
     * Long.MIN_VALUE differs from any real game time, so the first clip after start or clear()
     * resets the counter.
     */
    private static long clipTick = Long.MIN_VALUE;
    private static int clipsThisTick;

    private SbwProjectileLights() {
    }

    public static void join(EntityJoinLevelEvent join) {
        Minecraft mc = Minecraft.m_91087_();
        Entity entity = join.getEntity();

        // Cancelled joins and joins to any level but the client's current one get no light.
        if (join.isCanceled() || join.getLevel() != mc.f_91073_) return;
        // A second join of the same instance is ignored. At 2048 tracked entries, new projectiles
        // get no light.
        if (FLIGHTS.containsKey(entity) || FLIGHTS.size() >= MAX_PROJECTILES) return;
        if (!GunfireConfig.BULLET_ENABLED.get()) return;

        // SBW's own projectiles...
        if (!(entity instanceof ProjectileEntity)) {
            // ...or any other entity that carries an SBW trail light.
            if (ProjectileLightHelper.getTrailLight(entity) == null) return;
        }

        Flight flight = new Flight(entity);
        // Kept until the first update, so a join that gets cancelled later drops the light.
        flight.pendingJoin = join;
        refreshColor(flight);
        FLIGHTS.put(entity, flight);
    }

    private static void refreshColor(Flight flight) {
        // The color is read at most once per value of f_19797_.
        if (flight.colorTick == flight.entity.f_19797_) return;
        flight.colorTick = flight.entity.f_19797_;
        // Takes the bullet's own color when it reports a valid one; otherwise the default stays.
        if (flight.entity instanceof IBulletProperties properties) {
            float[] rgb = properties.getRGB();
            if (rgb != null && rgb.length >= 3
                    && valid(rgb[0]) && valid(rgb[1]) && valid(rgb[2])) {
                flight.r = rgb[0];
                flight.g = rgb[1];
                flight.b = rgb[2];
            }
        }
    }

    /** Starts the fade-out when a tracked projectile leaves the client level. */
    public static void leave(EntityLeaveLevelEvent leave) {
        if (leave.getLevel() != Minecraft.m_91087_().f_91073_) return;
        Flight flight = FLIGHTS.get(leave.getEntity());
        // The value is passed as finish's partialTick, so finishedAt uses the same scale as
        // smoothTime in update.
        if (flight != null) finish(flight, Minecraft.m_91087_().m_91296_());
    }

    public static void update(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !GunfireConfig.BULLET_ENABLED.get()) {
            // Losing the level or disabling bullet lights removes every light and resets the clip
            // budget.
            clear();
            return;
        }

        // Game time in seconds, interpolated within the tick.
        double smoothTime = (mc.f_91073_.m_46467_() + partialTick) * 0.05;
        float radius = GunfireConfig.BULLET_RADIUS.get().floatValue();
        float intensity = GunfireConfig.BULLET_INTENSITY.get().floatValue();

        Iterator<Flight> it = FLIGHTS.values().iterator();
        while (it.hasNext()) {
            Flight flight = it.next();
            Entity entity = flight.entity;
            // The entity moved to another level, or its join was cancelled after tracking began:
            // the light and the entry both go.
            if (entity.m_9236_() != mc.f_91073_
                    || (flight.pendingJoin != null && flight.pendingJoin.isCanceled())) {
                GunfireLightApi.remove(flight.handle);
                it.remove();
                continue;
            }
            // A cancellation seen after the first update no longer drops the entry.
            flight.pendingJoin = null;
            if (!flight.finished) refreshColor(flight);
            if (!prepareVisualSegment(flight, mc)) {
                // The light is hidden for this frame only. With the handle reset to 0, a later
                // frame creates a new light, and the entry stays.
                GunfireLightApi.remove(flight.handle);
                flight.handle = 0L;
                continue;
            }

            // A removed projectile starts its fade here too, whether or not leave() saw it.
            if (entity.m_213877_() && !flight.finished) finish(flight, partialTick);

            float brightness = intensity;
            if (flight.impactKnown) {
                // Before the impact time the light follows the clipped segment. After it, the
                // light is pinned to the hit point and fades.
                if (smoothTime >= flight.impactAt) {
                    flight.x = flight.hx;
                    flight.y = flight.hy;
                    flight.z = flight.hz;
                    brightness *= BulletLightEnvelope.terminal(smoothTime - flight.impactAt,
                            GunfireConfig.BULLET_FADE_SECONDS.get().floatValue());
                } else {
                    flight.x = lerp(flight.sx, flight.ex, partialTick);
                    flight.y = lerp(flight.sy, flight.ey, partialTick);
                    flight.z = lerp(flight.sz, flight.ez, partialTick);
                }
            } else if (flight.finished) {
                // The position stays wherever finish() left it.
                brightness *= BulletLightEnvelope.terminal(smoothTime - flight.finishedAt,
                        GunfireConfig.BULLET_FADE_SECONDS.get().floatValue());
            } else {
                // A factor of 1.0 puts the light at the current position when f_19797_ is 0,
                // ignoring the first value.
                flight.x = lerp(entity.f_19854_, entity.m_20185_(),
                        entity.f_19797_ == 0 ? 1.0F : partialTick);
                flight.y = lerp(entity.f_19855_, entity.m_20186_(),
                        entity.f_19797_ == 0 ? 1.0F : partialTick);
                flight.z = lerp(entity.f_19856_, entity.m_20189_(),
                        entity.f_19797_ == 0 ? 1.0F : partialTick);
            }

            // A brightness of zero or less drops the entry for good; it is not just hidden.
            if (brightness <= 0f) {
                GunfireLightApi.remove(flight.handle);
                it.remove();
                continue;
            }

            if (!pastMuzzle(flight)) {
                GunfireLightApi.remove(flight.handle);
                flight.handle = 0L;
                continue;
            }

            // When update reports false, a new light is created and its handle kept. A handle of 0
            // reaches this path after any hide.
            if (!GunfireLightApi.update(flight.handle, flight.x, flight.y, flight.z, radius,
                    flight.r, flight.g, flight.b, brightness)) {
                flight.handle = GunfireLightApi.create(flight.x, flight.y, flight.z, radius,
                        flight.r, flight.g, flight.b, brightness, Double.POSITIVE_INFINITY, false, 1);
            }
        }
    }

    /**
     * Hides the light until the projectile has passed the plane through the shooter's muzzle,
     * perpendicular to the shot direction. Once passed, the gate stays open.
     *
     * <p>When no muzzle is found, the light shows unless the shooter is or rides a vehicle; such
     * projectiles show once they are older than one tick.
     */
    private static boolean pastMuzzle(Flight flight) {
        if (flight.exitedMuzzle) return true;
        if (flight.muzzle == null) {
            Entity shooter = flight.entity instanceof Projectile projectile
                    ? projectile.m_19749_() : null; // Projectile.getOwner
            flight.muzzle = SbwVehicleLights.projectileMuzzle(shooter, flight.spawn);
            if (flight.muzzle == null) {
                // With no muzzle, the gate opens for good once f_19797_ exceeds 1. Until then only
                // projectiles tied to a vehicle are hidden, and the lookup is repeated every
                // frame.
                if (flight.entity.f_19797_ > 1) flight.exitedMuzzle = true;
                boolean vehicleOwned = shooter instanceof VehicleEntity
                        || (shooter != null && shooter.m_20202_() instanceof VehicleEntity);
                return flight.exitedMuzzle || !vehicleOwned;
            }
            Vec3 velocity = flight.entity.m_20184_();
            double speed = Math.sqrt(velocity.f_82479_ * velocity.f_82479_
                    + velocity.f_82480_ * velocity.f_82480_ + velocity.f_82481_ * velocity.f_82481_);
            // A zero or non-finite velocity gives no direction. The muzzle is reset so the lookup
            // is retried next frame, and the light stays hidden meanwhile.
            if (!Double.isFinite(speed) || speed < 1.0E-8) {
                flight.muzzle = null;
                return false;
            }
            // The shot direction is captured once together with the muzzle.
            flight.nx = velocity.f_82479_ / speed;
            flight.ny = velocity.f_82480_ / speed;
            flight.nz = velocity.f_82481_ / speed;
        }
        // This is a projection onto the shot direction. Example: with the muzzle at the origin and
        // direction (1,0,0), a light at x = -0.3 gives -0.3 and stays hidden.
        double signedDistance = (flight.x - flight.muzzle.f_82479_) * flight.nx
                + (flight.y - flight.muzzle.f_82480_) * flight.ny
                + (flight.z - flight.muzzle.f_82481_) * flight.nz;
        if (signedDistance < 0.0) return false;
        flight.exitedMuzzle = true;
        flight.muzzle = null;
        return true;
    }

    /**
     * Clips an SBW projectile's last tick segment against blocks, once per tick, to find where its
     * light should stop. Returns {@code false} when the light should be hidden this frame: the
     * segment is too long or not finite, both ends are out of range, or the clip budget is used up.
     */
    private static boolean prepareVisualSegment(Flight flight, Minecraft mc) {
        Entity entity = flight.entity;
        // These projectiles are not clipped and stay visible: impact already found, already
        // fading, not an SBW ProjectileEntity, penetrating, beast, or f_19797_ of 0.
        if (flight.impactKnown || flight.finished
                || !(entity instanceof ProjectileEntity projectile)
                || projectile.isPenetrating() || projectile.isBeast()
                || entity.f_19797_ == 0) {
            return true;
        }

        Vec3 start = new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_);
        Vec3 end = entity.m_20182_();
        // The same tick and the same end point were already clipped, so the stored segment is
        // reused.
        if (flight.checkedTick == entity.f_19797_
                && flight.ex == end.f_82479_ && flight.ey == end.f_82480_
                && flight.ez == end.f_82481_) {
            return true;
        }

        // This is the squared length, so the limit below is 256² = 65536.
        double lengthSquared = start.m_82557_(end);
        if (!Double.isFinite(lengthSquared) || lengthSquared > MAX_SEGMENT_LENGTH * MAX_SEGMENT_LENGTH) {
            return false;
        }

        // Skip segments whose ends are both beyond light range of the camera.
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        double horizon = GunfireConfig.MAX_DISTANCE.get().doubleValue()
                + GunfireConfig.BULLET_RADIUS.get().doubleValue();
        // Example: MAX_DISTANCE 64 plus radius 4 gives a horizon of 68. Both ends beyond 68 blocks
        // (squared 4624) hide the light.
        if (eye.m_82557_(start) > horizon * horizon && eye.m_82557_(end) > horizon * horizon) {
            return false;
        }
        // A zero-length segment is not clipped, but it is still stored below.
        if (lengthSquared > 1.0E-8) {
            long now = mc.f_91073_.m_46467_();
            if (clipTick != now) {
                clipTick = now;
                clipsThisTick = 0;
            }
            // The budget is shared by all projectiles in one game tick. Past it the light is
            // hidden, and since checkedTick is not updated, the clip is tried again next frame.
            if (clipsThisTick >= MAX_CLIPS_PER_TICK) return false;
            clipsThisTick++;

            ClipContext clip = new ClipContext(start, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, entity);
            BlockHitResult blockHit = (BlockHitResult) IAdvancedHitDetection.rayTraceBlocksWithFluid(
                    mc.f_91073_, clip,
                    ProjectileConfig.PROJECTILE_DESTROY_BLOCKS.get() ? IGNORE_WITH_DESTRUCTION : IGNORE)
                    .getFirst();
            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                Vec3 impact = blockHit.m_82450_();
                Direction face = blockHit.m_82434_();
                flight.impactKnown = true;
                // Nudged off the hit face so the light sits in front of the block.
                flight.hx = impact.f_82479_ + face.m_122429_() * 0.06;
                flight.hy = impact.f_82480_ + face.m_122430_() * 0.06;
                flight.hz = impact.f_82481_ + face.m_122431_() * 0.06;
                // Both distances are squared, so the square root is the travelled fraction.
                // Example: 4 blocks into a 16-block segment gives √(16/256) = 0.25, so the impact
                // is 0.25 tick (0.0125 s) into the tick.
                double traveledFraction = Math.sqrt(start.m_82557_(impact) / lengthSquared);
                // The clamp keeps rounding from placing the impact outside this tick.
                traveledFraction = Math.max(0.0, Math.min(1.0, traveledFraction));
                flight.impactAt = (mc.f_91073_.m_46467_() + traveledFraction) * 0.05;
            }
        }
        flight.checkedTick = entity.f_19797_;
        flight.sx = start.f_82479_;
        flight.sy = start.f_82480_;
        flight.sz = start.f_82481_;
        flight.ex = end.f_82479_;
        flight.ey = end.f_82480_;
        flight.ez = end.f_82481_;
        return true;
    }

    /**
     * Starts the fade-out from now, unless a last clip finds an impact, which then takes over the
     * fade.
     */
    private static void finish(Flight flight, float partialTick) {
        if (flight.finished || flight.impactKnown) return;
        // A last clip may find an impact, and that impact's fade then takes over from this one.
        boolean visualBasisKnown = prepareVisualSegment(flight, Minecraft.m_91087_());
        if (flight.impactKnown) return;
        flight.finished = true;
        flight.finishedAt = (flight.entity.m_9236_().m_46467_() + partialTick) * 0.05;
        // When the clip hid the light, the last drawn position is kept instead of the entity's.
        if (visualBasisKnown) {
            flight.x = flight.entity.m_20185_();
            flight.y = flight.entity.m_20186_();
            flight.z = flight.entity.m_20189_();
        }
    }

    /** Number of tracked projectiles. */
    public static int tracked() {
        return FLIGHTS.size();
    }

    public static void clear() {
        for (Flight flight : FLIGHTS.values()) GunfireLightApi.remove(flight.handle);
        FLIGHTS.clear();
        // The budget is reset so the next level starts with a full clip allowance.
        clipTick = Long.MIN_VALUE;
        clipsThisTick = 0;
    }

    private static double lerp(double start, double end, float t) {
        return start + (end - start) * t;
    }

    private static boolean valid(float component) {
        return Float.isFinite(component) && component >= 0.0f && component <= 1.0f;
    }

    private static final class Flight {
        final Entity entity;

        /** The projectile's position when it started being tracked. */
        final Vec3 spawn;

        /** Where the shooter's muzzle was, and which way the shot went — captured once. */
        Vec3 muzzle;
        double nx, ny, nz;
        boolean exitedMuzzle;

        long handle;
        double x;
        double y;
        double z;
        double finishedAt;
        boolean finished;
        double sx;
        double sy;
        double sz;
        double ex;
        double ey;
        double ez;
        double hx;
        double hy;
        double hz;
        double impactAt;
        boolean impactKnown;
        /**
         * -1 never equals a value of 0 or more, so the first check always runs.
         */
        int checkedTick = -1;
        /**
         * This default color stays until the bullet reports three components, each finite and
         * within 0 to 1.
         */
        float r = 1.0f;
        float g = 0.5f;
        float b = 0.18f;
        int colorTick = -1;

        /** The join event, held until the first update checks whether it was cancelled. */
        EntityJoinLevelEvent pendingJoin;

        Flight(Entity entity) {
            this.entity = entity;
            x = entity.m_20185_();
            y = entity.m_20186_();
            z = entity.m_20189_();
            spawn = new Vec3(x, y, z);
        }
    }
}
