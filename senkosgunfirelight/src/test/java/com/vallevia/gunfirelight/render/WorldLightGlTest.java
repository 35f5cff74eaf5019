/*
 * Runs GunfireLightRenderer against a real GL window. Each test fills a target with a flat wall of
 * depth view z -4 and a grey colour, runs the pass with one point light and reads the red channel
 * of row 36. The tests cover reach and facing, night visibility, contact shadows, lighting a
 * separate colour target from captured depth, refusal of unusable framebuffers, and recovery after
 * a shader compile failure.
 */
package com.vallevia.gunfirelight.render;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL30.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The world pass on real GL: a wall facing the camera at view z -4, lit by point lights. */
class WorldLightGlTest {
    /**
     * 128 by 72 makes column 64, row 36 the screen centre.
     */
    static final int W = 128, H = 72;
    static final Matrix4f PROJECTION = new Matrix4f().perspective((float) Math.toRadians(70), (float) W / H, 0.05F, 100F);
    static final Matrix4f VIEW = new Matrix4f();
    /**
     * A radius-2 white light half a unit in front of the wall at x 0.
     */
    static final float[] NEAR_WALL = light(0, 0, -3.5F, 2, 1);
    static Window window;
    static MainTarget target;

    @BeforeAll
    static void open() {
        window = new Window(W, H, "world light test");
        target = new MainTarget(W, H);
    }

    @AfterAll
    static void shut() {
        target.close();
        window.close();
    }

    /**
     * One light in the 8-float layout: position, radius, the same value for r, g and b, and a zero
     * last slot.
     */
    static float[] light(float x, float y, float z, float radius, float rgb) {
        return new float[] {x, y, z, radius, rgb, rgb, rgb, 0};
    }

    /**
     * Clip z over w, remapped from -1..1 to the 0..1 depth-buffer range.
     */
    static float depth(float viewZ) {
        Vector4f p = PROJECTION.transform(new Vector4f(0, 0, viewZ, 1));
        return p.z / p.w * 0.5F + 0.5F;
    }

    /**
     * Projects a view point to its screen column; x 0 gives 64.
     */
    static int column(float x, float z) {
        Vector4f p = PROJECTION.transform(new Vector4f(x, 0, z, 1));
        return (int) ((p.x / p.w * 0.5F + 0.5F) * W);
    }

    static void wall(RenderTarget into, float grey) {
        into.fill(0, 0, W, H, depth(-4), grey, grey, grey);
        // Leaves the target bound for writing, since the pass draws into the current framebuffer.
        into.bindWrite(true);
    }

    static int red(RenderTarget from, int x) {
        return from.readPixel(x, 36)[0];
    }

    static GunfireLightRenderer renderer(float night, boolean shadows) {
        GunfireLightRenderer renderer = new GunfireLightRenderer();
        // Every test passes the same 0.25 and 32 as the third and fifth arguments, varying only
        // night visibility and shadows.
        renderer.configure(1, night, 0.25F, shadows, 32);
        return renderer;
    }

    @Test
    void lightsSurfacesInReachAndLeavesOthersExact() {
        wall(target, 0.5F);
        int base = red(target, 64);
        // x 2.3 is out of reach: from the light 0.5 in front of x 0 the wall there is about 2.35
        // away, beyond radius 2.
        int[] beyond = target.readPixel(column(2.3F, -4), 36);
        try (GunfireLightRenderer renderer = renderer(0, true)) {
            assertTrue(renderer.render(PROJECTION, VIEW, NEAR_WALL, 1));
            assertEquals("active", renderer.status());
            // One successful render counts one rendered frame.
            assertEquals(1, renderer.renderedFrames());
        }
        assertEquals(GL_NO_ERROR, glGetError());
        int middle = red(target, column(0.8F, -4));
        // Light must fall off with distance: the centre beats x 0.8, about 0.94 away, by over 20,
        // which beats the unlit base by over 10.
        assertTrue(red(target, 64) > middle + 20 && middle > base + 10, red(target, 64) + " / " + middle + " / " + base);
        assertArrayEquals(beyond, target.readPixel(column(2.3F, -4), 36));
        wall(target, 0.5F);
        try (GunfireLightRenderer renderer = renderer(0, false)) {
            // Shadows are off here, so the dark front comes from the light lying behind the
            // surface rather than from a shadow.
            assertTrue(renderer.render(PROJECTION, VIEW, light(0, 0, -4.5F, 2, 1), 1));
        }
        assertEquals(base, red(target, 64), "a light behind the wall leaves its front dark");
    }

    @Test
    void nightVisibilityDecidesWhetherBlackAnswers() {
        for (float night : new float[] {0, 1}) {
            // A black wall, so any brightness at the centre must come from the night-visibility
            // setting.
            wall(target, 0);
            try (GunfireLightRenderer renderer = renderer(night, false)) {
                assertTrue(renderer.render(PROJECTION, VIEW, NEAR_WALL, 1));
            }
            int centre = red(target, 64);
            assertTrue(night == 0 ? centre == 0 : centre > 60, "night " + night + ": " + centre);
        }
    }

    @Test
    void contactShadowsDarkenWallBehindOccluder() {
        // A slab at z -3.5 left of the light (0, 0, -3.2) hides it from the wall at x -1.5, not at x +1.5.
        float[] light = light(0, 0, -3.2F, 3, 4);
        // right mirrors left about the centre column, so both samples are equally far from the
        // light and differ only by the slab.
        int left = column(-1.5F, -4), right = W - 1 - left;
        for (boolean shadows : new boolean[] {false, true}) {
            wall(target, 0.5F);
            // A slab 9 wide and 14 high from row 29 at view z -3.5, starting at the column of x
            // -1.1 (about 47), so it covers row 36 but not the left sample near column 44.
            target.fill(column(-1.1F, -3.5F), 29, 9, 14, depth(-3.5F), 0.5F, 0.5F, 0.5F);
            target.bindWrite(true);
            // base is read at the left wall column after the slab is drawn, since the slab leaves
            // that column uncovered.
            int base = red(target, left);
            try (GunfireLightRenderer renderer = renderer(0, shadows)) {
                assertTrue(renderer.render(PROJECTION, VIEW, light, 1));
            }
            int shadowed = red(target, left), open = red(target, right);
            assertTrue(open > base + 30, "lit " + open + " over " + base);
            // Without shadows both sides agree within 2; with them the left sample must be over 30
            // darker than the right.
            assertTrue(shadows ? shadowed < open - 30 : Math.abs(shadowed - open) <= 2, shadows + ": " + shadowed + " vs " + open);
        }
    }

    @Test
    void shaderPackPathLightsFinalTargetWithCapturedDepth() {
        // finalColor has no depth buffer of its own, so it can be lit only through captured depth.
        try (GunfireLightRenderer renderer = renderer(0, false);
             RenderTarget finalColor = new RenderTarget(W, H, false);
             MainTarget noHand = new MainTarget(W, H)) {
            wall(noHand, 0);
            // A block at view z -1 over columns 70 to 79 and rows 30 to 41 sits in front of the
            // wall in the noHand depth.
            noHand.fill(70, 30, 10, 12, depth(-1), 0, 0, 0);
            wall(target, 0.5F);
            // Captures the wall depth of target; the pass then waits for a colour target to light.
            assertTrue(renderer.captureDepth());
            assertEquals("waiting for shader-pack final color", renderer.status());
            wall(finalColor, 0.5F);
            int base = red(finalColor, 64);
            int[] covered = finalColor.readPixel(74, 36);
            assertTrue(renderer.renderCaptured(PROJECTION, VIEW, NEAR_WALL, 1, noHand.depthBufferId));
            assertTrue(red(finalColor, 64) > base + 40);
            // The pixel under the nearer noHand block stays byte-identical, so only pixels where
            // the wall is the nearest depth are lit.
            assertArrayEquals(covered, finalColor.readPixel(74, 36));
            // With the capture used up, a second call is refused.
            assertFalse(renderer.renderCaptured(PROJECTION, VIEW, NEAR_WALL, 1, noHand.depthBufferId));
            assertEquals("no current world-depth capture", renderer.status());
        }
    }

    @Test
    void refusesBrokenFramesWithoutGlErrors() {
        // Drains earlier GL errors so the final check sees only this test's.
        while (glGetError() != GL_NO_ERROR) { }
        try (GunfireLightRenderer renderer = renderer(0, true); RenderTarget noDepth = new RenderTarget(W, H, false)) {
            noDepth.bindWrite(true);
            // A bound framebuffer without depth is refused first.
            assertFalse(renderer.render(PROJECTION, VIEW, NEAR_WALL, 1));
            assertEquals("unsupported or absent world depth", renderer.status());
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
            // The default framebuffer is refused with a different status, and so is a depth
            // capture from it.
            assertFalse(renderer.render(PROJECTION, VIEW, NEAR_WALL, 1));
            assertEquals("unsupported framebuffer or multisampling", renderer.status());
            assertFalse(renderer.captureDepth());
            assertEquals("unsupported depth capture target", renderer.status());
        }
        assertEquals(GL_NO_ERROR, glGetError());
    }

    /** The renderer's own classes, loaded from the build output, but handed a fragment shader the driver rejects. */
    @Test
    void gpuFailureSuspendsPassUntilInvalidate() throws Exception {
        // Flipping broken switches the served shader source without reloading any class.
        AtomicBoolean broken = new AtomicBoolean(true);
        // Where the compiled renderer classes live; they are defined again below by a separate
        // loader.
        URL classes = GunfireLightRenderer.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Classes outside the render package come from the parent, so JOML and Minecraft
                // types are shared and the reflective Matrix4f arguments match.
                if (!name.startsWith(GunfireLightRenderer.class.getPackageName() + ".")) {
                    return super.loadClass(name, resolve);
                }
                // Child-first for the render package: the renderer and its package siblings are
                // defined by this loader, not the parent.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // While broken is set, a resource ending in point_light.fsh is replaced by a
                // shader that calls an undefined function, so compilation fails.
                return broken.get() && name.endsWith("point_light.fsh")
                        ? new ByteArrayInputStream("#version 150\nvoid main() { missing(); }\n".getBytes())
                        : super.getResourceAsStream(name);
            }
        }) {
            Class<?> type = loader.loadClass(GunfireLightRenderer.class.getName());
            Object renderer = type.getConstructor().newInstance();
            Method render = type.getMethod("render", Matrix4f.class, Matrix4f.class, float[].class, int.class);
            Method status = type.getMethod("status");
            Object[] frame = {PROJECTION, VIEW, NEAR_WALL, 1};
            wall(target, 0.5F);
            int base = red(target, 64);
            // The first render hits the bad shader, fails and reports the pass unavailable.
            assertEquals(false, render.invoke(renderer, frame));
            assertTrue(status.invoke(renderer).toString().startsWith("GPU pass unavailable"));
            broken.set(false);
            // Restoring the real shader alone is not enough: the pass stays disabled and the wall
            // is untouched.
            assertEquals(false, render.invoke(renderer, frame));
            assertEquals("disabled after GPU failure", status.invoke(renderer));
            assertEquals(base, red(target, 64));
            // invalidate lifts the suspension, so the next render builds the real shader and
            // lights the centre.
            type.getMethod("invalidate").invoke(renderer);
            assertEquals(true, render.invoke(renderer, frame));
            assertTrue(red(target, 64) > base + 40);
            // close is called reflectively because this instance's class differs from the test's
            // own GunfireLightRenderer type.
            type.getMethod("close").invoke(renderer);
        }
    }
}
