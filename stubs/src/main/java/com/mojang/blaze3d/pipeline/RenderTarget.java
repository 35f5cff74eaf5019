// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.pipeline.RenderTarget): a framebuffer with an RGBA8 colour
// texture and, when asked, a float GL_DEPTH_COMPONENT depth texture; host helpers paint, read back and save it.
package com.mojang.blaze3d.pipeline;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL14.GL_TEXTURE_COMPARE_MODE;
import static org.lwjgl.opengl.GL30.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;

public class RenderTarget implements AutoCloseable {
    public final int width;
    public final int height;
    public final boolean useDepth;
    public int frameBufferId;
    public int colorTextureId;
    public int depthBufferId;
    private final float[] clearColor = {0.0F, 0.0F, 0.0F, 1.0F};

    public RenderTarget(int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        this.useDepth = useDepth;
        colorTextureId = texture(GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE);
        if (useDepth) {
            depthBufferId = texture(GL_DEPTH_COMPONENT, GL_DEPTH_COMPONENT, GL_FLOAT);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, GL_NONE);
        }
        glBindTexture(GL_TEXTURE_2D, 0);
        frameBufferId = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depthBufferId, 0);
        }
        int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        clear();
    }

    private int texture(int internalFormat, int format, int type) {
        int id = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, id);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        return id;
    }

    public void bindWrite(boolean setViewport) {
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) {
            glViewport(0, 0, width, height);
        }
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    /** Clears colour to the clear colour and depth to 1 (nothing drawn), as each frame starts. */
    public void clear() {
        fill(0, 0, width, height, 1.0F, clearColor[0], clearColor[1], clearColor[2]);
    }

    /**
     * Host helper standing in for drawn geometry: sets colour and depth-buffer value (0..1, window depth)
     * of the pixel rectangle [x, x + w) x [y, y + h), counted from the bottom left. Leaves this target bound
     * and the depth clear value at 1.
     */
    public void fill(int x, int y, int w, int h, float depth, float red, float green, float blue) {
        bindWrite(false);
        glEnable(GL_SCISSOR_TEST);
        glScissor(x, y, w, h);
        glColorMask(true, true, true, true);
        glDepthMask(true);
        glClearColor(red, green, blue, clearColor[3]);
        glClearDepth(depth);
        glClear(GL_COLOR_BUFFER_BIT | (useDepth ? GL_DEPTH_BUFFER_BIT : 0));
        glClearDepth(1.0);
        glDisable(GL_SCISSOR_TEST);
    }

    /** Copies another target's depth into this one (same size), leaving this target bound. */
    public void copyDepthFrom(RenderTarget other) {
        glBindFramebuffer(GL_READ_FRAMEBUFFER, other.frameBufferId);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, frameBufferId);
        glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL_DEPTH_BUFFER_BIT, GL_NEAREST);
        bindWrite(false);
    }

    /** The colour of one pixel as {red, green, blue, alpha}, each 0..255. */
    public int[] readPixel(int x, int y) {
        ByteBuffer pixel = read(x, y, 1, 1);
        return new int[] {pixel.get(0) & 255, pixel.get(1) & 255, pixel.get(2) & 255, pixel.get(3) & 255};
    }

    /** All colour pixels as RGBA bytes, rows from the bottom. */
    public byte[] readColor() {
        ByteBuffer pixels = read(0, 0, width, height);
        byte[] bytes = new byte[pixels.remaining()];
        pixels.get(bytes);
        return bytes;
    }

    private ByteBuffer read(int x, int y, int w, int h) {
        ByteBuffer buffer = BufferUtils.createByteBuffer(w * h * 4);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, frameBufferId);
        glReadBuffer(GL_COLOR_ATTACHMENT0);
        glPixelStorei(GL_PACK_ALIGNMENT, 1);
        glReadPixels(x, y, w, h, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
        return buffer;
    }

    public void writePng(Path file) throws IOException {
        byte[] bytes = readColor();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = ((height - 1 - y) * width + x) * 4;
                image.setRGB(x, y, (bytes[i] & 255) << 16 | (bytes[i + 1] & 255) << 8 | (bytes[i + 2] & 255));
            }
        }
        if (!ImageIO.write(image, "png", file.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    public void destroyBuffers() {
        if (frameBufferId != 0) glDeleteFramebuffers(frameBufferId);
        if (colorTextureId != 0) glDeleteTextures(colorTextureId);
        if (depthBufferId != 0) glDeleteTextures(depthBufferId);
        frameBufferId = colorTextureId = depthBufferId = 0;
    }

    @Override
    public void close() {
        destroyBuffers();
    }
}
