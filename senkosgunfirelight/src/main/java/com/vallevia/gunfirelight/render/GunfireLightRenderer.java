/*
 * Adds point-light illumination to a frame that has already been drawn into a non-default
 * framebuffer. Each render bins the lights into screen tiles through LightTiles. It then copies
 * the scene color and depth into a private framebuffer and uploads the light data and per-tile
 * index lists as textures. Finally it draws one three-vertex pass back into the source
 * framebuffer, scissored to the lit tile rectangle. Depth can instead be taken earlier by
 * captureDepth and used by the next renderCaptured. GL objects are created lazily and rebuilt when
 * the size or depth format changes; a GPU exception releases them and disables rendering until
 * invalidate.
 */
package com.vallevia.gunfirelight.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL45;

public final class GunfireLightRenderer implements AutoCloseable {

    /**
     * Number of rows in the light texture; each light takes one row of two RGBA32F texels.
     */
    public static final int MAX_LIGHTS = 256;

    private final LightTiles tiles = new LightTiles();
    private final OpticsProjectionBridge optics = new OpticsProjectionBridge();
    private final Matrix4f inverse = new Matrix4f();
    private final FloatBuffer matrices = BufferUtils.createFloatBuffer(16);
    /**
     * Holds 8 floats per light, matching the two RGBA texels per row that the light upload reads.
     */
    private final FloatBuffer lightBuffer = BufferUtils.createFloatBuffer(MAX_LIGHTS * 8);
    /**
     * Must hold the whole tiles.indices array and at least the STRIDE x 576 shorts that the tile
     * upload reads.
     */
    private final ShortBuffer tileBuffer = BufferUtils.createShortBuffer(19008);
    /**
     * Reused on every call so that viewport and depth-range queries allocate nothing per frame.
     */
    private final int[] viewport = new int[4];
    private final double[] depthRange = new double[2];
    private final GpuState state = new GpuState();

    private int program;
    private int vao;
    /**
     * Private snapshot framebuffer; sceneColor and sceneDepth are its attachments.
     */
    private int sceneFbo;
    private int sceneColor;
    private int sceneDepth;
    private int lightTexture;
    private int tileTexture;
    /**
     * Size and depth format of the current snapshot surfaces; all zero while none exist, which
     * forces resize to rebuild.
     */
    private int width;
    private int height;
    private int depthFormat;
    /**
     * Set after a GPU exception; blocks every pass until invalidate clears it.
     */
    private boolean disabled;
    /**
     * Set only by a successful captureDepth; cleared by render, close and every renderCaptured
     * attempt, so one capture serves at most one pass.
     */
    private boolean depthCaptured;
    private String status = "idle";
    private long renderedFrames;

    /**
     * Uniform locations, looked up once in initialize; a name the shader lacks yields -1, which GL
     * ignores in glUniform calls.
     */
    private int uInverse;
    private int uProjection;
    private int uSize;
    private int uWarp;
    private int uGain;
    private int uLights;
    private int uScene;
    private int uDepth;
    private int uTiles;
    private int uNoHand;
    private int uHasNoHand;
    private int uExposure;
    private int uNight;
    private int uFalloff;
    private int uShadows;
    private float exposure = 1.0F;
    private float nightVisibility = 0.25F;
    private float distanceFalloff = 0.25F;
    private boolean contactShadows = true;
    /**
     * Starts at the LightTiles maximum; configure keeps it within 1..PER_TILE.
     */
    private int lightsPerTile = LightTiles.PER_TILE;

    /**
     * Clamps each setting into its range. A non-finite value falls back to the default, so NaN
     * exposure becomes 1.0 and exposure 12 becomes 8.
     */
    public void configure(float exposure, float nightVisibility, float distanceFalloff,
                          boolean contactShadows, int lightsPerTile) {
        this.exposure = bounded(exposure, 0.0F, 8.0F, 1.0F);
        this.nightVisibility = bounded(nightVisibility, 0.0F, 1.0F, 0.25F);
        this.distanceFalloff = bounded(distanceFalloff, 0.01F, 4.0F, 0.25F);
        this.contactShadows = contactShadows;
        this.lightsPerTile = Math.max(1, Math.min(LightTiles.PER_TILE, lightsPerTile));
    }

    private static float bounded(float value, float minimum, float maximum, float fallback) {
        return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : fallback;
    }

    public String status() {
        return status;
    }

    public long renderedFrames() {
        return renderedFrames;
    }

    public int uploadedLights() {
        // These counters report what the most recent tiles.build produced, even when the pass was
        // later refused.
        return tiles.lightCount;
    }

    public int tileOverflow() {
        return tiles.overflow;
    }

    public int rejectedLights() {
        return tiles.rejected;
    }

    /**
     * Deletes every GL object and lifts the failure lock; the next pass recreates the shader and
     * textures from scratch.
     */
    public void invalidate() {
        close();
        disabled = false;
        status = "idle";
    }

    /**
     * Drops any pending depth capture and copies depth from the current target during the pass
     * itself.
     */
    public boolean render(Matrix4f projection, Matrix4f modelView, float[] rawLights, int count) {
        depthCaptured = false;
        return renderWithWarp(projection, modelView, rawLights, count, optics.read());
    }

    /**
     * Copies only the depth of the current draw framebuffer into the snapshot, so that a later
     * renderCaptured lights the scene using depth from this moment.
     */
    public boolean captureDepth() {
        depthCaptured = false;
        if (disabled) {
            return false;
        }
        int sourceFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // Only a non-default, single-sampled target whose viewport starts at the origin and is 1
        // to 8192 pixels per side is accepted.
        if (sourceFbo == 0 || viewport[0] != 0 || viewport[1] != 0
                || viewport[2] < 1 || viewport[3] < 1
                || viewport[2] > 8192 || viewport[3] > 8192
                || GL11.glGetInteger(GL13.GL_SAMPLE_BUFFERS) > 0) {
            status = "unsupported depth capture target";
            return false;
        }

        // The snapshot depth takes the source's exact format because depth blits between differing
        // formats fail in GL.
        int sourceFormat = sourceDepthFormat(viewport[2], viewport[3]);
        if (sourceFormat == 0) {
            status = "unsupported world depth capture";
            return false;
        }
        // The GpuState snapshot is closed when the block exits, on success or on an exception.
        try (GpuState ignored = state.capture()) {
            unpackDefaults();
            initialize();
            resize(viewport[2], viewport[3], sourceFormat);
            // Scissor would clip the blit, so it is disabled for the full-frame copy.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, sourceFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            depthCaptured = true;
            // Before the first lit frame, status shows that depth is ready but no pass has drawn
            // yet.
            if (renderedFrames == 0L) {
                status = "waiting for shader-pack final color";
            }
            return true;
        } catch (RuntimeException | LinkageError failure) {
            close();
            disabled = true;
            status = "depth capture unavailable: " + failure.getMessage();
            return false;
        }
    }

    public boolean renderCaptured(Matrix4f projection, Matrix4f modelView, float[] rawLights, int count) {
        return renderCaptured(projection, modelView, rawLights, count, 0);
    }

    /**
     * handDepthTexture is an optional extra depth texture; 0 means none and leaves the shader's
     * flag off.
     */
    public boolean renderCaptured(Matrix4f projection, Matrix4f modelView, float[] rawLights, int count,
                                  int handDepthTexture) {
        if (!depthCaptured) {
            status = "no current world-depth capture";
            return false;
        }
        try {
            return renderInternal(projection, modelView, rawLights, count, optics.read(), true, handDepthTexture);
        } finally {
            depthCaptured = false;
        }
    }

    /**
     * Here opticsWarp is supplied by the caller instead of being read from the optics bridge;
     * depth is copied in the pass.
     */
    public boolean renderWithWarp(Matrix4f projection, Matrix4f modelView, float[] rawLights, int count, float[] opticsWarp) {
        return renderInternal(projection, modelView, rawLights, count, opticsWarp, false, 0);
    }

    private boolean renderInternal(Matrix4f projection, Matrix4f modelView, float[] rawLights, int count,
                                   float[] opticsWarp, boolean preparedDepth, int handDepthTexture) {
        // Zero or negative counts report "idle" rather than an error.
        if (disabled || count <= 0) {
            status = disabled ? "disabled after GPU failure" : "idle";
            return false;
        }
        // The projection must be invertible because the pass uploads its inverse; a determinant
        // below 1e-10 counts as singular.
        if (projection == null || modelView == null || !finite(projection) || !finite(modelView)
                || Math.abs(projection.determinant()) < 1.0e-10F) {
            status = "invalid camera";
            return false;
        }

        // The lights are binned before any GL query, so frames without visible lights skip the GPU
        // work entirely.
        tiles.build(projection, modelView, rawLights, count, opticsWarp, lightsPerTile);
        if (tiles.references == 0) {
            status = "no visible lights";
            return false;
        }

        // Same target rules as captureDepth; the viewport read here also gives the snapshot size.
        int sourceFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        if (sourceFbo == 0 || viewport[0] != 0 || viewport[1] != 0
                || viewport[2] < 1 || viewport[3] < 1
                || viewport[2] > 8192 || viewport[3] > 8192
                || GL11.glGetInteger(GL13.GL_SAMPLE_BUFFERS) > 0) {
            status = "unsupported framebuffer or multisampling";
            return false;
        }

        // The pass writes only through draw buffer 0, so the target must draw to COLOR_ATTACHMENT0
        // and all other draw buffers must be NONE.
        if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0) != GL30.GL_COLOR_ATTACHMENT0) {
            status = "waiting for resolved color target";
            return false;
        }
        int drawBuffers = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
        for (int i = 1; i < drawBuffers; i++) {
            if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i) != GL11.GL_NONE) {
                status = "MRT renderer requires final-color integration";
                return false;
            }
        }

        // When GL 4.5 clip control exists, only the default lower-left origin with -1..1 depth is
        // accepted; older contexts are assumed to use that default.
        if (GL.getCapabilities().OpenGL45
                && (GL11.glGetInteger(GL45.GL_CLIP_ORIGIN) != GL20.GL_LOWER_LEFT
                || GL11.glGetInteger(GL45.GL_CLIP_DEPTH_MODE) != GL45.GL_NEGATIVE_ONE_TO_ONE)) {
            status = "unsupported depth convention";
            return false;
        }
        // Only an exact 0..1 depth range is accepted.
        GL11.glGetDoublev(GL11.GL_DEPTH_RANGE, depthRange);
        if (depthRange[0] != 0.0D || depthRange[1] != 1.0D) {
            status = "unsupported depth range";
            return false;
        }

        // A captured depth snapshot is only usable when the final target has the same size as when
        // it was taken.
        if (preparedDepth && (viewport[2] != width || viewport[3] != height)) {
            status = "captured depth size differs from final target";
            return false;
        }

        // For a pre-captured pass the stored format is reused; the current target's depth
        // attachment is not inspected.
        int snapshotDepthFormat = preparedDepth ? depthFormat : sourceDepthFormat(viewport[2], viewport[3]);
        if (snapshotDepthFormat == 0) {
            status = "unsupported or absent world depth";
            return false;
        }

        try (GpuState ignored = state.capture()) {
            // Resets the unpack state so that the texture uploads below read tightly packed client
            // memory rather than a bound pixel-unpack buffer.
            unpackDefaults();
            initialize();
            resize(viewport[2], viewport[3], snapshotDepthFormat);

            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            // sRGB conversion is turned off so that the blits and the blended draw move the color
            // values unchanged.
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);

            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, sourceFbo);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // The read and draw bindings are set after resize, which leaves sceneFbo bound on both
            // targets.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
            // Pixel bounds of the tile rectangle touched by visible lights (32 x 18 tile grid).
            int left = tiles.left * width / LightTiles.COLUMNS;
            int bottom = tiles.bottom * height / LightTiles.ROWS;
            // Left and bottom round down and right and top round up. With width 1000 and 32
            // columns, tiles.left 3 gives 93 and tiles.right 5 gives (5000 + 31) / 32 = 157, so
            // partly covered pixels are kept.
            int right = (tiles.right * width + LightTiles.COLUMNS - 1) / LightTiles.COLUMNS;
            int top = (tiles.top * height + LightTiles.ROWS - 1) / LightTiles.ROWS;
            // Copy the whole frame when the lit region covers at least half of it.
            boolean fullCopy = !preparedDepth
                    && (long) (right - left) * (top - bottom) * 2L >= (long) width * height;
            // For example, at 1920 x 1080 (2,073,600 pixels), a 1200 x 900 lit area gives 2 x
            // 1,080,000 = 2,160,000, which takes the single combined blit.
            if (fullCopy) {
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                        GL11.GL_COLOR_BUFFER_BIT | (preparedDepth ? 0 : GL11.GL_DEPTH_BUFFER_BIT),
                        GL11.GL_NEAREST);
            } else {
                // Depth is copied over the whole frame unless an earlier capture already filled
                // it. Color is copied only inside the rectangle that the scissored draw below
                // covers.
                if (!preparedDepth) {
                    GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                }
                GL30.glBlitFramebuffer(left, bottom, right, top, left, bottom, right, top,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            }

            bind(2, lightTexture);
            lightBuffer.clear();
            // Uploads just lightCount rows of two texels each; rows beyond that keep older data.
            lightBuffer.put(tiles.lights, 0, tiles.lightCount * 8).flip();
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 2, tiles.lightCount,
                    GL11.GL_RGBA, GL11.GL_FLOAT, lightBuffer);

            bind(3, tileTexture);
            tileBuffer.clear();
            tileBuffer.put(tiles.indices).flip();
            // The R16UI texture is an integer format, so the upload must use RED_INTEGER; it also
            // needs the NEAREST filtering set in texture().
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, LightTiles.STRIDE, 576, GL30.GL_RED_INTEGER,
                    GL11.GL_UNSIGNED_SHORT, tileBuffer);

            // The lit result is drawn back into the source framebuffer, while the shader reads the
            // untouched copy held by the snapshot textures.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sourceFbo);
            GL11.glViewport(0, 0, width, height);
            // Depth and stencil tests, culling, discard, logic op, polygon mode and clip planes
            // are all reset so that the three vertices rasterize every pixel inside the scissor.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            for (int i = 0; i < 8; i++) {
                GL11.glDisable(GL11.GL_CLIP_PLANE0 + i);
            }
            // Alpha writes are masked off, leaving the target's alpha as it was.
            GL30.glColorMaski(0, true, true, true, false);
            GL30.glEnablei(GL11.GL_BLEND, 0);
            BlendDispatch.set(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD,
                    GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
            // The scissor uses the same rectangle as the partial color copy, so the pass never
            // reads color outside the copied region.
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(left, bottom, right - left, top - bottom);

            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            bind(0, sceneColor);
            bind(1, sceneDepth);
            GL20.glUniform1i(uScene, 0);
            GL20.glUniform1i(uDepth, 1);
            GL20.glUniform1i(uLights, 2);
            GL20.glUniform1i(uTiles, 3);
            // Fixed texture units: 0 scene color, 1 snapshot depth, 2 lights, 3 tile indices and 4
            // the optional hand depth.
            GL20.glUniform2f(uSize, width, height);
            GL20.glUniform1f(uExposure, exposure);
            GL20.glUniform1f(uNight, nightVisibility);
            GL20.glUniform1f(uFalloff, distanceFalloff);
            GL20.glUniform1i(uShadows, contactShadows ? 1 : 0);
            // glIsTexture rejects a name that is no longer a texture. Without a capture the mask
            // is always off.
            boolean handMask = preparedDepth && handDepthTexture != 0
                    && GL11.glIsTexture(handDepthTexture);
            GL20.glUniform1i(uHasNoHand, handMask ? 1 : 0);
            // The sampler stays pointed at unit 4 even when nothing is bound there; HasNoHandDepth
            // tells the shader whether to use it.
            GL20.glUniform1i(uNoHand, 4);
            if (handMask) {
                bind(4, handDepthTexture);
            }

            // The inverse is recomputed each frame into a reused matrix; the determinant check
            // above keeps it finite.
            inverse.set(projection).invert();
            matrix(uInverse, inverse);
            matrix(uProjection, projection);
            // opticsWarp[4] acts as a gain. The warp values are used only when the gain exceeds 1,
            // which also guarantees that indices 0..3 exist. For example, a gain of 0.8 sends the
            // defaults 0.5, 0.5, 0.3 and 0.4 with a WarpGain of 1.
            float gain = opticsWarp != null && opticsWarp.length >= 5
                    ? opticsWarp[4] : 1.0F;
            GL20.glUniform4f(uWarp,
                    gain > 1.0F ? opticsWarp[0] : 0.5F,
                    gain > 1.0F ? opticsWarp[1] : 0.5F,
                    gain > 1.0F ? opticsWarp[2] : 0.3F,
                    gain > 1.0F ? opticsWarp[3] : 0.4F);
            GL20.glUniform1f(uGain, Math.max(1.0F, gain));
            // The VAO has no attribute buffers, so the three vertex positions must come from the
            // vertex shader itself.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

            renderedFrames++;
            status = "active";
            return true;
        } catch (RuntimeException | LinkageError failure) {
            close();
            disabled = true;
            status = "GPU pass unavailable: " + failure.getMessage();
            System.err.println("[[Tacz/Sbw] Gunfire light] " + status);
            return false;
        }
    }

    /**
     * Unit 0 is made active and the unpack buffer binding is cleared; the alignment of 1 lets rows
     * of any width upload without padding.
     */
    private static void unpackDefaults() {
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, 0);
    }

    private static boolean finite(Matrix4f matrix) {
        return matrix.isFinite();
    }

    /**
     * Reads the depth attachment of whatever draw framebuffer is bound. It returns 0 for no
     * attachment, a layered texture, a size that differs from the viewport, or a format outside
     * the blittable list.
     */
    private int sourceDepthFormat(int width, int height) {
        int type = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        int object = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        if (object == 0) {
            return 0;
        }

        int format;
        int sourceWidth;
        int sourceHeight;
        if (type == GL30.GL_RENDERBUFFER) {
            // The renderbuffer binding is saved and restored because the query needs the
            // attachment bound.
            int previous = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, object);
            format = GL30.glGetRenderbufferParameteri(GL30.GL_RENDERBUFFER, GL30.GL_RENDERBUFFER_INTERNAL_FORMAT);
            sourceWidth = GL30.glGetRenderbufferParameteri(GL30.GL_RENDERBUFFER, GL30.GL_RENDERBUFFER_WIDTH);
            sourceHeight = GL30.glGetRenderbufferParameteri(GL30.GL_RENDERBUFFER, GL30.GL_RENDERBUFFER_HEIGHT);
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, previous);
        } else if (type == GL11.GL_TEXTURE
                && (GL.getCapabilities().OpenGL45 || GL.getCapabilities().GL_ARB_direct_state_access)) {
            if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL32.GL_FRAMEBUFFER_ATTACHMENT_LAYERED) != GL11.GL_FALSE) {
                return 0;
            }
            int level = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL);
            sourceWidth = GL45.glGetTextureLevelParameteri(object, level, GL11.GL_TEXTURE_WIDTH);
            sourceHeight = GL45.glGetTextureLevelParameteri(object, level, GL11.GL_TEXTURE_HEIGHT);
            format = GL45.glGetTextureLevelParameteri(object, level, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        } else {
            return 0;
        }

        if (sourceWidth != width || sourceHeight != height) {
            return 0;
        }
        // Only depth formats that can be blitted into the snapshot depth texture.
        return switch (format) {
            case GL11.GL_DEPTH_COMPONENT, GL14.GL_DEPTH_COMPONENT16, GL14.GL_DEPTH_COMPONENT24,
                    GL14.GL_DEPTH_COMPONENT32, GL30.GL_DEPTH24_STENCIL8,
                    GL30.GL_DEPTH_COMPONENT32F, GL30.GL_DEPTH32F_STENCIL8 -> format;
            default -> 0;
        };
    }

    /**
     * Runs its body only once; program stays nonzero until close, so later calls return at once.
     */
    private void initialize() {
        if (program != 0) {
            return;
        }
        program = link(read("point_light.vsh"), read("point_light.fsh"));
        vao = GL30.glGenVertexArrays();
        uInverse = loc("InverseProjection");
        uProjection = loc("Projection");
        uSize = loc("Size");
        uWarp = loc("Warp");
        uGain = loc("WarpGain");
        uLights = loc("Lights");
        uScene = loc("Scene");
        uDepth = loc("Depth");
        uTiles = loc("Tiles");
        uNoHand = loc("NoHandDepth");
        uHasNoHand = loc("HasNoHandDepth");
        uExposure = loc("Exposure");
        uNight = loc("NightVisibility");
        uFalloff = loc("DistanceFalloff");
        uShadows = loc("ContactShadows");
        // Light texture of 2 x MAX_LIGHTS RGBA32F texels and tile texture of STRIDE x 576 R16UI;
        // both are only partly refreshed each frame.
        lightTexture = texture(2, MAX_LIGHTS, GL30.GL_RGBA32F, GL11.GL_RGBA, GL11.GL_FLOAT);
        tileTexture = texture(LightTiles.STRIDE, 576,
                GL30.GL_R16UI, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_SHORT);
    }

    /**
     * Reuses the surfaces when size and format are unchanged; otherwise it frees them and
     * allocates new ones.
     */
    private void resize(int width, int height, int depthFormat) {
        if (sceneFbo != 0 && this.width == width && this.height == height && this.depthFormat == depthFormat) {
            return;
        }
        releaseSurfaces();
        this.width = width;
        this.height = height;
        this.depthFormat = depthFormat;
        sceneColor = texture(width, height, GL30.GL_RGBA16F, GL11.GL_RGBA, GL11.GL_FLOAT);
        // Packed depth-stencil formats need the DEPTH_STENCIL pixel format, a matching pixel type
        // and the depth-stencil attachment point.
        boolean packed = depthFormat == GL30.GL_DEPTH24_STENCIL8 || depthFormat == GL30.GL_DEPTH32F_STENCIL8;
        sceneDepth = texture(width, height, depthFormat,
                packed ? GL30.GL_DEPTH_STENCIL : GL11.GL_DEPTH_COMPONENT,
                depthFormat == GL30.GL_DEPTH24_STENCIL8 ? GL30.GL_UNSIGNED_INT_24_8
                        : depthFormat == GL30.GL_DEPTH32F_STENCIL8
                        ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL11.GL_FLOAT);
        // Applies to sceneDepth, which texture() left bound; turning comparison off makes sampling
        // return raw depth values.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);

        sceneFbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, sceneFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, sceneColor, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
                packed ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, sceneDepth, 0);
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            // Thrown inside the callers' try blocks, so an incomplete framebuffer disables the
            // renderer.
            throw new IllegalStateException("incomplete light snapshot framebuffer");
        }
    }

    /**
     * Allocates storage without data, using nearest filtering and edge clamping, and leaves the
     * texture bound on the active unit.
     */
    private static int texture(int width, int height, int internalFormat, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, 0L);
        return id;
    }

    private static void bind(int unit, int texture) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        if (GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects) {
            // Clears any sampler object on the unit so the texture's own nearest filtering
            // applies.
            GL33.glBindSampler(unit, 0);
        }
    }

    private int loc(String name) {
        return GL20.glGetUniformLocation(program, name);
    }

    private void matrix(int location, Matrix4f value) {
        matrices.clear();
        // JOML writes the matrix in column-major order, so the upload passes transpose = false.
        value.get(matrices);
        GL20.glUniformMatrix4fv(location, false, matrices);
    }

    /**
     * Loads a shader from the classpath. A missing file becomes an IllegalStateException, which
     * the pass treats as a GPU failure.
     */
    private static String read(String name) {
        try (InputStream input = GunfireLightRenderer.class.getResourceAsStream(
                "/assets/senkosgunfirelight/shaders/" + name)) {
            if (input == null) {
                throw new IOException("Missing " + name);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // The shader is deleted before throwing, so a compile error leaves no shader object
        // behind.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }

    private static int link(String vertex, String fragment) {
        int vertexShader = 0;
        int fragmentShader = 0;
        int linked = 0;
        try {
            vertexShader = compile(GL20.GL_VERTEX_SHADER, vertex);
            fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, fragment);
            linked = GL20.glCreateProgram();
            GL20.glAttachShader(linked, vertexShader);
            GL20.glAttachShader(linked, fragmentShader);
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(linked));
            }
            return linked;
        } catch (RuntimeException failure) {
            if (linked != 0) {
                GL20.glDeleteProgram(linked);
            }
            throw failure;
        } finally {
            // Shaders are deleted on both paths; a linked program keeps working after its shaders
            // are deleted.
            if (vertexShader != 0) {
                GL20.glDeleteShader(vertexShader);
            }
            if (fragmentShader != 0) {
                GL20.glDeleteShader(fragmentShader);
            }
        }
    }

    private void releaseSurfaces() {
        if (sceneFbo != 0) GL30.glDeleteFramebuffers(sceneFbo);
        if (sceneColor != 0) GL11.glDeleteTextures(sceneColor);
        if (sceneDepth != 0) GL11.glDeleteTextures(sceneDepth);
        // Zeroing the size and format too forces the next resize to rebuild.
        sceneFbo = sceneColor = sceneDepth = width = height = depthFormat = 0;
    }

    @Override
    public void close() {
        depthCaptured = false;
        releaseSurfaces();
        if (program != 0) GL20.glDeleteProgram(program);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (lightTexture != 0) GL11.glDeleteTextures(lightTexture);
        if (tileTexture != 0) GL11.glDeleteTextures(tileTexture);
        program = vao = lightTexture = tileTexture = 0;
    }
}
