/*
 * Lights the first-person hand from nearby gunfire sources and from the held gun's muzzle. Each
 * frame, beginFrame clears the per-frame state, captureBase stores the hand pose, and captureGun
 * or captureExternalGun records the projection matrix and a muzzle position in that pose. collect
 * then gathers world lights, moves them into the hand frame, culls them by distance and appends
 * the muzzle light, all in the shared LIGHTS array. renderNative draws from that array at once,
 * while the shader path splits the work into captureShaderDepth followed by finishShaderFrame,
 * which reuses the LIGHTS and PROJECTION left by the capture. A runtime or linkage failure sets a
 * flag that stops all further work until reset.
 */
package com.vallevia.gunfirelight.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.source.GunfireSources;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.oculus.OculusCompat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** First-person hand lighting entry points. */
public final class HandLighting {
    private static final HandLightRenderer GPU = new HandLightRenderer();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f BASE = new Matrix4f();
    private static final Vector3f MUZZLE = new Vector3f();
    private static final Vector3f TEMP = new Vector3f();
    private static final Quaternionf INVERSE_CAMERA = new Quaternionf();
    /**
     * Packed lights, eight floats each: hand-frame x, y, z, then radius, red, green, blue and an
     * unused zero. The 128 floats therefore hold at most 16 lights.
     */
    private static final float[] LIGHTS = new float[128];
    /**
     * Muzzle light as radius, red, green, blue; it is filled either by GunfireSources.localMuzzle
     * or by copying EXTERNAL.
     */
    private static final float[] LOCAL = new float[4];
    private static boolean enabled = true;
    /**
     * gunSeen and muzzleSeen gate collect; the capture methods set them, and beginFrame and each
     * render path clear them.
     */
    private static boolean gunSeen;
    private static boolean muzzleSeen;
    /**
     * Once fail sets this, every capture method and collect return early until reset clears it.
     */
    private static boolean failed;
    private static float strength = 1f;
    private static float partial;
    /**
     * Light count left in LIGHTS by a successful shader depth capture; finishShaderFrame draws
     * only when it is positive.
     */
    private static int capturedCount;

    // Externally rendered guns supply their own muzzle position and light colour.
    private static boolean externalGun;
    private static long externalHandle;
    private static final float[] EXTERNAL = new float[4]; // radius, r, g, b
    private static String status = "idle";

    private HandLighting() {}

    public static void configure(boolean value, float multiplier, float exposure, float night, float falloff) {
        enabled = value;
        // Clamped to 0..4, so 5.5 becomes 4, and 0 makes collect return no lights at all.
        strength = Math.max(0f, Math.min(4f, multiplier));
        GPU.configure(exposure, night, falloff);
    }

    public static void beginFrame() {
        externalGun = false;
        muzzleSeen = false;
        gunSeen = false;
        externalHandle = 0L;
        capturedCount = 0;
        GPU.cancelCapture();
    }

    public static void captureBase(PoseStack poseStack, float partialTick) {
        // Nothing is captured while OculusCompat reports a shadow pass, so the earlier pose stays
        // in place.
        if (!enabled || failed || OculusCompat.isRenderShadow()) return;
        BASE.set(poseStack.m_85850_().m_252922_());
        partial = partialTick;
    }

    /** Captures gun and muzzle state only from TACZ's first-person item context, not third-person holding. */
    public static void captureGun(PoseStack poseStack, BedrockGunModel model, ItemDisplayContext context) {
        if (!enabled || failed || OculusCompat.isRenderShadow()) return;
        // Only the two first-person contexts pass; any other display context leaves the frame's
        // state untouched.
        if (context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND) return;

        gunSeen = true;
        PROJECTION.set(RenderSystem.getProjectionMatrix());
        // A TACZ-rendered gun replaces any external gun, and its muzzle, seen earlier this frame.
        externalGun = false;
        muzzleSeen = false;
        // With no muzzle path the gun still counts as seen, so collect lights the hand from world
        // sources alone.
        if (model.getMuzzleFlashPosPath() == null) return;

        // Paired with the call in the finally block, which runs even if a part transform throws.
        poseStack.m_85836_();
        try {
            for (BedrockPart part : model.getMuzzleFlashPosPath()) {
                part.translateAndRotateAndScale(poseStack);
            }
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            // The translation column of the final matrix gives the muzzle origin in the hand
            // frame.
            MUZZLE.set(pose.m30(), pose.m31(), pose.m32());
            // x == x is false only for NaN. The length check keeps muzzles within 10 units, so an
            // infinite or distant position also fails: 11 units gives 121, which is not below 100.
            muzzleSeen = MUZZLE.x == MUZZLE.x && MUZZLE.y == MUZZLE.y
                && MUZZLE.z == MUZZLE.z && MUZZLE.lengthSquared() < 100f;
        } finally {
            poseStack.m_85849_();
        }
    }

    /** Seeds the gun origin and light radius and colour for an externally rendered gun. */
    public static void captureExternalGun(Matrix4f gunToView, float partialTick,
        long gunId, float radius, float red, float green, float blue) {
        // A null or non-finite matrix leaves all of the frame's state unchanged.
        if (!enabled || failed || OculusCompat.isRenderShadow() || gunToView == null || !gunToView.isFinite()) return;
        MUZZLE.set(gunToView.m30(), gunToView.m31(), gunToView.m32());
        muzzleSeen = MUZZLE.isFinite() && MUZZLE.lengthSquared() < 100f;
        gunSeen = true;
        externalGun = true;
        externalHandle = gunId;
        partial = partialTick;
        PROJECTION.set(RenderSystem.getProjectionMatrix());
        EXTERNAL[0] = radius;
        EXTERNAL[1] = red;
        EXTERNAL[2] = green;
        EXTERNAL[3] = blue;
    }

    private static int collect() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns 0 when there is no world or player, when no gun was seen this frame, when
        // lighting is disabled or failed, or when strength is zero.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !gunSeen || !enabled || failed || strength <= 0f) return 0;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        // An external gun counts as lit when any of its colour channels is positive; otherwise
        // localMuzzle decides and fills LOCAL.
        boolean localLit = muzzleSeen && (externalGun
            ? EXTERNAL[1] > 0f || EXTERNAL[2] > 0f || EXTERNAL[3] > 0f
            : GunfireSources.localMuzzle(partial, LOCAL));
        if (localLit && externalGun) System.arraycopy(EXTERNAL, 0, LOCAL, 0, 4);
        // When there is a muzzle light, world collection is capped at 15, so the appended muzzle
        // fits the 16 slots of LIGHTS. The external path also passes its gun handle.
        int total = localLit && externalGun
            ? GunfireSources.collectForHandExcluding(partial, eye.f_82479_, eye.f_82480_, eye.f_82481_, LIGHTS, 15, externalHandle)
            : localLit ? GunfireSources.collectForHand(partial, eye.f_82479_, eye.f_82480_, eye.f_82481_, LIGHTS, 15)
            : GunfireSources.collect(partial, eye.f_82479_, eye.f_82480_, eye.f_82481_, LIGHTS, HandLightRenderer.MAX_LIGHTS);

        // Convert world lights into this first-person frame.
        INVERSE_CAMERA.set(camera.m_253121_()).conjugate();
        // Kept lights are compacted in place; kept never exceeds i, so writes only land on entries
        // that have already been read.
        int kept = 0;
        for (int i = 0; i < total; ++i) {
            int src = i * 8;
            TEMP.set(LIGHTS[src], LIGHTS[src + 1], LIGHTS[src + 2]).rotate(INVERSE_CAMERA);
            // Positions are turned by the inverse camera rotation, which is the conjugate of a
            // unit quaternion, and then by the hand pose from captureBase.
            BASE.transformPosition(TEMP);
            // Lights farther away than radius plus 8 are dropped. A radius of 4 gives a limit of
            // 12, so a light at 13 units (169 > 144) is skipped; NaN or infinite distances are
            // dropped too.
            float effective = LIGHTS[src + 3] + 8f;
            if (!Float.isFinite(TEMP.lengthSquared())
                || TEMP.lengthSquared() > effective * effective) continue;
            int dst = kept++ * 8;
            LIGHTS[dst] = TEMP.x; LIGHTS[dst + 1] = TEMP.y; LIGHTS[dst + 2] = TEMP.z;
            LIGHTS[dst + 3] = LIGHTS[src + 3];
            // Colours are scaled by strength, while the radius is copied unchanged.
            LIGHTS[dst + 4] = LIGHTS[src + 4] * strength;
            LIGHTS[dst + 5] = LIGHTS[src + 5] * strength;
            LIGHTS[dst + 6] = LIGHTS[src + 6] * strength;
            LIGHTS[dst + 7] = 0f;
        }
        total = kept;
        if (localLit) {
            // The muzzle light is appended after the distance-culled world lights.
            int src = total++ * 8;
            LIGHTS[src] = MUZZLE.x; LIGHTS[src + 1] = MUZZLE.y; LIGHTS[src + 2] = MUZZLE.z;
            LIGHTS[src + 3] = LOCAL[0];
            LIGHTS[src + 4] = LOCAL[1] * strength; LIGHTS[src + 5] = LOCAL[2] * strength;
            LIGHTS[src + 6] = LOCAL[3] * strength; LIGHTS[src + 7] = 0f;
        }
        return total;
    }

    /** Renders hand lighting directly. */
    public static void renderNative() {
        try {
            int total = collect();
            if (total > 0) {
                int token = LightPerformanceProfiler.beginPass(LightPerformanceProfiler.HAND);
                try {
                    GPU.render(PROJECTION, LIGHTS, total);
                    status = GPU.status();
                } finally {
                    LightPerformanceProfiler.endPass(token);
                }
            }
        } catch (RuntimeException | LinkageError t) {
            fail(t);
        }
        // Cleared after every attempt, including a failed one, so the next frame needs a fresh
        // capture.
        muzzleSeen = false;
        gunSeen = false;
    }

    /** Captures hand depth for the shader path. */
    public static void captureShaderDepth() {
        // Reset first, so a failed or skipped capture leaves finishShaderFrame nothing to draw.
        capturedCount = 0;
        try {
            int total = collect();
            if (total > 0) {
                int token = LightPerformanceProfiler.beginPass(LightPerformanceProfiler.HAND);
                try {
                    // capturedCount is set only when the depth capture reports success. LIGHTS and
                    // PROJECTION must stay unchanged until finishShaderFrame reads them.
                    if (GPU.captureDepth()) capturedCount = total;
                    status = GPU.status();
                } finally {
                    LightPerformanceProfiler.endPass(token);
                }
            }
        } catch (RuntimeException | LinkageError t) {
            fail(t);
        }
    }

    /** Applies lighting to the captured hand depth. */
    public static void finishShaderFrame(int handTextureId) {
        try {
            if (capturedCount > 0 && GPU.hasCapture()) {
                int token = LightPerformanceProfiler.beginPass(LightPerformanceProfiler.HAND);
                try {
                    GPU.renderCaptured(PROJECTION, LIGHTS, capturedCount, handTextureId);
                    status = GPU.status();
                } finally {
                    LightPerformanceProfiler.endPass(token);
                }
            }
        } catch (RuntimeException | LinkageError t) {
            fail(t);
        }
        // Cleared whether or not drawing ran, so each capture is drawn at most once.
        capturedCount = 0;
        muzzleSeen = false;
        gunSeen = false;
    }

    private static void fail(Throwable throwable) {
        failed = true;
        status = "disabled after hand lighting failure: " + throwable.getMessage();
        System.err.println("[[Tacz/Sbw] Gunfire light] " + status);
    }

    public static String status() { return status; }

    public static void reset() {
        // Closes the renderer, clears the failure flag and returns the status to idle; enabled and
        // strength are kept.
        GPU.close();
        externalGun = false;
        failed = false;
        muzzleSeen = false;
        gunSeen = false;
        externalHandle = 0L;
        capturedCount = 0;
        status = "idle";
    }
}
