/*
 * Runs HandLightRenderer on a real GL window and target. Each scene fills a grey background and a
 * nearer hand rectangle, then the tests check the direct pass, the captured-depth pass and refusal
 * of unusable targets. They compare the red channel of row-36 pixels before and after a pass.
 */
package com.vallevia.gunfirelight.render;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL30.*;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hand pass on real GL: a hand at view z -0.5 on the right, a light just in front of it whose radius
 * (with no distance falloff) would also reach the background on the left if that were lit.
 */
class HandLightGlTest {
    /**
     * HAND and BACKGROUND are pixel columns: 90 falls inside the hand rectangle filled 40 wide
     * from x 70, 40 falls outside it.
     */
    static final int W = 128, H = 72, HAND = 90, BACKGROUND = 40;
    static final Matrix4f PROJECTION = new Matrix4f().perspective((float) Math.toRadians(70), (float) W / H, 0.05F, 8F);
    /**
     * One light in the 8-float layout: position (0, 0, -0.3), radius 12, colour 4 per channel and
     * a zero last slot.
     */
    static final float[] LIGHT = {0, 0, -0.3F, 12, 4, 4, 4, 0};
    static Window window;
    static MainTarget target;

    @BeforeAll
    static void open() {
        window = new Window(W, H, "hand light test");
        target = new MainTarget(W, H);
    }

    @AfterAll
    static void shut() {
        target.close();
        window.close();
    }

    /**
     * Projects a view-space z and remaps clip z over w from -1..1 to the 0..1 depth-buffer range.
     */
    static float depth(float viewZ) {
        Vector4f p = PROJECTION.transform(new Vector4f(0, 0, viewZ, 1));
        return p.z / p.w * 0.5F + 0.5F;
    }

    static HandLightRenderer renderer() {
        HandLightRenderer renderer = new HandLightRenderer();
        // Exposure 1, night 0 and falloff 0; with no falloff the radius alone decides reach.
        renderer.configure(1, 0, 0);
        return renderer;
    }

    static void scene(float worldDepth) {
        target.fill(0, 0, W, H, worldDepth, 0.5F, 0.5F, 0.5F);
        // The hand covers rows 16 to 55, so row 36 crosses both it and the background.
        target.fill(70, 16, 40, 40, depth(-0.5F), 0.5F, 0.5F, 0.5F);
        target.bindWrite(true);
    }

    @Test
    void lightsHandPixelsDrawnAfterTheDepthClear() {
        scene(1);
        int[] background = target.readPixel(BACKGROUND, 36);
        try (HandLightRenderer renderer = renderer()) {
            assertTrue(renderer.render(PROJECTION, LIGHT, 1));
            assertEquals("active", renderer.status());
        }
        assertEquals(GL_NO_ERROR, glGetError());
        // The hand pixel must gain over 40 in red while the background stays byte-identical, so
        // only hand pixels are lit.
        assertTrue(target.readPixel(HAND, 36)[0] > background[0] + 40);
        assertArrayEquals(background, target.readPixel(BACKGROUND, 36));
    }

    @Test
    void capturedDepthLightsPixelsInFrontOfNoHandDepth() {
        try (HandLightRenderer renderer = renderer(); MainTarget noHand = new MainTarget(W, H)) {
            // The noHand depth lies at view z -2, behind the hand at -0.5 and equal to the world
            // depth in the scene.
            noHand.fill(0, 0, W, H, depth(-2), 0, 0, 0);
            scene(depth(-2));
            // Captures the scene depth; renderCaptured then lights only pixels nearer than the
            // noHand depth, which means the hand and not the background.
            assertTrue(renderer.captureDepth());
            int[] world = target.readPixel(BACKGROUND, 36);
            assertTrue(renderer.renderCaptured(PROJECTION, LIGHT, 1, noHand.depthBufferId));
            // One renderCaptured call consumes the capture.
            assertFalse(renderer.hasCapture());
            assertTrue(target.readPixel(HAND, 36)[0] > world[0] + 40);
            assertArrayEquals(world, target.readPixel(BACKGROUND, 36));
        }
    }

    @Test
    void refusesTargetsWithoutDepthOrFramebuffer() {
        // Drains earlier GL errors so the final check sees only this test's.
        while (glGetError() != GL_NO_ERROR) { }
        try (HandLightRenderer renderer = renderer(); RenderTarget noDepth = new RenderTarget(W, H, false)) {
            noDepth.bindWrite(true);
            // A target built without depth is refused before drawing.
            assertFalse(renderer.render(PROJECTION, LIGHT, 1));
            assertEquals("unsupported hand depth", renderer.status());
            // Binding framebuffer 0 makes the default framebuffer current, which captureDepth
            // reports as an unsupported target.
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
            assertFalse(renderer.captureDepth());
            assertEquals("unsupported hand target", renderer.status());
        }
        assertEquals(GL_NO_ERROR, glGetError());
    }
}
