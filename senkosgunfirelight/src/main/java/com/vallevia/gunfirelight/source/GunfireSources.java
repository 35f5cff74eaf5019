/*
 * Client-side tracking that turns TACZ gun shots and flying bullets into short-lived lights in the
 * shared light registry. Event hooks (entity join and leave, gun fire, bullet ticks, living-entity
 * render start and end) and render captures write into per-bullet and per-shooter records held in
 * identity maps. Each collect call first runs updateSources, which advances the light clock, drops
 * dead or faded entries, places every light and updates or creates its registry entry, then asks
 * the registry for the sources within range. All state is static and is wiped by clear whenever
 * the client level changes. Block raycasts are rationed to 64 per game tick, shared by the
 * bullet-tick trace and the bullet-finish trace.
 */
package com.vallevia.gunfirelight.source;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.compat.SbwIntegration;
import com.vallevia.gunfirelight.render.LightPerformanceProfiler;
import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.GunProperties;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.compat.oculus.OculusCompat;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;
import com.tacz.guns.resource.modifier.custom.SilenceModifier;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Turns TACZ gun display state into short-lived scene-light sources.
 * 描述: 将 TACZ 枪械展示状态转换为短生命周期场景光源。
 */
public final class GunfireSources {
    /** Upper bound on tracked bullets. / 跟踪弹头数量的上限。 */
    private static final int MAX_BULLETS = 4096;

    /** Upper bound on tracked muzzles. / 跟踪枪口数量的上限。 */
    private static final int MAX_MUZZLES = 512;

    /**
     * Registry that owns the light entries; the code keeps each entry's long handle, resets it to
     * 0L after removal, and treats a failed update as the cue to create a new entry.
     */
    private static final LightRegistry REGISTRY = GunfireLightApi.SOURCES;
    /**
     * BULLETS and BULLET_INDEX are always changed together, so a bullet is either in both or in
     * neither; the list gives index-based removal during the backward sweep in updateSources.
     */
    private static final ArrayList<Bullet> BULLETS = new ArrayList<>(256);
    /**
     * Keyed by identity, so entity equals/hashCode play no part.
     */
    private static final IdentityHashMap<EntityKineticBullet, Bullet> BULLET_INDEX = new IdentityHashMap<>();
    /**
     * One record per shooter, created on demand by muzzle(), which refuses new entries once
     * MAX_MUZZLES is reached.
     */
    private static final IdentityHashMap<LivingEntity, Muzzle> MUZZLES = new IdentityHashMap<>();
    /**
     * Scratch vector reused by captureMuzzleNode and updateSources; its contents only mean
     * something within a single call.
     */
    private static final Vector3f TRANSFORM = new Vector3f();
    /**
     * Scratch pose reset to identity before each use in fallback.
     */
    private static final PoseStack FALLBACK_POSE = new PoseStack();
    /**
     * Filled by captureWorldView and read by captureMuzzleNode only while worldViewValid is true.
     */
    private static final Matrix4f INVERSE_WORLD_VIEW = new Matrix4f();
    /**
     * False when there is no level or the last model-view matrix was non-finite or nearly
     * singular.
     */
    private static boolean worldViewValid;
    /**
     * Client level the tracked state belongs to; compared by identity in ensureLevel.
     */
    private static Object level;
    /**
     * Entity currently between RenderLivingEvent Pre and Post, used to attribute third-person
     * muzzle nodes to a shooter.
     */
    private static LivingEntity renderingOwner;

    /**
     * Defaults match the fallbacks that configure uses for non-finite input; the suppressed values
     * apply to silenced guns and the flash values to flash-hider muzzles.
     */
    private static boolean muzzleEnabled = true;
    private static boolean bulletEnabled = true;
    private static float muzzleRadius = 10.0F;
    private static float muzzleIntensity = 8.0F;
    private static float muzzleDuration = 0.12F;
    private static float suppressedRadius = 2.5F;
    private static float suppressedIntensity = 0.4F;
    private static float suppressedDuration = 0.04F;
    private static float bulletRadius = 4.0F;
    private static float bulletIntensity = 4.0F;
    private static float bulletFadeSeconds = 0.06F;
    private static float maximumDistance = 256.0F;
    private static float flashRadius = 3.0F;
    private static float flashIntensity = 0.8F;
    private static float flashDuration = 0.05F;

    /**
     * Diagnostic counters; clear does not reset them, so they accumulate across level changes.
     */
    private static long fallbackMuzzles;
    private static long rejectedBullets;
    private static long joinedBullets;
    private static long finishedBullets;
    private static long clippedBulletEnds;
    /**
     * Game time of the current clip budget; the MIN_VALUE start makes the first comparison differ
     * from game times in use.
     */
    private static long clipTick = Long.MIN_VALUE;
    /**
     * Raycasts spent during clipTick, shared by clipBudget and finishBullet.
     */
    private static int clipsThisTick;

    private GunfireSources() {
    }

    /** Applies configured flash-hider radius, brightness and duration. / 应用配置的消焰器半径、亮度和持续时间。 */
    public static void configureFlashHider(float radius, float intensity, float duration) {
        // Each value is clamped, with non-finite input replaced: radius 50 becomes 32, NaN becomes
        // 3.
        flashRadius = bounded(radius, 0.25F, 32.0F, 3.0F);
        flashIntensity = bounded(intensity, 0.0F, 64.0F, 0.8F);
        flashDuration = bounded(duration, 0.01F, 0.5F, 0.05F);
    }

    /**
     * Short form: re-enables both muzzle and bullet lights and keeps the current suppressed, fade
     * and distance settings, which are clamped again in the process.
     */
    public static void configure(float muzzleRadius, float muzzleIntensity, float muzzleDuration,
                                 float bulletRadius, float bulletIntensity) {
        configure(true, muzzleRadius, muzzleIntensity, suppressedRadius, suppressedIntensity,
                muzzleDuration, suppressedDuration, true, bulletRadius, bulletIntensity,
                bulletFadeSeconds, maximumDistance);
    }

    /**
     * Sets every setting; each float goes through bounded, so out-of-range values are clamped and
     * NaN or infinity falls back to the default.
     */
    public static void configure(boolean muzzleEnabled, float muzzleRadius, float muzzleIntensity,
                                 float suppressedRadius, float suppressedIntensity, float muzzleDuration,
                                 float suppressedDuration, boolean bulletEnabled, float bulletRadius,
                                 float bulletIntensity, float bulletFadeSeconds, float maximumDistance) {
        GunfireSources.muzzleEnabled = muzzleEnabled;
        GunfireSources.bulletEnabled = bulletEnabled;
        GunfireSources.muzzleRadius = bounded(muzzleRadius, 0.25F, 32.0F, 10.0F);
        GunfireSources.muzzleIntensity = bounded(muzzleIntensity, 0.0F, 64.0F, 8.0F);
        GunfireSources.muzzleDuration = bounded(muzzleDuration, 0.01F, 0.5F, 0.12F);
        GunfireSources.suppressedRadius = bounded(suppressedRadius, 0.25F, 32.0F, 2.5F);
        GunfireSources.suppressedIntensity = bounded(suppressedIntensity, 0.0F, 64.0F, 0.4F);
        GunfireSources.suppressedDuration = bounded(suppressedDuration, 0.01F, 0.5F, 0.04F);
        GunfireSources.bulletRadius = bounded(bulletRadius, 0.1F, 16.0F, 4.0F);
        GunfireSources.bulletIntensity = bounded(bulletIntensity, 0.0F, 64.0F, 4.0F);
        // A fade of 0 is allowed; finishBullet then skips its end-point trace.
        GunfireSources.bulletFadeSeconds = bounded(bulletFadeSeconds, 0.0F, 0.25F, 0.06F);
        // Used both as the collect range and, plus bulletRadius, as the range for raycasts.
        GunfireSources.maximumDistance = bounded(maximumDistance, 16.0F, 1024.0F, 256.0F);
    }

    /**
     * Begins tracking a bullet entity that joins the current client level, unless it is already
     * tracked or the bullet cap is full.
     */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.isCanceled() || event.getLevel() != minecraft.f_91073_
                || !(event.getEntity() instanceof EntityKineticBullet bullet)) {
            return;
        }
        ensureLevel(minecraft);
        // onBulletTick may already have registered this bullet.
        if (BULLET_INDEX.containsKey(bullet)) {
            return;
        }
        // Only this path counts rejections; the lazy registration in onBulletTick silently skips
        // bullets when full.
        if (BULLETS.size() >= MAX_BULLETS) {
            rejectedBullets++;
            return;
        }
        Bullet lightBullet = new Bullet(bullet);
        // Later listeners may still cancel the event, so keep it and check it on the next update.
        // 后续监听器仍可能取消该事件，因此保存它并在下一次更新时检查。
        lightBullet.joinEvent = event;
        BULLETS.add(lightBullet);
        BULLET_INDEX.put(bullet, lightBullet);
        joinedBullets++;
    }

    /**
     * Bullets that leave are finished rather than dropped, so their light can fade at the end
     * point; shooters that leave lose their muzzle record and source at once.
     */
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_() || event.getLevel() != Minecraft.m_91087_().f_91073_) return;
        if (event.getEntity() instanceof EntityKineticBullet bullet) {
            Bullet lightBullet = BULLET_INDEX.get(bullet);
            // updateSources removes the record later, once the terminal fade reaches zero.
            if (lightBullet != null) finishBullet(lightBullet, Minecraft.m_91087_());
        }
        if (event.getEntity() instanceof LivingEntity shooter) {
            Muzzle muzzle = MUZZLES.remove(shooter);
            if (muzzle != null) REGISTRY.remove(muzzle.handle);
        }
    }

    /**
     * Records a bullet position sample, or on a clipping pass traces from that sample to the current position
     * to find a block hit.
     * 记录一次弹头位置采样；在裁剪过程中从该采样追踪到当前位置以查找方块命中。
     */
    public static void onBulletTick(EntityKineticBullet bullet, boolean clipping) {
        // Ignores bullets outside the current client level.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || bullet.m_9236_() != minecraft.f_91073_) return;
        ensureLevel(minecraft);
        // Registers bullets not seen through the join event, except those whose m_213877_ check is
        // true or when the cap is full.
        Bullet lightBullet = BULLET_INDEX.get(bullet);
        if (lightBullet == null) {
            if (bullet.m_213877_() || BULLETS.size() >= MAX_BULLETS) return;
            lightBullet = new Bullet(bullet);
            BULLETS.add(lightBullet);
            BULLET_INDEX.put(bullet, lightBullet);
            joinedBullets++;
        }
        // A non-clipping call only stores the position that will start the next clipping trace.
        if (!clipping) {
            lightBullet.sampledX = bullet.m_20185_();
            lightBullet.sampledY = bullet.m_20186_();
            lightBullet.sampledZ = bullet.m_20189_();
            lightBullet.sampled = true;
            return;
        }
        // A clipping pass needs a prior sample and is skipped for finished bullets.
        if (!lightBullet.sampled || lightBullet.finished) return;
        // hit is reset every pass so an older impact is not replayed; lastHit is never cleared, so
        // finishBullet uses the most recent recorded hit point.
        lightBullet.hit = false;
        Vec3 start = new Vec3(lightBullet.sampledX, lightBullet.sampledY, lightBullet.sampledZ);
        Vec3 end = bullet.m_20182_();
        double distanceSquared = start.m_82557_(end);
        // Skips traces shorter than 0.001 block (sqrt of 1e-6) or longer than 256 blocks (sqrt of
        // 65536).
        if (distanceSquared < 1.0E-6 || distanceSquared > 65536.0) return;
        if (!clipBudget(minecraft, start)) return;
        BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bullet));
        if (hit.m_6662_() == HitResult.Type.MISS) return;
        Vec3 point = hit.m_82450_();
        Direction face = hit.m_82434_();
        lightBullet.hit = true;
        // The point is pushed 0.06 along the face normal so the light sits just outside the
        // surface: a top-face hit at y 64.0 gives hitY 64.06.
        lightBullet.hitX = point.f_82479_ + face.m_122429_() * 0.06D;
        lightBullet.hitY = point.f_82480_ + face.m_122430_() * 0.06D;
        lightBullet.hitZ = point.f_82481_ + face.m_122431_() * 0.06D;
        // Share of the segment covered before impact: a 4-block segment hit 1 block in gives
        // sqrt(1/16) = 0.25, and updateSources snaps to the hit once partialTick reaches 0.25; min
        // guards rounding above 1.
        lightBullet.hitFraction = Math.min(1.0D, Math.sqrt(start.m_82557_(point) / distanceSquared));
        // Impact time is the current tick plus that fraction, so the hit fade starts inside the
        // tick.
        lightBullet.hitAt = clock(minecraft, (float) lightBullet.hitFraction);
        lightBullet.lastHit = true;
        clippedBulletEnds++;
    }

    /**
     * Allows a clip only within light range of the camera and at most 64 times per game tick.
     * 仅在相机光照范围内且每个游戏 tick 最多 64 次时允许裁剪。
     */
    private static boolean clipBudget(Minecraft minecraft, Vec3 start) {
        // Rejects traces starting farther than maximumDistance + bulletRadius from the camera, 260
        // blocks with the defaults.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double distance = maximumDistance + bulletRadius;
        if (camera.m_82557_(start) > distance * distance) return false;
        long tick = minecraft.f_91073_.m_46467_();
        // The counter restarts whenever game time moves on, so the cap is 64 traces per game tick.
        if (clipTick != tick) {
            clipTick = tick;
            clipsThisTick = 0;
        }
        if (clipsThisTick >= 64) return false;
        clipsThisTick++;
        return true;
    }

    /**
     * Records a client-side, uncanceled shot: start time, gun stack, suppression and flash-hider
     * state, and drops the previous source.
     */
    public static void onGunFire(GunFireEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!muzzleEnabled || !event.getLogicalSide().isClient() || event.isCanceled()
                || minecraft.f_91073_ == null) {
            return;
        }
        LivingEntity shooter = event.getShooter();
        if (shooter == null || shooter.m_9236_() != minecraft.f_91073_) return;
        ensureLevel(minecraft);
        // Null when MUZZLES is full; the shot then gives no light.
        Muzzle muzzle = muzzle(shooter);
        if (muzzle == null) return;
        // The later of the tick start and the current frame clock, so the flash does not start
        // before a time already rendered and begins at full strength.
        muzzle.shotAt = Math.max(clock(minecraft, 0.0F), GunfireLightApi.clock);
        muzzle.gun = event.getGunItemStack();
        // Kept so a cancellation by later listeners can still remove the light on the next update
        // or in localMuzzle.
        muzzle.pendingEvent = event;
        muzzle.suppressed = isSuppressed(shooter, muzzle.gun, muzzle);
        IGun gun = IGun.getIGunOrNull(muzzle.gun);
        // Uses the fitted muzzle attachment, or the built-in one when none or the empty id is
        // fitted, as isSuppressed does.
        ResourceLocation muzzleAttachment = gun == null ? null : gun.getAttachmentId(
                muzzle.gun, AttachmentType.MUZZLE);
        if (gun != null && (muzzleAttachment == null
                || DefaultAssets.isEmptyAttachmentId(muzzleAttachment))) {
            muzzleAttachment = gun.getBuiltInAttachmentId(muzzle.gun, AttachmentType.MUZZLE);
        }
        // Suppression takes precedence over a flash hider, matching the order in muzzleEnergy and
        // muzzleRadius.
        muzzle.flashHidden = !muzzle.suppressed && muzzleAttachment != null
                && MuzzleProfiles.flashHider(muzzleAttachment.toString());
        // Drop the previous source; the next update creates one for this shot.
        // 移除之前的光源；下一次更新会为本次射击创建新光源。
        REGISTRY.remove(muzzle.handle);
        muzzle.handle = 0L;
    }

    public static void onLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        renderingOwner = event.getEntity();
    }

    public static void onLivingPost(RenderLivingEvent.Post<?, ?> event) {
        // Clears only when the Post matches the stored entity, so a Post for another entity leaves
        // the current owner in place.
        if (renderingOwner == event.getEntity()) renderingOwner = null;
    }

    /**
     * Advances the light clock and stores the inverse of the world view matrix when it is usable.
     * 推进光照时钟，并在世界视图矩阵可用时保存其逆矩阵。
     */
    public static void captureWorldView(Matrix4f modelView) {
        // Sets the light clock for this frame and refreshes the inverse world-view matrix used by
        // third-person muzzle capture.
        Minecraft minecraft = Minecraft.m_91087_();
        ensureLevel(minecraft);
        if (minecraft.f_91073_ == null) {
            worldViewValid = false;
            return;
        }
        GunfireLightApi.clock = clock(minecraft, minecraft.m_91296_());
        // Requires a finite matrix with |determinant| above 1e-8, since inverting a near-singular
        // matrix would give useless values.
        worldViewValid = modelView != null && modelView.isFinite()
                && Math.abs(modelView.determinant()) > 1.0E-8F;
        // set copies the argument before the in-place invert, so the caller's matrix is left as it
        // was.
        if (worldViewValid) INVERSE_WORLD_VIEW.set(modelView).invert();
    }

    /**
     * Captures the camera-relative muzzle offset from TACZ's first-person render for one frame.
     * 从 TACZ 第一人称渲染中捕获一帧相对相机的枪口偏移。
     */
    public static void captureFirstPerson(BedrockGunModel model) {
        // Skips frames without a player or level, models without a muzzle-flash path, and shadow
        // passes.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || model.getMuzzleFlashPosPath() == null
                || OculusCompat.isRenderShadow()) return;
        ensureLevel(minecraft);
        Muzzle muzzle = muzzle(minecraft.f_91074_);
        if (muzzle == null) return;
        Vector3f offset = GunItemRendererWrapper.muzzleRenderOffset;
        // Rejects non-finite offsets and offsets farther than 8 blocks (sqrt of 64) from the
        // camera.
        if (!finite(offset.x, offset.y, offset.z) || offset.lengthSquared() > 64.0F) return;
        muzzle.offsetX = offset.x;
        muzzle.offsetY = offset.y;
        muzzle.offsetZ = offset.z;
        // updateSources uses this offset only while the view mode, the gun id and the 0.15 s
        // freshness window still match.
        muzzle.firstPerson = true;
        muzzle.capturedAt = clock(minecraft, minecraft.m_91296_());
        muzzle.capturedGun = gunId(model.getCurrentGunItem());
    }

    /**
     * Converts one third-person muzzle-flash node to a bounded position relative to its current owner.
     * 将单个第三人称枪口特效节点转换为相对当前所有者的受限位置。
     */
    public static void captureMuzzleNode(PoseStack poseStack, ItemDisplayContext displayContext,
                                         BedrockGunModel model) {
        // Only third-person hand contexts are captured; other displays of the model are ignored.
        if (displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Set by onLivingPre, so nodes rendered outside an entity render are ignored.
        LivingEntity owner = renderingOwner;
        if (owner == null || minecraft.f_91073_ == null || owner.m_9236_() != minecraft.f_91073_
                || OculusCompat.isRenderShadow()) return;
        ensureLevel(minecraft);
        float partialTick = minecraft.m_91296_();
        // Translation column of the pose matrix, i.e. the node's position in view space.
        TRANSFORM.set(poseStack.m_85850_().m_252922_().m30(), poseStack.m_85850_().m_252922_().m31(),
                poseStack.m_85850_().m_252922_().m32());
        if (!finite(TRANSFORM.x, TRANSFORM.y, TRANSFORM.z)) return;
        if (worldViewValid) {
            // Turns the view-space point into a world-space offset from the camera.
            INVERSE_WORLD_VIEW.transformPosition(TRANSFORM);
        } else {
            // Without a usable world view, rotate by the camera orientation instead.
            // 没有可用的世界视图时，改用相机朝向旋转。
            TRANSFORM.rotate(minecraft.f_91063_.m_109153_().m_253121_());
        }
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Camera plus offset gives the world position, and subtracting the owner's interpolated
        // position leaves an owner-relative offset that updateSources adds back each frame.
        double relativeX = camera.f_82479_ + TRANSFORM.x
                - lerp(owner.f_19854_, owner.m_20185_(), partialTick);
        double relativeY = camera.f_82480_ + TRANSFORM.y
                - lerp(owner.f_19855_, owner.m_20186_(), partialTick);
        double relativeZ = camera.f_82481_ + TRANSFORM.z
                - lerp(owner.f_19856_, owner.m_20189_(), partialTick);
        // Reject offsets more than 10 blocks from the owner.
        // 拒绝距离所有者超过 10 格的偏移。
        if (relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ > 100.0D) return;
        Muzzle muzzle = muzzle(owner);
        if (muzzle == null) return;
        muzzle.offsetX = (float) relativeX;
        muzzle.offsetY = (float) relativeY;
        muzzle.offsetZ = (float) relativeZ;
        // Marks the offset as owner-relative, unlike captureFirstPerson's camera-relative one.
        muzzle.firstPerson = false;
        muzzle.capturedAt = clock(minecraft, partialTick);
        muzzle.capturedGun = gunId(model.getCurrentGunItem());
    }

    /** Updates the sources and writes those in range to the output. / 更新光源并将范围内的光源写入输出。 */
    public static int collect(float partialTicks, double cameraX, double cameraY, double cameraZ,
                              float[] output, int max) {
        // start stays 0 when profiling is off, which also skips the recording in finally.
        long start = LightPerformanceProfiler.active() ? System.nanoTime() : 0L;
        try {
            // Every collect variant updates the sources first, so the light clock and positions
            // match this frame.
            updateSources(partialTicks, cameraX, cameraY, cameraZ);
            return REGISTRY.collect(GunfireLightApi.clock, cameraX, cameraY, cameraZ, maximumDistance,
                    output, max);
        } finally {
            if (start != 0L) LightPerformanceProfiler.recordSources(System.nanoTime() - start);
        }
    }

    /** Like collect, but leaves out the local player's muzzle source. / 与 collect 相同，但排除本地玩家的枪口光源。 */
    public static int collectForHand(float partialTicks, double cameraX, double cameraY, double cameraZ,
                                     float[] output, int max) {
        long start = LightPerformanceProfiler.active() ? System.nanoTime() : 0L;
        try {
            updateSources(partialTicks, cameraX, cameraY, cameraZ);
            // Handle of the local player's muzzle source, or 0L when the player has no record.
            Muzzle own = MUZZLES.get(Minecraft.m_91087_().f_91074_);
            return REGISTRY.collectExcluding(GunfireLightApi.clock, cameraX, cameraY, cameraZ,
                    maximumDistance, output, max, own == null ? 0L : own.handle);
        } finally {
            if (start != 0L) LightPerformanceProfiler.recordSources(System.nanoTime() - start);
        }
    }

    /**
     * Like collect, but leaves out the source with the given handle.
     * 与 collect 相同，但排除指定句柄的光源。
     */
    public static int collectForHandExcluding(float partialTicks, double cameraX, double cameraY, double cameraZ,
                                              float[] output, int max, long excludedHandle) {
        // Same update and timing as collect, but the caller chooses which handle to leave out.
        long start = LightPerformanceProfiler.active() ? System.nanoTime() : 0L;
        try {
            updateSources(partialTicks, cameraX, cameraY, cameraZ);
            return REGISTRY.collectExcluding(GunfireLightApi.clock, cameraX, cameraY, cameraZ,
                    maximumDistance, output, max, excludedHandle);
        } finally {
            if (start != 0L) LightPerformanceProfiler.recordSources(System.nanoTime() - start);
        }
    }

    /**
     * Describes the local player's active muzzle-flash source for item-hand lighting.
     * Returns {@code [radius, red, green, blue]}, with color already scaled by brightness.
     * 描述本地玩家当前枪口特效来源，用于物品手持光照。返回已按亮度缩放颜色的 {@code [半径, 红, 绿, 蓝]}。
     */
    public static boolean localMuzzle(float partialTick, float[] output) {
        // Gives the local player's muzzle light with the same energy, radius and color rules as
        // its registry source, for lighting the held item.
        Minecraft minecraft = Minecraft.m_91087_();
        // Needs room for four floats.
        if (output == null || output.length < 4 || !muzzleEnabled
                || minecraft.f_91073_ == null || minecraft.f_91074_ == null) return false;
        Muzzle muzzle = MUZZLES.get(minecraft.f_91074_);
        if (muzzle == null) return false;
        // A shot whose event was canceled gives no light.
        // 事件被取消的射击不产生光照。
        if (muzzle.pendingEvent != null && muzzle.pendingEvent.isCanceled()) return false;
        // partialTick is clamped to 0..1, with non-finite values becoming 0.
        float brightness = muzzleEnergy(muzzle,
                clock(minecraft, bounded(partialTick, 0.0F, 1.0F, 0.0F)));
        if (brightness <= 0.0F) return false;
        // Color ratio 1 : 0.57 : 0.2 matches the registry source: brightness 8 gives [radius, 8,
        // 4.56, 1.6].
        output[0] = muzzleRadius(muzzle);
        output[1] = brightness;
        output[2] = brightness * 0.57F;
        output[3] = brightness * 0.2F;
        return true;
    }

    /**
     * Advances the light clock and brings every bullet and muzzle source in the registry in line
     * with this frame.
     */
    private static void updateSources(float partialTick, double cameraX, double cameraY, double cameraZ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            // Without a level everything is dropped.
            clear();
            return;
        }
        ensureLevel(minecraft);
        partialTick = bounded(partialTick, 0.0F, 1.0F, 0.0F);
        double lightClock = clock(minecraft, partialTick);
        GunfireLightApi.clock = lightClock;
        // Runs on every source update, before bullets and muzzles are processed.
        SbwIntegration.update(partialTick);

        // Backward sweep so BULLETS.remove(index) never skips the next element.
        for (int index = BULLETS.size() - 1; index >= 0; index--) {
            Bullet light = BULLETS.get(index);
            EntityKineticBullet bullet = light.entity;
            // Bullets whose join event ended up canceled are dropped.
            // 加入事件最终被取消的弹头会被移除。
            boolean joinCanceled = light.joinEvent != null && light.joinEvent.isCanceled();
            // The join event is checked once only, on the first update after the bullet joined.
            light.joinEvent = null;
            // Bullets now in another level are dropped along with their source.
            if (joinCanceled || bullet.m_9236_() != minecraft.f_91073_) {
                REGISTRY.remove(light.handle);
                BULLET_INDEX.remove(bullet);
                BULLETS.remove(index);
                continue;
            }
            // Bullets that pass the m_213877_ check without a leave event are finished here.
            if (bullet.m_213877_() && !light.finished) finishBullet(light, minecraft);
            float energy = bulletIntensity;
            if (light.finished) {
                // Fades from the finish time; once the envelope gives 0 or less the record is
                // dropped entirely.
                energy *= BulletLightEnvelope.terminal(lightClock - light.finishedAt, bulletFadeSeconds);
                if (energy <= 0.0F) {
                    REGISTRY.remove(light.handle);
                    BULLET_INDEX.remove(bullet);
                    BULLETS.remove(index);
                    continue;
                }
            }
            // Disabled or dark bullets lose their registry entry but stay tracked.
            if (!bulletEnabled || energy <= 0.0F) {
                REGISTRY.remove(light.handle);
                light.handle = 0L;
                continue;
            }
            // Default position interpolates from the previous-tick coordinates; a stored sample
            // replaces the start point.
            double x = lerp(bullet.f_19854_, bullet.m_20185_(), partialTick);
            double y = lerp(bullet.f_19855_, bullet.m_20186_(), partialTick);
            double z = lerp(bullet.f_19856_, bullet.m_20189_(), partialTick);
            if (light.sampled) {
                x = lerp(light.sampledX, bullet.m_20185_(), partialTick);
                y = lerp(light.sampledY, bullet.m_20186_(), partialTick);
                z = lerp(light.sampledZ, bullet.m_20189_(), partialTick);
            }
            if (bullet.f_19797_ == 0) {
                // A bullet in its first tick uses its current position.
                // 处于第一个 tick 的弹头使用其当前位置。
                x = bullet.m_20185_(); y = bullet.m_20186_(); z = bullet.m_20189_();
            }
            // Snaps to the impact once this frame passes hitFraction and fades from hitAt: with
            // hitFraction 0.25, a frame at 0.3 shows the light at the hit point.
            if (!light.finished && light.hit && partialTick >= light.hitFraction) {
                x = light.hitX; y = light.hitY; z = light.hitZ;
                energy *= BulletLightEnvelope.terminal(Math.max(0.0D, lightClock - light.hitAt), bulletFadeSeconds);
            }
            // A finished bullet stays at its final position; otherwise remember the rendered position.
            // 已结束的弹头停留在最终位置；否则记录渲染位置。
            if (light.finished) { x = light.x; y = light.y; z = light.z; }
            else { light.x = x; light.y = y; light.z = z; light.rendered = true; }
            // Updates the entry in place; if the handle is 0 or no longer valid a new entry is
            // created with an infinite end time, so its lifetime depends on removals in this loop.
            if (!REGISTRY.update(light.handle, x, y, z, bulletRadius,
                    1.0F, 0.5F, 0.18F, energy)) {
                light.handle = REGISTRY.create(x, y, z, bulletRadius,
                        1.0F, 0.5F, 0.18F, energy, lightClock,
                        Double.POSITIVE_INFINITY, false, 1);
            }
        }

        // Iterator removal keeps the sweep valid while entries are deleted.
        Iterator<Map.Entry<LivingEntity, Muzzle>> entries = MUZZLES.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<LivingEntity, Muzzle> entry = entries.next();
            LivingEntity owner = entry.getKey();
            Muzzle muzzle = entry.getValue();
            // The fire event is checked once only; if it ended up canceled, the shot time is
            // cleared so no flash shows.
            if (muzzle.pendingEvent != null) {
                // A shot whose event was canceled after firing gives no light.
                // 射击后事件被取消的射击不产生光照。
                if (muzzle.pendingEvent.isCanceled()) muzzle.shotAt = Double.NEGATIVE_INFINITY;
                muzzle.pendingEvent = null;
            }
            // A muzzle is dropped when its owner is gone or in another level, or when more than 5
            // s passed since the latest capture or shot: a shot at clock 10.0 with no capture is
            // dropped once the clock passes 15.0.
            if (owner.m_213877_() || owner.m_9236_() != minecraft.f_91073_
                    || lightClock - Math.max(muzzle.capturedAt, muzzle.shotAt) > 5.0D) {
                REGISTRY.remove(muzzle.handle);
                entries.remove();
                continue;
            }
            float energy = muzzleEnabled ? muzzleEnergy(muzzle, lightClock) : 0.0F;
            if (energy <= 0.0F) {
                // Drop the registry entry but keep the muzzle state.
                // 移除注册表条目，但保留枪口状态。
                REGISTRY.remove(muzzle.handle);
                muzzle.handle = 0L;
                continue;
            }
            // First person only for the local player when the camera-type check passes.
            boolean firstPerson = owner == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_();
            // Falls back when the view mode changed since capture, no gun was captured, the held
            // gun differs from the captured one, or the capture is in the future or older than
            // 0.15 s (3 ticks).
            if (firstPerson != muzzle.firstPerson || muzzle.capturedGun == null
                    || !muzzle.capturedGun.equals(gunId(muzzle.gun))
                    || lightClock - muzzle.capturedAt < 0.0D || lightClock - muzzle.capturedAt > 0.15D) {
                fallback(owner, muzzle, partialTick);
            } else if (firstPerson) {
                // First-person offsets are camera-relative.
                // 第一人称偏移相对于相机。
                TRANSFORM.set(muzzle.offsetX, muzzle.offsetY, muzzle.offsetZ)
                        .rotate(minecraft.f_91063_.m_109153_().m_253121_());
                muzzle.x = cameraX + TRANSFORM.x;
                muzzle.y = cameraY + TRANSFORM.y;
                muzzle.z = cameraZ + TRANSFORM.z;
            } else {
                // Third-person offsets are relative to the owner's interpolated position.
                muzzle.x = lerp(owner.f_19854_, owner.m_20185_(), partialTick) + muzzle.offsetX;
                muzzle.y = lerp(owner.f_19855_, owner.m_20186_(), partialTick) + muzzle.offsetY;
                muzzle.z = lerp(owner.f_19856_, owner.m_20189_(), partialTick) + muzzle.offsetZ;
            }
            // Radius follows the same suppressed, flash-hider or normal choice as the energy.
            float radius = muzzleRadius(muzzle);
            if (!REGISTRY.update(muzzle.handle, muzzle.x, muzzle.y, muzzle.z,
                    radius, 1.0F, 0.57F, 0.2F, energy)) {
                muzzle.handle = REGISTRY.create(muzzle.x, muzzle.y, muzzle.z,
                        radius, 1.0F, 0.57F, 0.2F, energy,
                        lightClock, Double.POSITIVE_INFINITY, false, firstPerson ? 8 : 4);
            }
        }
    }

    /**
     * Resets all tracked state and the registry, but not the settings or the diagnostic counters.
     */
    public static void clear() {
        SbwIntegration.clear();
        BULLETS.clear();
        BULLET_INDEX.clear();
        MUZZLES.clear();
        REGISTRY.clear();
        level = null;
        renderingOwner = null;
        worldViewValid = false;
        GunfireLightApi.clock = 0.0D;
        clipTick = Long.MIN_VALUE;
        clipsThisTick = 0;
    }

    /**
     * Number of tracked bullets, including finished ones still fading.
     */
    public static int trackedBullets() { return BULLETS.size(); }

    public static int trackedSources() { return REGISTRY.size(); }
    public static long fallbackMuzzles() { return fallbackMuzzles; }
    public static long rejectedBullets() { return rejectedBullets; }
    public static long joinedBullets() { return joinedBullets; }
    public static long finishedBullets() { return finishedBullets; }
    public static long clippedBulletEnds() { return clippedBulletEnds; }

    /**
     * Suppressed beats flash-hider beats normal; with defaults a normal shot starts from intensity
     * 8 and fades over 0.12 s.
     */
    private static float muzzleEnergy(Muzzle muzzle, double clock) {
        float duration = muzzle.suppressed ? suppressedDuration
                : muzzle.flashHidden ? flashDuration : muzzleDuration;
        float intensity = muzzle.suppressed ? suppressedIntensity
                : muzzle.flashHidden ? flashIntensity : muzzleIntensity;
        return intensity * BulletLightEnvelope.terminal(clock - muzzle.shotAt, duration);
    }

    private static float muzzleRadius(Muzzle muzzle) {
        return muzzle.suppressed ? suppressedRadius
                : muzzle.flashHidden ? flashRadius : muzzleRadius;
    }

    /**
     * Reports whether a shot is silenced, checking in order an integral suppressor profile, the
     * shooter's cached SILENCE property, then the muzzle attachment's silence modifier.
     */
    private static boolean isSuppressed(LivingEntity shooter, ItemStack gunItem, Muzzle muzzle) {
        // Guns with an integral suppressor always count as suppressed.
        // 带一体抑制器的枪械始终视为已抑制。
        Object heldGunId = gunId(gunItem);
        if (heldGunId != null && MuzzleProfiles.integral(heldGunId.toString())) return true;
        // Check the shooter's cached SILENCE property.
        // 检查射手缓存的 SILENCE 属性。
        AttachmentCacheProperty cache = IGunOperator.fromLivingEntity(shooter).getCacheProperty();
        if (cache != null) {
            // The cached value is read as a pair whose right side is the silenced flag.
            Pair<?, ?> silence = (Pair<?, ?>) cache.getCache(GunProperties.SILENCE);
            if (silence != null && Boolean.TRUE.equals(silence.right())) return true;
        }
        IGun gunInterface = IGun.getIGunOrNull(gunItem);
        if (gunInterface == null) return false;
        // Otherwise read the silence modifier from the muzzle attachment data.
        // 否则从枪口附件数据中读取静音修饰器。
        ResourceLocation gunId = gunInterface.getGunId(gunItem);
        ResourceLocation attachmentId = gunInterface.getAttachmentId(
                gunItem, AttachmentType.MUZZLE);
        if (attachmentId == null || DefaultAssets.isEmptyAttachmentId(attachmentId)) {
            attachmentId = gunInterface.getBuiltInAttachmentId(gunItem, AttachmentType.MUZZLE);
        }
        if (attachmentId == null || DefaultAssets.isEmptyAttachmentId(attachmentId)) return false;
        // The attachment lookup is memoized per muzzle record, keyed by gun id and attachment id.
        if (gunId.equals(muzzle.suppressionGun)
                && attachmentId.equals(muzzle.suppressionAttachment)) {
            return muzzle.fallbackSuppressed;
        }
        AttachmentData data = null;
        // Gun-exclusive attachment data takes precedence over the global attachment index.
        // 枪械独有附件数据优先于全局附件索引。
        Optional<CommonGunIndex> gunIndex = TimelessAPI.getCommonGunIndex(gunId);
        if (gunIndex.isPresent()) {
            data = gunIndex.get().getGunData().getExclusiveAttachments().get(attachmentId);
        }
        if (data == null) {
            Optional<CommonAttachmentIndex> attachmentIndex = TimelessAPI.getCommonAttachmentIndex(attachmentId);
            if (attachmentIndex.isPresent()) data = attachmentIndex.get().getData();
        }
        boolean suppressed = false;
        if (data != null) {
            JsonProperty<?> silence = data.getModifier().get(SilenceModifier.ID);
            if (silence != null && silence.getValue() instanceof Pair<?, ?> pair) {
                suppressed = Boolean.TRUE.equals(pair.right());
            }
        }
        // The result is stored even when false, so the next shot with the same pair skips the
        // index lookups.
        muzzle.suppressionGun = gunId;
        muzzle.suppressionAttachment = attachmentId;
        muzzle.fallbackSuppressed = suppressed;
        return suppressed;
    }

    /**
     * Marks a bullet finished once, records when, and picks the end point for its fading light.
     */
    private static void finishBullet(Bullet light, Minecraft minecraft) {
        if (light.finished) return;
        light.finished = true;
        finishedBullets++;
        // Same rule as shotAt: never earlier than the current frame clock.
        light.finishedAt = Math.max(clock(minecraft, 0.0F), GunfireLightApi.clock);
        EntityKineticBullet bullet = light.entity;
        // Trace start is the last rendered position, else the current position on the bullet's
        // first tick, else its previous-tick coordinates.
        Vec3 previous = light.rendered ? new Vec3(light.x, light.y, light.z)
                : bullet.f_19797_ == 0 ? bullet.m_20182_()
                : new Vec3(bullet.f_19854_, bullet.f_19855_, bullet.f_19856_);
        // Default end point is the current position.
        light.x = bullet.m_20185_(); light.y = bullet.m_20186_(); light.z = bullet.m_20189_();
        if (light.lastHit) {
            // Use the block hit found while clipping.
            // 使用裁剪时找到的方块命中点。
            light.x = light.hitX; light.y = light.hitY; light.z = light.hitZ;
            return;
        }
        // No trace when bullet lights are off, there is no fade to show, or there is no level.
        if (!bulletEnabled || bulletFadeSeconds <= 0.0F || minecraft.f_91073_ == null) return;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Same distance and 64-per-tick rules as clipBudget, but measured from the end point
        // rather than the start.
        double endDx = light.x - camera.f_82479_, endDy = light.y - camera.f_82480_, endDz = light.z - camera.f_82481_;
        double reach = maximumDistance + bulletRadius; long tick = minecraft.f_91073_.m_46467_();
        if (endDx * endDx + endDy * endDy + endDz * endDz > reach * reach
                || (clipTick == tick && clipsThisTick >= 64)) return;
        if (clipTick != tick) { clipTick = tick; clipsThisTick = 0; }
        clipsThisTick++;
        // Traces one step past the current position using m_20184_, to catch the block the bullet
        // was about to enter.
        Vec3 next = bullet.m_20182_().m_82549_(bullet.m_20184_());
        // Skip traces longer than 256 blocks.
        // 跳过长度超过 256 格的追踪。
        if (previous.m_82557_(next) > 65536.0) return;
        BlockHitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(previous, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bullet));
        if (hit.m_6662_() == HitResult.Type.MISS) return;
        Vec3 point = hit.m_82450_();
        Direction face = hit.m_82434_();
        // Same 0.06 face-normal push as in onBulletTick.
        light.x = point.f_82479_ + face.m_122429_() * 0.06D;
        light.y = point.f_82480_ + face.m_122430_() * 0.06D;
        light.z = point.f_82481_ + face.m_122431_() * 0.06D;
        clippedBulletEnds++;
    }

    /**
     * Any change of client level wipes all state before the new level is recorded; every entry
     * point calls this first.
     */
    private static void ensureLevel(Minecraft minecraft) {
        if (level != minecraft.f_91073_) {
            clear();
            level = minecraft.f_91073_;
        }
    }

    /**
     * Returns the shooter's record, creating one unless MAX_MUZZLES records already exist, in
     * which case it returns null.
     */
    private static Muzzle muzzle(LivingEntity shooter) {
        Muzzle muzzle = MUZZLES.get(shooter);
        if (muzzle != null) return muzzle;
        if (MUZZLES.size() >= MAX_MUZZLES) return null;
        muzzle = new Muzzle();
        MUZZLES.put(shooter, muzzle);
        return muzzle;
    }

    /**
     * Places the muzzle at the owner's eye, moved along the look direction by an estimated reach
     * and lowered by 0.12, and counts each use.
     */
    private static void fallback(LivingEntity owner, Muzzle muzzle, float partialTick) {
        fallbackMuzzles++;
        // Estimate the muzzle distance from the gun model's muzzle flash node, once per gun stack.
        // 根据枪械模型的枪口特效节点估算枪口距离，每个枪械物品只计算一次。
        if (muzzle.fallbackGun != muzzle.gun) {
            muzzle.fallbackGun = muzzle.gun;
            // 0.7 is kept when there is no stack, no display, no model or no muzzle-flash path.
            muzzle.reach = 0.7F;
            if (muzzle.gun != null) {
                TimelessAPI.getGunDisplay(muzzle.gun).ifPresent(display -> {
                    BedrockGunModel model = display.getGunModel();
                    if (model == null || model.getMuzzleFlashPosPath() == null) return;
                    FALLBACK_POSE.m_85850_().m_252922_().identity();
                    FALLBACK_POSE.m_85850_().m_252943_().identity();
                    for (BedrockPart part : model.getMuzzleFlashPosPath()) part.translateAndRotateAndScale(FALLBACK_POSE);
                    // Depth of the flash node along the model's z axis, clamped to 0.25..2.5
                    // blocks.
                    muzzle.reach = bounded(Math.abs(FALLBACK_POSE.m_85850_().m_252922_().m32()), 0.25F, 2.5F, 0.7F);
                });
            }
        }
        Vec3 eye = owner.m_20299_(partialTick);
        Vec3 look = owner.m_20252_(partialTick);
        muzzle.x = eye.f_82479_ + look.f_82479_ * muzzle.reach;
        muzzle.y = eye.f_82480_ + look.f_82480_ * muzzle.reach - 0.12D;
        muzzle.z = eye.f_82481_ + look.f_82481_ * muzzle.reach;
    }

    /**
     * Game time in seconds at 20 ticks per second: game time 200 with partial 0.5 gives 10.025.
     */
    private static double clock(Minecraft minecraft, float partialTick) {
        return (minecraft.f_91073_.m_46467_() + partialTick) * 0.05D;
    }

    /** Returns the TACZ gun id of the stack, or null. / 返回物品的 TACZ 枪械 ID，没有时返回 null。 */
    private static Object gunId(ItemStack stack) {
        if (stack == null) return null;
        IGun gun = IGun.getIGunOrNull(stack);
        return gun == null ? null : gun.getGunId(stack);
    }

    /**
     * Linear blend: 10 to 12 at 0.25 gives 10.5.
     */
    private static double lerp(double previous, double current, float progress) {
        return previous + (current - previous) * progress;
    }

    private static boolean finite(float x, float y, float z) {
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
    }

    /**
     * Clamps into [minimum, maximum] and maps NaN or infinity to the fallback: bounded(1.5, 0, 1,
     * 0) is 1.
     */
    private static float bounded(float value, float minimum, float maximum, float fallback) {
        return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : fallback;
    }

    /**
     * Per-shooter muzzle state: shot timing and kind, last captured render offset, world position
     * and registry handle, plus memos for reach and suppression.
     */
    private static final class Muzzle {
        /**
         * 0L when no registry entry exists.
         */
        long handle;
        /**
         * Negative infinity until a shot or capture, so the age computed from either is infinite
         * and the 5 s pruning drops records that never got one.
         */
        double shotAt = Double.NEGATIVE_INFINITY;
        double capturedAt = Double.NEGATIVE_INFINITY;
        double x, y, z;
        /**
         * Offsets are camera-relative in first person and owner-relative in third person; reach is
         * fallback's distance estimate.
         */
        float offsetX, offsetY, offsetZ, reach;
        boolean firstPerson, suppressed, flashHidden;
        /**
         * gun is the stack of the latest shot; fallbackGun is the stack reach was last estimated
         * for.
         */
        ItemStack gun, fallbackGun;
        Object capturedGun;
        GunFireEvent pendingEvent;
        /**
         * Key of the memoized result in fallbackSuppressed.
         */
        Object suppressionGun, suppressionAttachment;
        boolean fallbackSuppressed;
    }

    /**
     * Per-bullet light state: sampled trace start, latest impact, finish state and last placed
     * position.
     */
    private static final class Bullet {
        final EntityKineticBullet entity;
        long handle;
        /**
         * rendered means x, y, z hold a position updateSources placed; lastHit means some clipping
         * pass found an impact.
         */
        boolean rendered, finished, sampled, hit, lastHit;
        double sampledX, sampledY, sampledZ, hitX, hitY, hitZ, hitFraction, hitAt, x, y, z, finishedAt;
        /**
         * Join event kept until the first update checks it for cancellation.
         */
        EntityJoinLevelEvent joinEvent;
        Bullet(EntityKineticBullet entity) { this.entity = entity; }
    }
}
