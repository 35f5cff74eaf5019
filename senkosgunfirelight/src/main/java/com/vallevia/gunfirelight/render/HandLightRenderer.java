/*
 * Adds up to MAX_LIGHTS packed lights onto the currently bound framebuffer by copying it into a
 * private snapshot framebuffer and drawing an additive full-screen pass that samples that copy.
 * There are two paths: render snapshots color and depth and draws at once, while captureDepth
 * copies depth early and a later renderCaptured copies only color and also samples a separate
 * hand-free depth texture. Every entry point first calls target(), which fills the shared viewport
 * array that depthFormat, resize and the size checks then read. The shader program is built lazily
 * on first use, and resize rebuilds the snapshot only when size or depth format changes. The
 * captured flag ties a captureDepth call to at most one renderCaptured call, and render,
 * cancelCapture and close clear it.
 */
package com.vallevia.gunfirelight.render;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL21.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL32.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

/**
 * Adds gunfire point lights to the first-person image by copying the current target into a
 * private snapshot and blending a full-screen pass back over it.
 */
public final class HandLightRenderer implements AutoCloseable {
    /**
     * Each light takes 8 floats, uploaded as two vec4 values, so the light buffer holds 128
     * floats.
     */
    public static final int MAX_LIGHTS = 16;

    private final GpuState state = new GpuState();
    /**
     * Holds x, y, width and height as filled by target(); later steps in the same call read it, so
     * target() must run first.
     */
    private final int[] viewport = new int[4];
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer lights = BufferUtils.createFloatBuffer(MAX_LIGHTS * 8);
    private final Matrix4f inverse = new Matrix4f();

    private int program;
    private int vao;
    private int fbo;
    private int color;
    private int depth;
    private int width;
    private int height;
    /**
     * Internal format of the snapshot depth texture, 0 while no snapshot exists; the captured path
     * reuses it so resize keeps the captured depth.
     */
    private int format;

    /**
     * Filled once by initialize; a uniform missing from the linked program yields -1, and GL
     * ignores uploads to -1.
     */
    private int uInverse;
    private int uSize;
    private int uLights;
    private int uCount;
    private int uScene;
    private int uDepth;
    private int uNoHand;
    private int uCaptured;
    private int uExposure;
    private int uNight;
    private int uFalloff;

    private float exposure = 1.0f;
    private boolean captured;
    private float night = 0.25f;
    private float falloff = 0.25f;
    /**
     * Describes the latest outcome, but not every early return sets it, e.g. a draw with count 0
     * leaves it unchanged.
     */
    private String status = "idle";

    public void configure(float exposure, float night, float falloff) {
        // Negative inputs clamp to zero, e.g. exposure -0.5 becomes 0.
        this.exposure = Math.max(0.0f, exposure);
        this.night = Math.max(0.0f, night);
        this.falloff = Math.max(0.0f, falloff);
    }

    public String status() {
        return status;
    }

    public boolean hasCapture() {
        return captured;
    }

    /**
     * Only drops the flag; the snapshot textures stay allocated for reuse.
     */
    public void cancelCapture() {
        captured = false;
    }

    /**
     * Copies the current target's depth into the snapshot for a later {@link #renderCaptured} call.
     */
    public boolean captureDepth() {
        // Cleared first so a failed capture cannot leave an older depth copy usable by
        // renderCaptured.
        captured = false;
        int target = target();
        if (target == 0) {
            return false;
        }
        // The handle is closed on every exit from this block, including the early return.
        try (GpuState ignored = state.capture()) {
            unpackDefaults();
            // Queries the bound draw framebuffer, which is still the target here, so it must run
            // before any rebinding below.
            int depthFormat = depthFormat();
            if (depthFormat == 0) {
                status = "unsupported hand depth";
                return false;
            }
            initialize();
            resize(viewport[2], viewport[3], depthFormat);

            glDisable(GL_SCISSOR_TEST);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, target);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, fbo);
            // The snapshot depth texture is created with the target's own internal format, so this
            // depth-only blit copies between matching formats with nearest filtering.
            glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL_DEPTH_BUFFER_BIT, GL_NEAREST);
            captured = true;
            status = "hand depth captured";
            return true;
        }
    }

    /** Snapshots color and depth of the current target and draws the lights in one step. */
    public boolean render(Matrix4f projection, float[] packed, int count) {
        // The one-step path takes its own depth, so any pending capture is dropped.
        captured = false;
        return draw(projection, packed, count, 0, false);
    }

    /**
     * Draws the lights using the depth stored by {@link #captureDepth} and the given texture as
     * the depth without the hand.
     */
    public boolean renderCaptured(Matrix4f projection, float[] packed, int count, int handDepth) {
        // A rejected call returns before the try and leaves the capture pending; once draw runs,
        // the finally clears it whether draw succeeds, fails or throws.
        if (!captured || handDepth == 0 || !glIsTexture(handDepth)) return false;
        try {
            return draw(projection, packed, count, handDepth, true);
        } finally {
            captured = false;
        }
    }

    private boolean draw(Matrix4f projection, float[] packed, int count, int noHandDepth,
                         boolean shaderCapture) {
        // The projection is inverted later, so non-finite matrices and those with an absolute
        // determinant below 1e-9 are refused.
        if (count <= 0 || projection == null || !projection.isFinite()
                || Math.abs(projection.determinant()) < 1.0e-9) {
            return false;
        }
        int target = target();
        if (target == 0) {
            return false;
        }
        // Only a single draw buffer on color attachment 0 is supported.
        if (glGetInteger(GL_DRAW_BUFFER0) != GL_COLOR_ATTACHMENT0) {
            status = "waiting for final hand color";
            return false;
        }
        // Checks that every other draw buffer slot is GL_NONE, e.g. with 8 slots it checks slots 1
        // to 7.
        int drawBuffers = glGetInteger(GL_MAX_DRAW_BUFFERS);
        for (int i = 1; i < drawBuffers; i++) {
            if (glGetInteger(GL_DRAW_BUFFER0 + i) != GL_NONE) {
                status = "waiting for final hand color";
                return false;
            }
        }
        // A different size would make resize recreate the textures and discard the captured depth,
        // so the captured path refuses instead.
        if (shaderCapture && (width != viewport[2] || height != viewport[3])) {
            status = "hand depth target resized";
            return false;
        }

        try (GpuState ignored = state.capture()) {
            unpackDefaults();
            // The captured path passes the stored format so resize sees no change and keeps the
            // captured depth texture.
            int depthFormat = shaderCapture ? format : depthFormat();
            if (depthFormat == 0) { status = "unsupported hand depth"; return false; }
            initialize();
            resize(viewport[2], viewport[3], depthFormat);

            glDisable(GL_SCISSOR_TEST);
            // Keeps the blit copy and the additive blend from applying sRGB encoding to the
            // written values.
            glDisable(GL_FRAMEBUFFER_SRGB);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, target);
            glReadBuffer(GL_COLOR_ATTACHMENT0);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, fbo);
            // In the captured path only color is copied, so the depth taken by captureDepth
            // survives in the snapshot.
            glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL_COLOR_BUFFER_BIT | (shaderCapture ? 0 : GL_DEPTH_BUFFER_BIT),
                    GL_NEAREST);

            // The target becomes the draw framebuffer again while the shader samples only the
            // snapshot copy, so it never reads the image it writes.
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, target);
            // These states would otherwise drop, test or clip fragments of the full-screen pass.
            glDisable(GL_DEPTH_TEST);
            glDepthMask(false);
            glDisable(GL_STENCIL_TEST);
            glDisable(GL_CULL_FACE);
            glDisable(GL_RASTERIZER_DISCARD);
            glDisable(GL_COLOR_LOGIC_OP);
            glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
            for (int i = 0; i < 8; i++) glDisable(GL_CLIP_DISTANCE0 + i);
            // Add into RGB only; destination alpha stays untouched.
            glColorMaski(0, true, true, true, false);
            glEnablei(GL_BLEND, 0);
            BlendDispatch.set(GL_FUNC_ADD, GL_FUNC_ADD, GL_ONE, GL_ONE, GL_ZERO, GL_ONE);

            glUseProgram(program);
            glBindVertexArray(vao);
            bind(0, color);
            bind(1, depth);
            // Unit 2 is bound only in the captured path; the Captured uniform tells the shader
            // which mode is active.
            if (shaderCapture) bind(2, noHandDepth);
            glUniform1i(uScene, 0);
            glUniform1i(uDepth, 1);
            glUniform1i(uNoHand, 2);
            glUniform1i(uCaptured, shaderCapture ? 1 : 0);
            glUniform2f(uSize, width, height);
            glUniform1f(uExposure, exposure);
            glUniform1f(uNight, night);
            glUniform1f(uFalloff, falloff);

            // Takes the smallest of the cap, count and the whole lights in the array, e.g. count
            // 20 with 100 floats gives min(16, 20, 12) = 12 lights.
            int lightCount = Math.min(MAX_LIGHTS, Math.min(count, packed.length / 8));
            lights.clear();
            // flip limits the buffer to lightCount * 8 floats, so glUniform4fv uploads lightCount
            // * 2 vec4 values.
            lights.put(packed, 0, lightCount * 8).flip();
            glUniform4fv(uLights, lights);
            glUniform1i(uCount, lightCount);
            inverse.set(projection).invert();
            matrix.clear();
            // JOML writes the matrix in column-major order, which is why the upload passes
            // transpose false.
            inverse.get(matrix);
            glUniformMatrix4fv(uInverse, false, matrix);
            // Draws three vertices with the empty vertex array, so the vertex shader must generate
            // the positions itself.
            glDrawArrays(GL_TRIANGLES, 0, 3);

            status = "active";
            return true;
        }
    }

    private int target() {
        // GL_FRAMEBUFFER_BINDING is the draw framebuffer binding, so this is the framebuffer
        // currently being drawn to.
        int target = glGetInteger(GL_FRAMEBUFFER_BINDING);
        glGetIntegerv(GL_VIEWPORT, viewport);
        // Rejects the default framebuffer, viewports not starting at 0,0, sizes outside 1 to 8192
        // and multisampled targets; the 0,0 origin lets the blits copy the rectangle from 0 to
        // width and 0 to height.
        if (target == 0 || viewport[0] != 0 || viewport[1] != 0
                || viewport[2] < 1 || viewport[3] < 1
                || viewport[2] > 8192 || viewport[3] > 8192
                // Multisampled targets are rejected.
                || glGetInteger(GL_SAMPLE_BUFFERS) > 0) {
            status = "unsupported hand target";
            return 0;
        }
        return target;
    }

    /**
     * Returns the internal format of the target's depth attachment, or 0 when there is no
     * attachment, it is of another kind, its size differs from the viewport, or the format is not
     * in the accepted list.
     */
    private int depthFormat() {
        int type = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        int name = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        if (name == 0) return 0;

        int internal;
        int width;
        int height;
        if (type == GL_RENDERBUFFER) {
            // The previous renderbuffer binding is restored after the queries.
            int previous = glGetInteger(GL_RENDERBUFFER_BINDING);
            glBindRenderbuffer(GL_RENDERBUFFER, name);
            internal = glGetRenderbufferParameteri(GL_RENDERBUFFER, GL_RENDERBUFFER_INTERNAL_FORMAT);
            width = glGetRenderbufferParameteri(GL_RENDERBUFFER, GL_RENDERBUFFER_WIDTH);
            height = glGetRenderbufferParameteri(GL_RENDERBUFFER, GL_RENDERBUFFER_HEIGHT);
            glBindRenderbuffer(GL_RENDERBUFFER, previous);
        } else if (type == GL_TEXTURE) {
            if (glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                    GL_FRAMEBUFFER_ATTACHMENT_LAYERED) != 0) return 0;
            // The attached mip level is queried so that size and format come from that level and
            // not from level 0.
            int level = glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
                    GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL);
            // Texture unit 0 is used for the query binding.
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, name);
            internal = glGetTexLevelParameteri(GL_TEXTURE_2D, level, GL_TEXTURE_INTERNAL_FORMAT);
            width = glGetTexLevelParameteri(GL_TEXTURE_2D, level, GL_TEXTURE_WIDTH);
            height = glGetTexLevelParameteri(GL_TEXTURE_2D, level, GL_TEXTURE_HEIGHT);
        } else {
            return 0;
        }
        // Only depth images matching the viewport size are copied.
        if (width != viewport[2] || height != viewport[3]) return 0;
        // Accepted formats are returned unchanged, so the snapshot's depth texture can be created
        // with the same format.
        return switch (internal) {
            case GL_DEPTH_COMPONENT, GL_DEPTH_COMPONENT16, GL_DEPTH_COMPONENT24, GL_DEPTH_COMPONENT32,
                 GL_DEPTH_COMPONENT32F, GL_DEPTH24_STENCIL8, GL_DEPTH32F_STENCIL8 -> internal;
            default -> 0;
        };
    }

    private void initialize() {
        // Returns early once built; a failed build leaves program at 0, so the next call tries
        // again.
        if (program != 0) return;
        int vertex = 0;
        int fragment = 0;
        int linked = 0;
        try {
            vertex = compile(GL_VERTEX_SHADER, read("point_light.vsh"));
            fragment = compile(GL_FRAGMENT_SHADER, read("hand_light.fsh"));
            linked = glCreateProgram();
            glAttachShader(linked, vertex);
            glAttachShader(linked, fragment);
            glLinkProgram(linked);
            if (glGetProgrami(linked, GL_LINK_STATUS) == GL_FALSE) {
                throw new IllegalStateException(glGetProgramInfoLog(linked));
            }
            program = linked;
        } catch (RuntimeException exception) {
            if (linked != 0) glDeleteProgram(linked);
            throw exception;
        } finally {
            // Shaders are deleted in every case; a linked program keeps its attached shaders.
            if (vertex != 0) glDeleteShader(vertex);
            if (fragment != 0) glDeleteShader(fragment);
        }
        // The vertex array and uniform locations are set up only after a successful link.
        vao = glGenVertexArrays();
        uInverse = loc("InverseProjection");
        uSize = loc("Size");
        uLights = loc("Lights");
        uCount = loc("Count");
        uScene = loc("Scene");
        uDepth = loc("Depth");
        uNoHand = loc("NoHandDepth");
        uCaptured = loc("Captured");
        uExposure = loc("Exposure");
        uNight = loc("NightVisibility");
        uFalloff = loc("DistanceFalloff");
    }

    private void resize(int newWidth, int newHeight, int newFormat) {
        // Reuses the snapshot when size and format are unchanged; otherwise the old surfaces are
        // released and rebuilt.
        if (fbo != 0 && newWidth == width && newHeight == height && newFormat == format) return;
        releaseSurfaces();
        width = newWidth;
        height = newHeight;
        format = newFormat;
        color = texture(newWidth, newHeight, GL_RGBA16F, GL_RGBA, GL_FLOAT);
        // Depth-stencil formats need the combined pixel format and attachment point, e.g.
        // GL_DEPTH24_STENCIL8 uses GL_UNSIGNED_INT_24_8; plain depth formats use GL_FLOAT.
        boolean packed = newFormat == GL_DEPTH24_STENCIL8 || newFormat == GL_DEPTH32F_STENCIL8;
        depth = texture(newWidth, newHeight, newFormat,
                packed ? GL_DEPTH_STENCIL : GL_DEPTH_COMPONENT,
                newFormat == GL_DEPTH24_STENCIL8 ? GL_UNSIGNED_INT_24_8
                        : newFormat == GL_DEPTH32F_STENCIL8
                        ? GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL_FLOAT);
        // Sample the depth snapshot as plain values rather than as a comparison.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, GL_NONE);

        fbo = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, color, 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER,
                packed ? GL_DEPTH_STENCIL_ATTACHMENT : GL_DEPTH_ATTACHMENT,
                GL_TEXTURE_2D, depth, 0);
        // The snapshot has a single color output.
        glDrawBuffer(GL_COLOR_ATTACHMENT0);
        glReadBuffer(GL_COLOR_ATTACHMENT0);
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
            // Released so that the next call rebuilds the snapshot instead of reusing this one.
            releaseSurfaces();
            throw new IllegalStateException("Incomplete hand lighting snapshot");
        }
    }

    /**
     * Allocates an uninitialized 2D texture with nearest filtering and edge clamping; the 0L data
     * pointer means no data only while no pixel unpack buffer is bound.
     */
    private static int texture(int width, int height, int internalFormat, int format, int type) {
        int id = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, id);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0,
                format, type, 0L);
        return id;
    }

    private static void unpackDefaults() {
        glActiveTexture(GL_TEXTURE0);
        // Unbinding the unpack buffer matters because texture() passes 0L, which would otherwise
        // be read as an offset into that buffer.
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
        glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
        glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
        glPixelStorei(GL_UNPACK_SWAP_BYTES, 0);
    }

    /**
     * Unbinds any sampler object from the unit so the texture's own nearest and clamp parameters
     * apply; this runs only when sampler objects are available.
     */
    private static void bind(int unit, int texture) {
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D, texture);
        if (org.lwjgl.opengl.GL.getCapabilities().OpenGL33
                || org.lwjgl.opengl.GL.getCapabilities().GL_ARB_sampler_objects) org.lwjgl.opengl.GL33.glBindSampler(unit, 0);
    }

    private int loc(String name) {
        return glGetUniformLocation(program, name);
    }

    private static String read(String name) {
        try (InputStream input = HandLightRenderer.class.getResourceAsStream(
                "/assets/senkosgunfirelight/shaders/" + name)) {
            // A missing resource becomes an IllegalStateException carrying the shader name.
            if (input == null) throw new IOException(name);
            return new String(input.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        // On failure the shader is deleted and its info log becomes the exception message.
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
            String log = glGetShaderInfoLog(shader);
            glDeleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }

    private void releaseSurfaces() {
        if (fbo != 0) glDeleteFramebuffers(fbo);
        if (color != 0) glDeleteTextures(color);
        if (depth != 0) glDeleteTextures(depth);
        fbo = 0;
        color = 0;
        depth = 0;
        width = 0;
        // Size and format are reset to 0 along with the objects, so the next resize always
        // rebuilds.
        height = 0;
        format = 0;
    }

    @Override
    public void close() {
        // Everything is reset to zero, so a later render call rebuilds the program and snapshot on
        // demand.
        captured = false;
        releaseSurfaces();
        if (program != 0) glDeleteProgram(program);
        if (vao != 0) glDeleteVertexArrays(vao);
        program = 0;
        vao = 0;
        status = "idle";
    }
}
