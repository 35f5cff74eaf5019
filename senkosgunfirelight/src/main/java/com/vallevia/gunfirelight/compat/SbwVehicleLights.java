/*
 * Turns Superb Warfare vehicle weapon shots into short-lived dynamic lights on the client. Shots
 * arrive from the fire event (onFire), from per-tick polling of weapon state (onVehicleTick,
 * onMortarTick) and from direct flare calls, and each ends in record or recordWorld, which stores
 * a timestamped entry in FLASHES or PARTICLE_FLASHES. Each frame, captureModel refines muzzle
 * points from rendered bones once captureWorldView has stored a usable inverse view, and update
 * turns the entries into lights through GunfireLightApi and drops the expired ones. All state is
 * static and tied to one level, and ensureLevel wipes it through clear whenever the client's level
 * object changes.
 */
package com.vallevia.gunfirelight.compat;

import com.atsuishio.superbwarfare.api.event.ClientVehicleFireEvent;
import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.entity.vehicle.AnnihilatorEntity;
import com.atsuishio.superbwarfare.entity.vehicle.MortarEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.GunfireConfig;
import com.vallevia.gunfirelight.source.BulletLightEnvelope;
import com.vallevia.gunfirelight.source.GunfireLightApi;
import com.tacz.guns.compat.oculus.OculusCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4d;

/**
 * Muzzle flash lights for Superb Warfare vehicles, driven by the client vehicle fire event and
 * by polling the state of each vehicle weapon.
 */
public final class SbwVehicleLights {
    /**
     * Cap on FLASHES entries; STATES accepts twice this many vehicles (1024) and PARTICLE_FLASHES
     * a quarter of it (128).
     */
    private static final int MAX_MUZZLES = 512;
    /**
     * One flash per vehicle, gun and barrel key, compared by record equality, so a repeat shot
     * from the same barrel refreshes its entry instead of adding one.
     */
    private static final Map<Barrel, Flash> FLASHES = new HashMap<>();
    /**
     * Last sampled weapon state per vehicle and gun name, compared tick to tick by onVehicleTick;
     * the weak keys let a vehicle's entry go once nothing else holds the vehicle.
     */
    private static final Map<VehicleEntity, Map<String, WeaponState>> STATES = new WeakHashMap<>();
    private static final ArrayList<WorldFlash> PARTICLE_FLASHES = new ArrayList<>();
    /**
     * Scratch matrices and vectors reused by captureWorldView and captureModel instead of being
     * allocated per bone.
     */
    private static final Matrix4f INVERSE_VIEW = new Matrix4f();
    private static final Matrix4f MODEL_POSE = new Matrix4f();
    private static final Vector3f MODEL_POINT = new Vector3f();
    private static final Matrix4d MODEL_INVERSE = new Matrix4d();
    private static final Vector4d MODEL_LOCAL = new Vector4d();
    /**
     * True only after captureWorldView received a finite, invertible matrix; clear resets it.
     */
    private static boolean viewValid;
    /**
     * The level whose flashes are held, compared only by identity in ensureLevel.
     */
    private static Object level;
    private static boolean registered;
    /**
     * Clock value of the latest update; negative infinity makes the first Math.max against it pick
     * the clock.
     */
    private static double lastFrameTime = Double.NEGATIVE_INFINITY;
    private static long shots;
    private static long rejectedShots;

    private SbwVehicleLights() {
    }

    /**
     * The flag makes repeated calls add the listener only once.
     */
    public static void register() {
        if (registered) return;
        MinecraftForge.EVENT_BUS.addListener(SbwVehicleLights::onFire);
        registered = true;
    }

    /**
     * A vehicle weapon shot on the client. Weapons with a shoot delay are left to the polling
     * path.
     */
    public static void onFire(ClientVehicleFireEvent event) {
        if (!enabled()) return;

        Minecraft client = Minecraft.m_91087_();
        VehicleEntity vehicle = event.getVehicle();
        // Mortars are handled by onMortarTick.
        if (vehicle instanceof MortarEntity) return;
        // Ignores vehicles outside the client's current level and vehicles whose m_213877_ is
        // true.
        if (client.f_91073_ == null || vehicle.m_9236_() != client.f_91073_ || vehicle.m_213877_()) return;
        // Runs before any state is touched, so leftovers from a previous level are cleared first.
        ensureLevel(client);

        String gun = event.getWeaponName();
        if (gun == null || gun.isEmpty()) {
            // No weapon name in the event; the shooter's seat reveals it.
            int seat = vehicle.getSeatIndex(event.getShooter());
            if (seat < 0) {
                rejectedShots++;
                return;
            }
            gun = vehicle.getGunName(seat);
        }
        if (gun == null || gun.isEmpty()) {
            rejectedShots++;
            return;
        }
        GunData data = vehicle.getGunData(gun);
        // Weapons with a positive shoot delay return without counting as rejected, since
        // onVehicleTick detects them from their timer; a null GunData falls through to emit, which
        // counts it.
        if (data != null && data.get(GunProp.SHOOT_DELAY_TIME) > 0) return;
        // The event's index is taken directly as the barrel index.
        emit(vehicle, gun, event.getIndex(), client);
    }

    /**
     * One muzzle pulse: resolve the barrel's authored emission point and record it per barrel.
     * Shared by the event path and the polling path.
     *
     * @param barrelIndex the firing barrel
     */
    private static void emit(VehicleEntity vehicle, String gun, int barrelIndex,
                             Minecraft client) {
        GunData data = vehicle.getGunData(gun);
        if (data == null) {
            rejectedShots++;
            return;
        }
        ShootPos barrels = data.get(GunProp.SHOOT_POS);
        // Null for an out-of-range index or a non-finite point, both counted as rejected.
        Vec3 muzzle = barrelPosition(barrels, barrelIndex);
        if (muzzle == null) {
            rejectedShots++;
            return;
        }
        // The range test uses the authored point under the transform at partial tick 1.0, before
        // any rendered correction exists.
        Vector4d worldPoint = vehicle.transformPosition(
                vehicle.getTransformFromString(barrels.getTransform(), 1.0f),
                muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        if (!withinRange(client, worldPoint)) {
            rejectedShots++;
            return;
        }
        record(vehicle, gun, barrelIndex, barrels.getTransform(), muzzle, client);
        shots++;
        // The Annihilator's main gun also gets a flash on each side, offset by +/-2.703 on x.
        if (vehicle instanceof AnnihilatorEntity && gun.equals("Main")) {
            double x = muzzle.f_82479_;
            double y = muzzle.f_82480_;
            double z = muzzle.f_82481_;
            record(vehicle, gun + ":left", barrelIndex, barrels.getTransform(),
                    new Vec3(x + 2.703, y, z), client);
            record(vehicle, gun + ":right", barrelIndex, barrels.getTransform(),
                    new Vec3(x - 2.703, y, z), client);
        }
    }

    /**
     * Refreshes or creates the flash for one barrel key. A new key is refused once FLASHES holds
     * MAX_MUZZLES entries, but known keys are still refreshed. The handle, visualKnown and the
     * visual point survive a refresh, so the existing light is updated and the last measured
     * position stays in use.
     */
    private static void record(VehicleEntity vehicle, String gun, int barrelIndex,
                               String transform, Vec3 muzzle, Minecraft client) {
        Barrel barrel = new Barrel(vehicle, gun, barrelIndex);
        Flash flash = FLASHES.get(barrel);
        if (flash == null) {
            if (FLASHES.size() >= MAX_MUZZLES) {
                rejectedShots++;
                return;
            }
            flash = new Flash();
            FLASHES.put(barrel, flash);
        }
        flash.transform = transform;
        flash.local = muzzle;
        // May be null, in which case captureModel skips this flash and the authored point is used.
        flash.bone = SbwMuzzleAnchors.bone(vehicle, gun, barrelIndex);
        double now = clock(client, 0.0f);
        // A tick-clock stamp (partial tick 0) can be earlier than the frame already rendered;
        // without the max, the next update would see the flash as already aged and start it
        // partway through its envelope.
        flash.shotAt = Math.max(now, lastFrameTime);
        // World point at the shot, used to match projectiles to this barrel.
        Vector4d shot = vehicle.transformPosition(
                vehicle.getTransformFromString(transform, 1.0f),
                muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        flash.shotX = shot.x;
        flash.shotY = shot.y;
        flash.shotZ = shot.z;
    }

    /**
     * Polling path: a shot is detected when a weapon's ammo drops, its fire index changes, or
     * its heat or shoot timer rises while the timer is running.
     */
    public static void onVehicleTick(VehicleEntity vehicle) {
        if (vehicle instanceof MortarEntity) return;
        Minecraft client = Minecraft.m_91087_();
        if (!enabled() || client.f_91073_ == null || vehicle.m_9236_() != client.f_91073_) return;
        ensureLevel(client);
        // Cheap reject once the vehicle itself is out of range.
        if (!withinRange(client, new Vector4d(
                vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(), 1.0))) {
            return;
        }
        // Once 1024 vehicles are tracked, new vehicles are ignored while known ones keep being
        // sampled.
        if (!STATES.containsKey(vehicle) && STATES.size() >= MAX_MUZZLES * 2) return;
        Map<String, WeaponState> states = STATES.computeIfAbsent(vehicle, v -> new HashMap<>());
        for (Map.Entry<String, GunData> weapon : vehicle.getGunDataMap().entrySet()) {
            String gun = weapon.getKey();
            GunData data = weapon.getValue();
            WeaponState previous = states.get(gun);
            int ammo = data.ammo.get();
            int fireIndex = data.fireIndex.get();
            int timer = data.shootTimer.get();
            double heat = data.heat.get();
            // Needs a running timer and a previous sample, so the first tick only seeds state and
            // never reads existing ammo as a shot; for example ammo 30 to 29 with timer 3 is a
            // shot, the same drop with timer 0 is not.
            boolean newShot = timer > 0 && previous != null
                    && (ammo < previous.ammo
                    || fireIndex != previous.index
                    || heat > previous.heat
                    || timer > previous.timer);
            if (previous == null) {
                previous = new WeaponState();
                states.put(gun, previous);
            }
            // Stored on every tick, including ticks skipped below, so the next comparison is
            // always against this tick.
            previous.ammo = ammo;
            previous.index = fireIndex;
            previous.timer = timer;
            previous.heat = heat;
            // The main gun keeps flashing while its laser is active.
            boolean laserActive = gun.equals("Main") && vehicle.getLaserScale() > 0.0f;
            if (!newShot && !laserActive) continue;
            // Already lit by a recent shot of the same weapon.
            if (recentlyEmitted(vehicle, gun, client)) continue;
            ShootPos barrels = data.get(GunProp.SHOOT_POS);
            int muzzles = barrels.getPositions().size();
            if (muzzles == 0) continue;
            // Derive the barrel that just fired from the weapon state.
            int barrel = laserActive ? 0
                    : barrels.getBoundUpWithAmmoAmount()
                    ? Math.min(muzzles - 1, Math.max(0, ammo))
                    : Math.floorMod(fireIndex - 1, muzzles);
            emit(vehicle, gun, barrel, client);
        }
    }

    /** Whether {@code gun} already fired within the last 0.075 seconds. */
    private static boolean recentlyEmitted(VehicleEntity vehicle, String gun, Minecraft client) {
        // Uses the same max as record's timestamp so both sides of the comparison share a time
        // base.
        double now = Math.max(clock(client, 0.0f), lastFrameTime);
        for (Map.Entry<Barrel, Flash> entry : FLASHES.entrySet()) {
            Barrel barrel = entry.getKey();
            // Only exact gun names match, so the Annihilator side keys never count for "Main".
            if (barrel.vehicle() == vehicle && barrel.gun().equals(gun)
                    && now - entry.getValue().shotAt <= 0.075) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mortar shot: when the fire time reaches 5, a flash is placed 1.5 blocks ahead of the eye
     * along the view direction.
     */
    public static void onMortarTick(MortarEntity mortar) {
        Minecraft client = Minecraft.m_91087_();
        if (!enabled() || client.f_91073_ == null || mortar.m_9236_() != client.f_91073_) return;
        // Only the tick on which FIRE_TIME equals exactly 5 lights a flash.
        if (mortar.m_20088_().m_135370_(MortarEntity.FIRE_TIME) != 5) return;
        ensureLevel(client);
        Vec3 eye = mortar.m_20299_(1.0f);
        Vec3 view = mortar.m_20252_(1.0f);
        // For example an eye at (0, 65, 0) looking along +x places the flash at (1.5, 65, 0).
        recordWorld(eye.f_82479_ + view.f_82479_ * 1.5,
                eye.f_82480_ + view.f_82480_ * 1.5,
                eye.f_82481_ + view.f_82481_ * 1.5, client);
    }

    /** A flare shot at a fixed world position. */
    public static void onNativeFlare(double x, double y, double z) {
        Minecraft client = Minecraft.m_91087_();
        // No level comparison is needed because the caller supplies the position; recordWorld
        // still tests range.
        if (!enabled() || client.f_91073_ == null) return;
        ensureLevel(client);
        recordWorld(x, y, z, client);
    }

    private static void recordWorld(double x, double y, double z, Minecraft client) {
        if (!withinRange(client, new Vector4d(x, y, z, 1.0))) return;
        double now = Math.max(clock(client, 0.0f), lastFrameTime);
        // Skip a point that duplicates a recent flash at nearly the same position.
        for (WorldFlash flash : PARTICLE_FLASHES) {
            double dx = x - flash.x;
            double dy = y - flash.y;
            double dz = z - flash.z;
            if ((now - flash.shotAt) <= 0.075
                    && dx * dx + dy * dy + dz * dz < 0.0625) return;
        }
        // Past 128 entries new points are dropped without touching rejectedShots.
        if (PARTICLE_FLASHES.size() >= MAX_MUZZLES / 4) return;
        PARTICLE_FLASHES.add(new WorldFlash(x, y, z, now));
    }

    /**
     * The authored barrel point, or null when absent or non-finite, so a NaN never reaches the
     * transform.
     */
    static Vec3 barrelPosition(ShootPos barrels, int barrelIndex) {
        // Checking the bounds first keeps get from throwing on a bad index from an event or from
        // the polling arithmetic.
        if (barrels == null || barrelIndex < 0 || barrelIndex >= barrels.getPositions().size()) {
            return null;
        }
        Vec3 muzzle = barrels.getPositions().get(barrelIndex);
        return muzzle != null && finite(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_)
                ? muzzle : null;
    }

    /**
     * Store the inverse of the world view matrix, used to map rendered model points back to
     * camera-relative world space.
     */
    public static void captureWorldView(Matrix4f worldView) {
        ensureLevel(Minecraft.m_91087_());
        // A near-zero determinant marks a matrix whose inverse would be unusable, so the view
        // stays invalid instead of being inverted.
        viewValid = worldView != null && worldView.isFinite()
                && Math.abs(worldView.determinant()) > 1e-08F;
        if (viewValid) INVERSE_VIEW.set(worldView).invert();
    }

    /**
     * Measure where the muzzle bone is rendered and store it in the vehicle's local space.
     * A missing bone or a point too far from the authored one leaves the authored point in use.
     */
    public static void captureModel(
            VehicleEntity vehicle, VehicleModelInstance model, PoseStack stack,
            float partialTick) {
        // Nothing runs while OculusCompat reports a shadow render, so only the normal pass sets
        // the measured point.
        if (!enabled() || !viewValid || FLASHES.isEmpty() || OculusCompat.isRenderShadow()) return;
        Minecraft client = Minecraft.m_91087_();
        if (vehicle.m_9236_() != client.f_91073_) return;
        Vec3 camera = client.f_91063_.m_109153_().m_90583_();
        for (Map.Entry<Barrel, Flash> entry : FLASHES.entrySet()) {
            if (entry.getKey().vehicle() != vehicle) continue;
            Flash flash = entry.getValue();
            if (flash.bone == null) continue;
            BoneState bone = model.getBone(flash.bone);
            if (bone == null) continue;
            BoneDefinition definition = bone.definition();
            // The pose-stack top times the bone's global transform carries the bone pivot into
            // view space; the inverse view then makes it camera-relative, and adding the camera
            // position gives the world point.
            MODEL_POSE.set(stack.m_85850_().m_252922_()).mul(bone.getGlobalTransform(model));
            MODEL_POINT.set(definition.pivotX(), definition.pivotY(), definition.pivotZ());
            MODEL_POSE.transformPosition(MODEL_POINT);
            INVERSE_VIEW.transformPosition(MODEL_POINT);
            double worldX = camera.f_82479_ + MODEL_POINT.x;
            double worldY = camera.f_82480_ + MODEL_POINT.y;
            double worldZ = camera.f_82481_ + MODEL_POINT.z;
            if (!finite(worldX, worldY, worldZ)) continue;
            // Inverting the vehicle transform at this partial tick maps the world point back into
            // the same local space as flash.local; invert works in place on the scratch matrix.
            MODEL_INVERSE.set(vehicle.getTransformFromString(flash.transform, partialTick));
            double determinant = MODEL_INVERSE.determinant();
            if (!Double.isFinite(determinant) || Math.abs(determinant) < 1.0e-10) continue;
            Vector4d local = MODEL_INVERSE.invert().transform(
                    MODEL_LOCAL.set(worldX, worldY, worldZ, 1.0));
            double dx = local.x - flash.local.f_82479_;
            double dy = local.y - flash.local.f_82480_;
            double dz = local.z - flash.local.f_82481_;
            // 64 is 8 squared: a point 5 blocks from the authored one (offset 3, 4, 0) is
            // accepted, one about 8.5 away (6, 6, 0) is rejected and the earlier value stays.
            if (finite(local.x, local.y, local.z)
                    && dx * dx + dy * dy + dz * dz <= 64.0) {
                flash.visualX = local.x;
                flash.visualY = local.y;
                flash.visualZ = local.z;
                flash.visualKnown = true;
            }
        }
    }

    /**
     * The rendered muzzle position for a projectile fired from the given vehicle (or the vehicle
     * the given entity rides), matched to the closest recent shot within one block; null when
     * none matches.
     */
    public static Vec3 projectileMuzzle(Entity shooter, Vec3 origin) {
        // A vehicle counts as the source itself; otherwise the vehicle the shooter rides, from
        // m_20202_, is used.
        VehicleEntity vehicle = shooter instanceof VehicleEntity sourceVehicle
                ? sourceVehicle
                : shooter != null && shooter.m_20202_() instanceof VehicleEntity mount
                ? mount : null;
        if (vehicle == null || FLASHES.isEmpty()) return null;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || vehicle.m_9236_() != client.f_91073_) return null;
        double now = clock(client, client.m_91296_());
        // Starts at 1.0, a squared distance, so only shot points strictly closer than one block
        // can match, and each match tightens the bound.
        double closest = 1.0;
        Vec3 result = null;
        for (Map.Entry<Barrel, Flash> entry : FLASHES.entrySet()) {
            Flash flash = entry.getValue();
            // Only flashes with a measured point qualify, so without a bone measurement the result
            // is null.
            if (entry.getKey().vehicle() != vehicle || !flash.visualKnown) continue;
            // Shots older than 0.2 seconds no longer match.
            if (now - flash.shotAt > 0.2) continue;
            double dx = origin.f_82479_ - flash.shotX;
            double dy = origin.f_82480_ - flash.shotY;
            double dz = origin.f_82481_ - flash.shotZ;
            double squared = dx * dx + dy * dy + dz * dz;
            if (squared >= closest) continue;
            // Returns the measured point under the current transform, not the stored shot point,
            // so the answer follows the rendered muzzle.
            Vector4d position = vehicle.transformPosition(
                    vehicle.getTransformFromString(flash.transform, client.m_91296_()),
                    flash.visualX, flash.visualY, flash.visualZ);
            result = new Vec3(position.x, position.y, position.z);
            closest = squared;
        }
        return result;
    }

    /** Update or create the light of every live flash and drop the expired ones. */
    public static void update(float partialTick) {
        Minecraft client = Minecraft.m_91087_();
        // With no level or with the feature off, every light and all state are dropped.
        if (client.f_91073_ == null || !enabled()) {
            clear();
            return;
        }
        ensureLevel(client);
        // Clamps into 0..1 and maps NaN or infinity to 0, so the clock and transforms always get a
        // valid fraction.
        float sanitisedPartialTick = Float.isFinite(partialTick)
                ? Math.max(0.0f, Math.min(1.0f, partialTick)) : 0.0f;
        double now = clock(client, sanitisedPartialTick);
        lastFrameTime = now;
        float radius = GunfireConfig.MUZZLE_RADIUS.get().floatValue();
        float peakIntensity = GunfireConfig.MUZZLE_INTENSITY.get().floatValue();
        float shotDuration = GunfireConfig.MUZZLE_SECONDS.get().floatValue();

        Iterator<Map.Entry<Barrel, Flash>> iterator = FLASHES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Barrel, Flash> entry = iterator.next();
            VehicleEntity vehicle = entry.getKey().vehicle();
            Flash flash = entry.getValue();
            // The age is floored at 0 in case shotAt is ahead of now; an intensity at or below 0
            // is how a flash expires.
            float intensity = peakIntensity * BulletLightEnvelope.terminal(
                    Math.max(0.0, now - flash.shotAt), shotDuration);
            if (vehicle.m_213877_() || vehicle.m_9236_() != client.f_91073_
                    || intensity <= 0.0f) {
                GunfireLightApi.remove(flash.handle);
                iterator.remove();
                continue;
            }
            // The measured point is used when captureModel found one, else the authored point.
            Vector4d world = vehicle.transformPosition(
                    vehicle.getTransformFromString(flash.transform, sanitisedPartialTick),
                    flash.visualKnown ? flash.visualX : flash.local.f_82479_,
                    flash.visualKnown ? flash.visualY : flash.local.f_82480_,
                    flash.visualKnown ? flash.visualZ : flash.local.f_82481_);
            // Out of range: drop the light but keep tracking the flash.
            if (!withinRange(client, world)) {
                GunfireLightApi.remove(flash.handle);
                flash.handle = 0L;
                continue;
            }
            flash.x = world.x;
            flash.y = world.y;
            flash.z = world.z;
            // Update-or-create: a new light is created whenever update reports false, for example
            // after the handle was reset.
            if (!GunfireLightApi.update(flash.handle, world.x, world.y, world.z,
                    radius, 1.0f, 0.57f, 0.20f, intensity)) {
                flash.handle = GunfireLightApi.create(world.x, world.y, world.z,
                        radius, 1.0f, 0.57f, 0.20f, intensity,
                        Double.POSITIVE_INFINITY, false, 4);
            }
        }
        Iterator<WorldFlash> particleIterator = PARTICLE_FLASHES.iterator();
        while (particleIterator.hasNext()) {
            WorldFlash detached = particleIterator.next();
            float particleIntensity = peakIntensity * BulletLightEnvelope.terminal(
                    Math.max(0.0, now - detached.shotAt), shotDuration);
            // When close to (and shot within 0.1 seconds of) a tracked vehicle muzzle, let the
            // vehicle flash answer alone.
            boolean onVehicle = false;
            // A shot point within a quarter block of a vehicle flash and within 0.1 seconds of it
            // is dropped, so one shot never gets two lights.
            for (Map.Entry<Barrel, Flash> entry : FLASHES.entrySet()) {
                Flash vehicleFlash = entry.getValue();
                double dx = vehicleFlash.shotX - detached.x;
                double dy = vehicleFlash.shotY - detached.y;
                double dz = vehicleFlash.shotZ - detached.z;
                if (Math.abs(vehicleFlash.shotAt - detached.shotAt) <= 0.1
                        && dx * dx + dy * dy + dz * dz < 0.0625) {
                    onVehicle = true;
                    break;
                }
            }
            if (particleIntensity <= 0.0f || onVehicle) {
                GunfireLightApi.remove(detached.handle);
                particleIterator.remove();
                continue;
            }
            if (GunfireLightApi.update(detached.handle, detached.x, detached.y, detached.z,
                    radius, 1.0f, 0.57f, 0.20f, particleIntensity)) continue;
            detached.handle = GunfireLightApi.create(detached.x, detached.y, detached.z,
                    radius, 1.0f, 0.57f, 0.20f, particleIntensity,
                    Double.POSITIVE_INFINITY, false, 3);
        }
    }

    /**
     * Lights are removed before the collections are emptied so no handle is left without an owner.
     */
    public static void clear() {
        for (Flash flash : FLASHES.values()) GunfireLightApi.remove(flash.handle);
        for (WorldFlash flash : PARTICLE_FLASHES) {
            GunfireLightApi.remove(flash.handle);
        }
        FLASHES.clear();
        STATES.clear();
        PARTICLE_FLASHES.clear();
        SbwMuzzleAnchors.clear();
        viewValid = false;
        level = null;
        lastFrameTime = Double.NEGATIVE_INFINITY;
    }

    public static int trackedMuzzles() {
        return FLASHES.size();
    }

    public static long shots() {
        return shots;
    }

    public static long rejectedShots() {
        return rejectedShots;
    }

    private static boolean enabled() {
        return GunfireConfig.ENABLED.get()
                && GunfireConfig.MUZZLE_ENABLED.get();
    }

    private static void ensureLevel(Minecraft client) {
        if (level != client.f_91073_) {
            clear();
            level = client.f_91073_;
        }
    }

    /**
     * The time base used by every timestamp here: (m_46467_ plus partialTick) times 0.05, for
     * example 200 with partial tick 0.5 gives 10.025.
     */
    private static double clock(Minecraft client, float partialTick) {
        return (client.f_91073_.m_46467_() + partialTick) * 0.05;
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /** Distance cap from the camera, with the flash radius as its width allowance. */
    private static boolean withinRange(Minecraft client, Vector4d world) {
        if (!finite(world.x, world.y, world.z)) return false;
        Vec3 eye = client.f_91063_.m_109153_().m_90583_();
        double dx = world.x - eye.f_82479_;
        double dy = world.y - eye.f_82480_;
        double dz = world.z - eye.f_82481_;
        double limit = GunfireConfig.MAX_DISTANCE.get()
                + GunfireConfig.MUZZLE_RADIUS.get();
        return dx * dx + dy * dy + dz * dz <= limit * limit;
    }

    /**
     * The last sampled values of one weapon, compared with the next tick's values to detect a
     * shot.
     */
    private static final class WeaponState {
        int ammo;
        int index;
        int timer;
        double heat;
    }

    /**
     * Key of FLASHES; the gun name may carry a ":left" or ":right" suffix for the Annihilator's
     * side flashes.
     */
    private record Barrel(VehicleEntity vehicle, String gun, int index) {
    }

    /** A fixed-position flash for mortar and flare shots. */
    private static final class WorldFlash {
        final double x;
        final double y;
        final double z;
        final double shotAt;
        long handle;

        WorldFlash(double x, double y, double z, double shotAt) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.shotAt = shotAt;
        }
    }

    private static final class Flash {
        /**
         * Light handle from GunfireLightApi, 0 after an out-of-range removal.
         */
        long handle;
        /**
         * Clock time of the latest shot, from which update derives the age for the envelope.
         */
        double shotAt;
        double x;
        double y;
        double z;
        // World position at the shot, used to match projectiles to this barrel.
        double shotX;
        double shotY;
        double shotZ;
        String transform;
        /**
         * Authored barrel point in vehicle-local space, the fallback when no measured point
         * exists.
         */
        Vec3 local;
        String bone;
        /**
         * Set once captureModel accepts a measured point, never reset while the flash lives;
         * projectileMuzzle only uses flashes where it is true.
         */
        boolean visualKnown;
        double visualX;
        double visualY;
        double visualZ;
    }
}
