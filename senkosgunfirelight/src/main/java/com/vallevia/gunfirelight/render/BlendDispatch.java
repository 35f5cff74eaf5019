/*
 * Sets the blend equation and factors through one of three paths. The first two are the OpenGL 4.0
 * indexed calls and the ARB_draw_buffers_blend indexed calls, which change only draw buffer 0. The
 * third is the non-indexed GL14/GL20 calls. Each indexed path needs both its capability flag and
 * nonzero function pointers, so a flag without a loaded entry point falls through to the next
 * path.
 */
package com.vallevia.gunfirelight.render;

import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GLCapabilities;

final class BlendDispatch {
    private BlendDispatch() {
    }

    /**
     * Checked before arb in both indexed and set, so when both are available the GL40 functions
     * are used.
     */
    static boolean core(final GLCapabilities capabilities) {
        return capabilities.OpenGL40
                && capabilities.glBlendEquationSeparatei != 0L
                && capabilities.glBlendFuncSeparatei != 0L;
    }

    static boolean arb(final GLCapabilities capabilities) {
        return capabilities.GL_ARB_draw_buffers_blend
                && capabilities.glBlendEquationSeparateiARB != 0L
                && capabilities.glBlendFuncSeparateiARB != 0L;
    }

    /**
     * Reads the capabilities of the context current on this thread at each call.
     */
    static boolean indexed() {
        final GLCapabilities capabilities = GL.getCapabilities();
        return core(capabilities) || arb(capabilities);
    }

    static void set(final int equationRgb, final int equationAlpha,
                    final int sourceRgb, final int destinationRgb,
                    final int sourceAlpha, final int destinationAlpha) {
        final GLCapabilities capabilities = GL.getCapabilities();
        if (core(capabilities)) {
            GL40.glBlendEquationSeparatei(0, equationRgb, equationAlpha);
            GL40.glBlendFuncSeparatei(0, sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        } else if (arb(capabilities)) {
            ARBDrawBuffersBlend.glBlendEquationSeparateiARB(0, equationRgb, equationAlpha);
            ARBDrawBuffersBlend.glBlendFuncSeparateiARB(0, sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        } else {
            // Without indexed blending, these calls set the equation and factors for every draw
            // buffer, not only buffer 0.
            GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
            GL14.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        }
    }
}
