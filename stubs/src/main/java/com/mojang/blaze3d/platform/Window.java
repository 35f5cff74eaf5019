// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.Window): the game window; here a hidden GLFW
// window with the OpenGL 3.2 core, forward-compatible context Minecraft asks for, current on the calling thread.
package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class Window implements AutoCloseable {
    private final long handle;

    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) {
            freeCallback();
            throw new IllegalStateException("GLFW could not be initialised (no display?)");
        }
        glfwDefaultWindowHints();
        // The window is kept hidden here, while Minecraft's game window is shown on screen;
        // Minecraft's constructor also takes its event handler, screen manager and display data,
        // not a bare size.
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CLIENT_API, GLFW_OPENGL_API);
        glfwWindowHint(GLFW_CONTEXT_CREATION_API, GLFW_NATIVE_CONTEXT_API);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        handle = glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            glfwTerminate();
            freeCallback();
            throw new IllegalStateException("No OpenGL 3.2 core context available");
        }
        glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    @Override
    public void close() {
        GL.setCapabilities(null);
        glfwMakeContextCurrent(0L);
        glfwDestroyWindow(handle);
        glfwTerminate();
        freeCallback();
    }

    private static void freeCallback() {
        GLFWErrorCallback previous = glfwSetErrorCallback(null);
        if (previous != null) {
            previous.free();
        }
    }
}
