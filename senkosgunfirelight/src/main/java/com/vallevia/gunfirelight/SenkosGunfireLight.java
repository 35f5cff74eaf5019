/*
 * Entry point for a client lighting mod that registers its config and connects Forge client events
 * to the gunfire light pipeline. Shots and entity join and leave events feed GunfireSources and
 * SbwIntegration, and living-entity render hooks let both react around each entity render. Each
 * frame, render first captures projection, view and level at AFTER_SOLID_BLOCKS, then collects
 * lights into a shared buffer at a later stage. That later step either draws the lights at once
 * or, under a shader pack, captures depth and leaves shaderPending for finishShaderFrame. Before
 * use, configure copies the current config into every subsystem. An error sets failed, which
 * suspends lighting until reset runs or a different level is seen.
 */
package com.vallevia.gunfirelight;

import com.mojang.blaze3d.systems.RenderSystem;
import com.vallevia.gunfirelight.compat.SbwIntegration;
import com.vallevia.gunfirelight.render.GunfireLightRenderer;
import com.vallevia.gunfirelight.render.HandLighting;
import com.vallevia.gunfirelight.render.LightPerformanceProfiler;
import com.vallevia.gunfirelight.source.GunfireSources;
import com.vallevia.gunfirelight.source.MuzzleProfiles;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.compat.oculus.OculusCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;

/** Continuous GPU point lighting for TaCZ and Superb Warfare. */
@Mod(SenkosGunfireLight.ID)
public final class SenkosGunfireLight {
    public static final String ID = "senkosgunfirelight";
    public static final Logger LOG = LogManager.getLogger("SenkosGunfireLight");

    public SenkosGunfireLight() {
        // The client config is stored under its own file name, and GunfireConfigScreen edits and
        // saves this same SPEC.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, GunfireConfig.SPEC,
                "senkos-gunfire-light-client.toml");
        // The supplier form means ClientConfigRegistration is only loaded on a client
        // distribution.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> ClientConfigRegistration::register);
        LOG.info("[Tacz/Sbw] Gunfire light 0.3.0-sbw.2: continuous GPU point lighting; TaCZ + optional Superb Warfare");
    }

    /**
     * Subscribes to mod-bus lifecycle events, unlike Client, which uses the default Forge bus.
     */
    @Mod.EventBusSubscriber(modid = SenkosGunfireLight.ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // enqueueWork defers SbwIntegration registration to the main thread instead of running
            // it during parallel setup.
            event.enqueueWork(SbwIntegration::register);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Every client resource reload calls reset, which also clears the failed flag set by
            // fail.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> Client.reset());
        }
    }

    @Mod.EventBusSubscriber(modid = SenkosGunfireLight.ID, value = Dist.CLIENT)
    public static final class Client {
        /**
         * All the static state below is shared between the two render stages and finishShaderFrame
         * within one frame.
         */
        private static final GunfireLightRenderer RENDERER = new GunfireLightRenderer();
        /**
         * Flat buffer that GunfireSources.collect fills each frame; the renderer reads it together
         * with the submitted count.
         */
        private static final float[] LIGHTS = new float[2048];
        private static final Matrix4f PROJECTION = new Matrix4f();
        private static final Matrix4f VIEW = new Matrix4f();
        /**
         * Set when depth was captured under a shader pack; finishShaderFrame reads this flag and
         * clears it.
         */
        private static boolean shaderPending;
        /**
         * Holds the last level seen at the lighting stage; when it changes, the renderer is
         * invalidated and failed is cleared.
         */
        private static Object world;
        /**
         * Level whose matrices were captured this frame; it is cleared at frame start and after
         * use, so matrices from another frame or level are never rendered.
         */
        private static Object cameraWorld;
        private static boolean failed;
        private static int submitted;
        private static String lastStatus = "idle";
        /**
         * nanoTime of the last status log; together with lastStatus it throttles logStatus.
         */
        private static long lastStatusAt;

        /**
         * Reads the spec on every call, so edits saved from the config screen apply on the next
         * shot or frame without a restart. Hand lighting is enabled only when both ENABLED and
         * MODEL_LIGHTING are on.
         */
        private static void configure() {
            GunfireSources.configure(
                    GunfireConfig.MUZZLE_ENABLED.get(),
                    GunfireConfig.MUZZLE_RADIUS.get().floatValue(),
                    GunfireConfig.MUZZLE_INTENSITY.get().floatValue(),
                    GunfireConfig.SUPPRESSED_RADIUS.get().floatValue(),
                    GunfireConfig.SUPPRESSED_INTENSITY.get().floatValue(),
                    GunfireConfig.MUZZLE_SECONDS.get().floatValue(),
                    GunfireConfig.SUPPRESSED_SECONDS.get().floatValue(),
                    GunfireConfig.BULLET_ENABLED.get(),
                    GunfireConfig.BULLET_RADIUS.get().floatValue(),
                    GunfireConfig.BULLET_INTENSITY.get().floatValue(),
                    GunfireConfig.BULLET_FADE_SECONDS.get().floatValue(),
                    GunfireConfig.MAX_DISTANCE.get().floatValue());
            GunfireSources.configureFlashHider(
                    GunfireConfig.FLASH_HIDER_RADIUS.get().floatValue(),
                    GunfireConfig.FLASH_HIDER_INTENSITY.get().floatValue(),
                    GunfireConfig.FLASH_HIDER_SECONDS.get().floatValue());
            MuzzleProfiles.configure(GunfireConfig.FLASH_HIDER_IDS.get(), GunfireConfig.INTEGRAL_GUN_IDS.get());
            RENDERER.configure(GunfireConfig.EXPOSURE.get().floatValue(),
                    GunfireConfig.NIGHT_VISIBILITY.get().floatValue(),
                    GunfireConfig.DISTANCE_FALLOFF.get().floatValue(),
                    GunfireConfig.CONTACT_SHADOWS.get(),
                    GunfireConfig.LIGHTS_PER_TILE.get());
            HandLighting.configure(GunfireConfig.ENABLED.get() && GunfireConfig.MODEL_LIGHTING.get(),
                    GunfireConfig.MODEL_INTENSITY.get().floatValue(),
                    GunfireConfig.EXPOSURE.get().floatValue(),
                    GunfireConfig.NIGHT_VISIBILITY.get().floatValue(),
                    GunfireConfig.DISTANCE_FALLOFF.get().floatValue());
        }

        @SubscribeEvent
        public static void shot(GunFireEvent event) {
            // Ignores server-side fire events and disabled lighting; configure runs first so the
            // new shot uses the current muzzle settings.
            if (!event.getLogicalSide().isClient() || !GunfireConfig.ENABLED.get()) return;
            configure();
            GunfireSources.onGunFire(event);
        }

        @SubscribeEvent
        public static void join(EntityJoinLevelEvent event) {
            // SbwIntegration sees joins whatever the config says, but bullets are only tracked
            // when both the master switch and bullet lighting are on.
            SbwIntegration.join(event);
            if (GunfireConfig.ENABLED.get() && GunfireConfig.BULLET_ENABLED.get()) GunfireSources.onEntityJoin(event);
        }

        @SubscribeEvent
        public static void leave(EntityLeaveLevelEvent event) {
            SbwIntegration.leave(event);
            // Leaves are forwarded whenever lighting is enabled, even with bullet lighting off, so
            // bullets that are already tracked can still be dropped.
            if (GunfireConfig.ENABLED.get()) GunfireSources.onEntityLeave(event);
        }

        @SubscribeEvent
        public static void livingPre(RenderLivingEvent.Pre<?, ?> event) {
            GunfireSources.onLivingPre(event);
            SbwIntegration.livingPre(event);
        }

        @SubscribeEvent
        public static void livingPost(RenderLivingEvent.Post<?, ?> event) {
            GunfireSources.onLivingPost(event);
            SbwIntegration.livingPost(event);
        }

        /**
         * HIGHEST priority makes this run before other listeners at each stage, and the Oculus
         * shadow pass is skipped entirely.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void render(RenderLevelStageEvent event) {
            if (OculusCompat.isRenderShadow()) return;
            // The first stage resets the per-frame flags. When lighting is disabled, it clears
            // sources and leaves cameraWorld null, so the later stage skips the frame.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
                LightPerformanceProfiler.beginFrame();
                shaderPending = false;
                cameraWorld = null;
                configure();
                HandLighting.beginFrame();
                if (!GunfireConfig.ENABLED.get()) {
                    GunfireSources.clear();
                    return;
                }
                PROJECTION.set(event.getProjectionMatrix());
                // The view matrix is the render system's model-view matrix multiplied by the pose
                // stack's current pose.
                VIEW.set(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
                cameraWorld = Minecraft.m_91087_().f_91073_;
                GunfireSources.captureWorldView(event.getPoseStack().m_85850_().m_252922_());
                SbwIntegration.captureWorldView(event.getPoseStack().m_85850_().m_252922_());
                return;
            }
            // With a shader pack the lights are gathered after weather; without one they are
            // gathered after the whole level.
            boolean packs = OculusCompat.isUsingRenderPack();
            if (event.getStage() != (packs
                    ? RenderLevelStageEvent.Stage.AFTER_WEATHER : RenderLevelStageEvent.Stage.AFTER_LEVEL)) return;
            shaderPending = false;
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ == null) return;
            // On a new level, a failure from the previous level is forgotten and the renderer's
            // state is invalidated.
            if (world != minecraft.f_91073_) {
                world = minecraft.f_91073_;
                failed = false;
                RENDERER.invalidate();
            }
            if (!GunfireConfig.ENABLED.get() || failed) {
                submitted = 0;
                return;
            }
            // A mismatch means the first stage did not capture matrices for this level this frame,
            // so nothing is drawn with stale matrices.
            if (cameraWorld != minecraft.f_91073_) {
                submitted = 0;
                return;
            }
            cameraWorld = null;
            try {
                configure();
                if (packs) HandLighting.captureShaderDepth();
                Vec3 camera = event.getCamera().m_90583_();
                // collect writes up to MAX_LIGHTS lights into LIGHTS and returns how many were
                // written; zero ends the frame early.
                submitted = GunfireSources.collect(event.getPartialTick(), camera.f_82479_, camera.f_82480_,
                        camera.f_82481_, LIGHTS, GunfireLightRenderer.MAX_LIGHTS);
                if (submitted == 0) return;
                // Under a shader pack only depth is captured here, and drawing waits for
                // finishShaderFrame; otherwise the lights are rendered immediately with the
                // captured matrices.
                if (packs) {
                    int pass = LightPerformanceProfiler.beginPass(LightPerformanceProfiler.WORLD);
                    try {
                        shaderPending = RENDERER.captureDepth();
                    } finally {
                        LightPerformanceProfiler.endPass(pass);
                    }
                } else {
                    int pass = LightPerformanceProfiler.beginPass(LightPerformanceProfiler.WORLD);
                    try {
                        RENDERER.render(PROJECTION, VIEW, LIGHTS, submitted);
                    } finally {
                        LightPerformanceProfiler.endPass(pass);
                    }
                }
                // Pending shader frames are logged in finishShaderFrame instead, so each drawn
                // frame is logged from only one place.
                if (!shaderPending) logStatus();
            } catch (RuntimeException | LinkageError error) {
                fail(error);
            }
        }

        /**
         * Reads and clears shaderPending first, so captured lights are drawn into target at most
         * once per capture even if drawing throws. Hand lighting finishes on every call, whether
         * or not world lights were pending.
         */
        public static void finishShaderFrame(int target) {
            boolean ready = shaderPending;
            shaderPending = false;
            try {
                if (ready) {
                    int pass = LightPerformanceProfiler.beginPass(LightPerformanceProfiler.WORLD);
                    try {
                        RENDERER.renderCaptured(PROJECTION, VIEW, LIGHTS, submitted, target);
                    } finally {
                        LightPerformanceProfiler.endPass(pass);
                    }
                    logStatus();
                }
                HandLighting.finishShaderFrame(target);
            } catch (RuntimeException | LinkageError error) {
                fail(error);
            }
        }

        /**
         * Logs at most once per second: after a change of status, or every five seconds when
         * unchanged. For example, an unchanged status three seconds after the last log is skipped
         * and is logged at five seconds. A new status 0.4 seconds after a log waits until one
         * second has passed.
         */
        private static void logStatus() {
            String status = RENDERER.status();
            long now = System.nanoTime();
            if (now - lastStatusAt < 1_000_000_000L) return;
            if (!status.equals(lastStatus) || now - lastStatusAt >= 5_000_000_000L) {
                lastStatus = status;
                lastStatusAt = now;
                LOG.info("Gunfire lighting renderer: {}; tracked bullets={}, joined/finished={}/{}, surface hits={}, submitted={}, uploaded={}, culled={}",
                        status, GunfireSources.trackedBullets(), GunfireSources.joinedBullets(),
                        GunfireSources.finishedBullets(), GunfireSources.clippedBulletEnds(),
                        submitted, RENDERER.uploadedLights(), RENDERER.rejectedLights());
            }
        }

        /**
         * Besides logging the error, this cancels any pending shader draw, and failed stays set
         * until reset or a level change clears it.
         */
        private static void fail(Throwable error) {
            shaderPending = false;
            failed = true;
            LOG.error("Gunfire lighting disabled until resource reload to preserve rendering", error);
        }

        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // Only levels for which m_5776_ returns true trigger a reset.
            if (event.getLevel().m_5776_()) reset();
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            reset();
        }

        /**
         * When called off the render thread, for example from a reload listener, reset re-queues
         * itself with recordRenderCall, so renderer and source state are only touched on the
         * render thread.
         */
        public static void reset() {
            if (!RenderSystem.isOnRenderThread()) {
                RenderSystem.recordRenderCall(Client::reset);
                return;
            }
            GunfireSources.clear();
            world = null;
            cameraWorld = null;
            submitted = 0;
            failed = false;
            shaderPending = false;
            lastStatus = "idle";
            lastStatusAt = 0L;
            RENDERER.invalidate();
            HandLighting.reset();
            LightPerformanceProfiler.clear();
        }

        @SubscribeEvent
        public static void commands(RegisterClientCommandsEvent event) {
            // Registers a client command gunfirelight with profile and status subcommands. Each
            // replies to its source and returns 1 to signal success.
            event.getDispatcher().register(Commands.m_82127_("gunfirelight")
                    .then(Commands.m_82127_("profile").executes(context -> {
                        // Profiling starts before the reply, so the message reports the profiler's
                        // status after starting.
                        LightPerformanceProfiler.start();
                        context.getSource().m_288197_(() -> Component.m_237113_(LightPerformanceProfiler.status()), false);
                        return 1;
                    }))
                    .then(Commands.m_82127_("status").executes(context -> {
                        // The status line combines config, source counters, renderer state, hand
                        // lighting and Superb Warfare status, and adds a suspension note while
                        // failed is set.
                        context.getSource().m_288197_(() -> Component.m_237113_("[Tacz/Sbw] Gunfire light: enabled="
                                + GunfireConfig.ENABLED.get() + ", tracked bullets=" + GunfireSources.trackedBullets()
                                + ", joined/finished=" + GunfireSources.joinedBullets() + "/"
                                + GunfireSources.finishedBullets() + ", submitted=" + submitted
                                + ", tile overflow=" + RENDERER.tileOverflow() + ", world=" + RENDERER.status()
                                + ", gun/hands=" + HandLighting.status() + ", " + SbwIntegration.status()
                                + (failed ? ", suspended after error" : "")), false);
                        return 1;
                    })));
        }
    }
}
