/*
 * Saves the OpenGL state a lighting pass may change and writes it back. capture queries
 * framebuffer bindings and read buffers, program, vertex array, pixel unpack settings, blend and
 * color mask state, viewport, scissor, enable flags, and texture and sampler bindings on units 0
 * to 4. close then restores them. capture must come first, and inUse blocks a second capture until
 * close runs. Because the class is AutoCloseable, wrapping capture() in try-with-resources
 * restores the state even if the pass throws.
 */
package com.vallevia.gunfirelight.render;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * OpenGL state saved before one lighting pass and restored on close.
 */
final class GpuState implements AutoCloseable {
    /**
     * draw and read are the framebuffer bindings. readBuffer belongs to the read framebuffer and
     * drawReadBuffer to the draw framebuffer, and the two may differ.
     */
    int draw, read, readBuffer, drawReadBuffer;
    int program, vao, active;
    int unpack, unpackAlign, unpackRow, unpackSkipRows, unpackSkipPixels, unpackSwap;
    int srcRGB, dstRGB, srcAlpha, dstAlpha, equationRGB, equationAlpha;
    final int[] viewport = new int[4];
    final int[] scissor = new int[4];
    /**
     * These cover units GL_TEXTURE0 to GL_TEXTURE4, matching the loops bounded by 5 in capture and
     * close.
     */
    final int[] textures = new int[5];
    final int[] samplers = new int[5];
    /**
     * GL_POLYGON_MODE returns two values, and close passes the first one for both faces.
     */
    final int[] polygon = new int[2];
    /**
     * Each entry lines up with enabled by index, so a capability added here is saved and restored
     * by the existing loops.
     */
    final int[] caps = {
        GL11.GL_DEPTH_TEST, GL11.GL_STENCIL_TEST, GL11.GL_CULL_FACE,
        GL11.GL_SCISSOR_TEST, GL30.GL_FRAMEBUFFER_SRGB, GL30.GL_RASTERIZER_DISCARD,
        GL11.GL_COLOR_LOGIC_OP
    };
    final boolean[] enabled = new boolean[caps.length];
    /**
     * Enable flags for GL_CLIP_PLANE0 through GL_CLIP_PLANE7.
     */
    final boolean[] clip = new boolean[8];
    boolean depthMask, samplerSupport, indexedBlend;
    boolean inUse;
    /**
     * These start empty so the first capture allocates them at the GL_MAX_DRAW_BUFFERS size. Later
     * captures reuse them while that count stays the same.
     */
    boolean[] blend = new boolean[0];
    byte[][] masks = new byte[0][4];
    /**
     * Reusable four-byte buffer for glGetBooleani_v. Each query's red, green, blue and alpha bytes
     * are copied into one row of masks.
     */
    final ByteBuffer mask = BufferUtils.createByteBuffer(4);

    /**
     * Throws IllegalStateException if the previous capture has not been closed, so a nested pass
     * cannot overwrite the saved values.
     */
    GpuState capture() {
        if (this.inUse) {
            throw new IllegalStateException("Reentrant gunfire GPU pass");
        }
        this.inUse = true;
        this.draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        this.read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        this.readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        this.program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        this.vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        this.active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        this.unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        this.unpackAlign = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        this.unpackRow = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        this.unpackSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        this.unpackSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        this.unpackSwap = GL11.glGetInteger(GL11.GL_UNPACK_SWAP_BYTES);
        // Sampler bindings are only saved and restored with OpenGL 3.3 or ARB_sampler_objects,
        // since GL_SAMPLER_BINDING needs sampler objects.
        this.samplerSupport = GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
        this.indexedBlend = BlendDispatch.indexed();
        this.depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        this.srcRGB = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        this.dstRGB = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        this.srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        this.dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        this.equationRGB = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        this.equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        // Temporarily bind the draw framebuffer for reading to query its read buffer.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.draw);
        this.drawReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        // Rebinding the saved read framebuffer undoes the temporary bind before the remaining
        // queries.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.read);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, this.scissor);
        GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, this.polygon);
        for (int i = 0; i < this.caps.length; i++) {
            this.enabled[i] = GL11.glIsEnabled(this.caps[i]);
        }
        for (int i = 0; i < 8; i++) {
            this.clip[i] = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0 + i);
        }
        // Every possible draw buffer index is saved, not just the ones in use. For example, a
        // count of 8 gives 8 blend flags and 8 mask rows.
        int count = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
        if (this.blend.length != count) {
            this.blend = new boolean[count];
            this.masks = new byte[count][4];
        }
        for (int i = 0; i < count; i++) {
            this.blend[i] = GL30.glIsEnabledi(GL11.GL_BLEND, i);
            // clear resets the position so that get copies bytes 0 to 3 into masks[i].
            this.mask.clear();
            GL30.glGetBooleani_v(GL30.GL_COLOR_WRITEMASK, i, this.mask);
            this.mask.get(this.masks[i]);
        }
        for (int i = 0; i < 5; i++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
            this.textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            if (this.samplerSupport) {
                this.samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
        }
        // The texture loop changed the active unit, so the caller's unit is selected again.
        GL13.glActiveTexture(this.active);
        return this;
    }

    @Override
    public void close() {
        // Read buffers are per framebuffer. The draw framebuffer is bound for reading to restore
        // its read buffer, then the saved read framebuffer gets its own.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.draw);
        GL11.glReadBuffer(this.drawReadBuffer);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.read);
        GL11.glReadBuffer(this.readBuffer);
        // The draw binding is restored after the read-buffer steps, which only touched the read
        // target.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.draw);
        GL20.glUseProgram(this.program);
        GL30.glBindVertexArray(this.vao);
        GL11.glViewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
        GL11.glScissor(this.scissor[0], this.scissor[1], this.scissor[2], this.scissor[3]);
        for (int i = 0; i < this.caps.length; i++) {
            set(this.caps[i], this.enabled[i]);
        }
        for (int i = 0; i < 8; i++) {
            set(GL11.GL_CLIP_PLANE0 + i, this.clip[i]);
        }
        GL11.glDepthMask(this.depthMask);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, this.polygon[0]);
        // Restores equations and factors for draw buffer 0 on the indexed paths, or for all
        // buffers otherwise. Per-buffer blend enables and color masks follow in the loop.
        BlendDispatch.set(this.equationRGB, this.equationAlpha, this.srcRGB, this.dstRGB, this.srcAlpha, this.dstAlpha);
        for (int i = 0; i < this.blend.length; i++) {
            if (this.blend[i]) {
                GL30.glEnablei(GL11.GL_BLEND, i);
            } else {
                GL30.glDisablei(GL11.GL_BLEND, i);
            }
            byte[] bytes = this.masks[i];
            GL30.glColorMaski(i, bytes[0] != 0, bytes[1] != 0, bytes[2] != 0, bytes[3] != 0);
        }
        // The unpack buffer and pixel store values both shape later pixel uploads, so all six are
        // put back.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, this.unpack);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, this.unpackAlign);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, this.unpackRow);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, this.unpackSkipRows);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, this.unpackSkipPixels);
        GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, this.unpackSwap);
        // Each unit is selected to rebind its 2D texture, while glBindSampler takes the unit index
        // directly.
        for (int i = 0; i < 5; i++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.textures[i]);
            if (this.samplerSupport) {
                GL33.glBindSampler(i, this.samplers[i]);
            }
        }
        // inUse is cleared last, so a new capture is only accepted after every value has been
        // written back.
        GL13.glActiveTexture(this.active);
        this.inUse = false;
    }

    /**
     * Turns one saved flag back into glEnable or glDisable for that capability.
     */
    static void set(final int capability, final boolean enabled) {
        if (enabled) {
            GL11.glEnable(capability);
        } else {
            GL11.glDisable(capability);
        }
    }
}
