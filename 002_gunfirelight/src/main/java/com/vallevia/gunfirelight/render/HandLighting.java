package com.vallevia.gunfirelight.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.source.GunfireSources;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.oculus.OculusCompat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Collects first-person gun transforms and gunfire lights and hands them to
 * {@link HandLightRenderer}.
 */
public final class HandLighting {
    /**
     * One renderer is shared by every entry point, and its buffers are reused on every frame.
     */
    private static final HandLightRenderer GPU = new HandLightRenderer();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f BASE = new Matrix4f();
    private static final Vector3f MUZZLE = new Vector3f();
    private static final Vector3f TEMP = new Vector3f();
    private static final Quaternionf INVERSE_CAMERA = new Quaternionf();
    /**
     * Each light has the layout x, y, z, radius, r, g, b, followed by a zero pad.
     */
    private static final float[] LIGHTS = new float[HandLightRenderer.MAX_LIGHTS * 8];
    private static final float[] LOCAL = new float[4];

    private static boolean enabled = true;
    private static boolean gunSeen;
    private static boolean muzzleSeen;
    private static boolean failed;
    private static float strength = 1.0f;
    private static float partial;
    private static int capturedCount;
    private static String status = "idle";

    private HandLighting() {
    }

    public static void configure(boolean enabled, float strength, float exposure, float night, float falloff) {
        HandLighting.enabled = enabled;
        // Strength is clamped to the range 0 to 4.
        HandLighting.strength = Math.max(0.0f, Math.min(4.0f, strength));
        GPU.configure(exposure, night, falloff);
    }

    /**
     * This drops flags and any depth capture left from the previous frame.
     */
    public static void beginFrame() {
        muzzleSeen = false;
        gunSeen = false;
        capturedCount = 0;
        GPU.cancelCapture();
    }

    public static void captureBase(PoseStack poses, float partial) {
        if (!enabled || failed || OculusCompat.isRenderShadow()) return;
        BASE.set(poses.m_85850_().m_252922_());
        HandLighting.partial = partial;
    }

    public static void captureGun(PoseStack poses, BedrockGunModel model, ItemDisplayContext context) {
        if (!enabled || failed || OculusCompat.isRenderShadow()
                || (context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND)) {
            return;
        }
        gunSeen = true;
        // The projection is taken at the moment the gun is rendered and is later inverted by the
        // renderer.
        PROJECTION.set(RenderSystem.getProjectionMatrix());
        List<BedrockPart> path = model.getMuzzleFlashPosPath();
        if (path == null) return;
        // The matching call in finally runs even if a part transform throws.
        poses.m_85836_();
        try {
            for (BedrockPart part : path) part.translateAndRotateAndScale(poses);
            var pose = poses.m_85850_().m_252922_();
            // The translation column of the muzzle pose gives its position in hand space.
            MUZZLE.set(pose.m30(), pose.m31(), pose.m32());
            muzzleSeen = Float.isFinite(MUZZLE.x) && Float.isFinite(MUZZLE.y) && Float.isFinite(MUZZLE.z)
                    // Reject non-finite or implausibly distant muzzle poses.
                    && MUZZLE.lengthSquared() < 100.0f;
        } finally {
            poses.m_85849_();
        }
    }

    /** Collects gunfire lights and converts them to first-person hand space. */
    private static int collect() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !gunSeen || !enabled || failed || strength <= 0.0f) return 0;

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        // When the local muzzle flash is known, it takes the last light slot.
        boolean visible = muzzleSeen && GunfireSources.localMuzzle(partial, LOCAL);
        // collectForHand gets only MAX_LIGHTS - 1 slots, which keeps index 15 free for the muzzle
        // light.
        int count = visible
                ? GunfireSources.collectForHand(partial, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                LIGHTS, HandLightRenderer.MAX_LIGHTS - 1)
                : GunfireSources.collect(partial, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                LIGHTS, HandLightRenderer.MAX_LIGHTS);

        // Rotate camera-relative light positions into view space.
        INVERSE_CAMERA.set(camera.m_253121_()).conjugate();
        int kept = 0;
        for (int i = 0; i < count; i++) {
            int source = i * 8;
            TEMP.set(LIGHTS[source], LIGHTS[source + 1], LIGHTS[source + 2]).rotate(INVERSE_CAMERA);
            BASE.transformPosition(TEMP);
            // Drop lights whose radius cannot reach the hand.
            float reach = LIGHTS[source + 3] + 8.0f;
            if (!Float.isFinite(TEMP.lengthSquared())
                    || TEMP.lengthSquared() > reach * reach) continue;
            // The compaction happens in place. The write index kept * 8 never passes the read
            // index i * 8, so no unread light is overwritten.
            int target = kept++ * 8;
            LIGHTS[target] = TEMP.x;
            LIGHTS[target + 1] = TEMP.y;
            LIGHTS[target + 2] = TEMP.z;
            LIGHTS[target + 3] = LIGHTS[source + 3];
            LIGHTS[target + 4] = LIGHTS[source + 4] * strength;
            LIGHTS[target + 5] = LIGHTS[source + 5] * strength;
            LIGHTS[target + 6] = LIGHTS[source + 6] * strength;
            LIGHTS[target + 7] = 0.0f;
        }
        count = kept;

        if (visible) {
            int target = count++ * 8;
            LIGHTS[target] = MUZZLE.x;
            LIGHTS[target + 1] = MUZZLE.y;
            LIGHTS[target + 2] = MUZZLE.z;
            // LOCAL holds radius, r, g, b in that order.
            LIGHTS[target + 3] = LOCAL[0];
            LIGHTS[target + 4] = LOCAL[1] * strength;
            LIGHTS[target + 5] = LOCAL[2] * strength;
            LIGHTS[target + 6] = LOCAL[3] * strength;
            LIGHTS[target + 7] = 0.0f;
        }
        return count;
    }

    /** Collects the lights and draws them into the current framebuffer in one step. */
    public static void renderNative() {
        try {
            int count = collect();
            if (count > 0) {
                GPU.render(PROJECTION, LIGHTS, count);
                status = GPU.status();
            }
        } catch (RuntimeException | LinkageError exception) {
            fail(exception);
        }
        // Per-frame flags are cleared even if collection or drawing failed.
        muzzleSeen = false;
        gunSeen = false;
    }

    /** Collects the lights and stores the hand depth for {@link #finishShaderFrame}. */
    public static void captureShaderDepth() {
        capturedCount = 0;
        try {
            int count = collect();
            if (count > 0) {
                // capturedCount stays 0 unless the depth capture succeeded. LIGHTS must stay
                // unchanged until finishShaderFrame() uses them.
                if (GPU.captureDepth()) capturedCount = count;
                status = GPU.status();
            }
        } catch (RuntimeException | LinkageError exception) {
            fail(exception);
        }
    }

    /** Draws the collected lights using the captured hand depth and the given no-hand depth. */
    public static void finishShaderFrame(int noHandDepth) {
        try {
            if (capturedCount > 0 && GPU.hasCapture()) {
                GPU.renderCaptured(PROJECTION, LIGHTS, capturedCount, noHandDepth);
                status = GPU.status();
            }
        } catch (RuntimeException | LinkageError exception) {
            fail(exception);
        }
        capturedCount = 0;
        muzzleSeen = false;
        gunSeen = false;
    }

    /** A render or GL failure must never become a repeating frame-time exception. */
    private static void fail(Throwable exception) {
        // After this, every entry point returns early until reset() runs. A null message is
        // appended as the text "null".
        failed = true;
        status = "disabled after hand lighting failure: " + exception.getMessage();
        System.err.println("[Senkos Illuminated Gunfire] " + status);
    }

    public static String status() {
        return status;
    }

    public static void reset() {
        // The renderer rebuilds its program and surfaces on the next draw.
        GPU.close();
        failed = false;
        muzzleSeen = false;
        gunSeen = false;
        capturedCount = 0;
        status = "idle";
    }
}
