// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.systems.RenderSystem): current projection and
// model-view matrices, the render thread and the queue of calls recorded for it.
package com.mojang.blaze3d.systems;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderCall;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final ConcurrentLinkedQueue<RenderCall> QUEUE = new ConcurrentLinkedQueue<>();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static volatile Thread renderThread;

    private RenderSystem() {
    }

    /** Host: marks the calling thread as the render thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    /** Whether the caller is the render thread; when none was marked, the first caller becomes it. */
    public static boolean isOnRenderThread() {
        if (renderThread == null) {
            synchronized (RenderSystem.class) {
                if (renderThread == null) renderThread = Thread.currentThread();
            }
        }
        return Thread.currentThread() == renderThread;
    }

    public static void recordRenderCall(RenderCall call) {
        QUEUE.add(call);
    }

    /** Host: runs (on the calling thread) every queued call, including ones queued meanwhile. */
    public static void replayQueue() {
        RenderCall call;
        while ((call = QUEUE.poll()) != null) call.execute();
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    /** Host: sets (copies) the projection matrix. */
    public static void setProjectionMatrix(Matrix4f projection) {
        PROJECTION.set(projection);
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    /** Host: sets (copies) the model-view matrix. */
    public static void setModelViewMatrix(Matrix4f modelView) {
        MODEL_VIEW.set(modelView);
    }
}
