package com.vallevia.gunfirelight;

import com.mojang.blaze3d.systems.RenderSystem;
import com.vallevia.gunfirelight.render.GunfireLightRenderer;
import com.vallevia.gunfirelight.render.HandLighting;
import com.vallevia.gunfirelight.source.GunfireSources;
import com.vallevia.gunfirelight.source.MuzzleProfiles;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.compat.oculus.OculusCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;

@Mod(SenkosGunfireLight.ID)
public final class SenkosGunfireLight {
    public static final String ID = "senkosgunfirelight";
    public static final Logger LOG = LogManager.getLogger("SenkosGunfireLight");

    public SenkosGunfireLight() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, GunfireConfig.SPEC, "senkos-gunfire-light-client.toml");
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> ClientConfigRegistration::register);
        LOG.info("Senkos Illuminated Gunfire 0.2.7: continuous GPU point lighting; client-only TaCZ integration");
    }

    @Mod.EventBusSubscriber(modid = ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // A resource reload resets everything, including a failure suspension.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> Client.reset());
        }
    }

    @Mod.EventBusSubscriber(modid = ID, value = Dist.CLIENT)
    public static final class Client {
        private static final GunfireLightRenderer RENDERER = new GunfireLightRenderer();
        // Packed light data for up to 256 lights
        private static final float[] LIGHTS = new float[2048];
        private static final Matrix4f PROJECTION = new Matrix4f();
        private static final Matrix4f VIEW = new Matrix4f();
        private static boolean shaderPending;
        private static Object world;
        private static Object cameraWorld;
        private static boolean failed;
        private static int submitted;
        private static String lastStatus = "idle";
        private static long lastStatusAt;

        private static void configure() {
            GunfireSources.configure(GunfireConfig.MUZZLE_ENABLED.get(), GunfireConfig.MUZZLE_RADIUS.get().floatValue(),
                    GunfireConfig.MUZZLE_INTENSITY.get().floatValue(), GunfireConfig.SUPPRESSED_RADIUS.get().floatValue(),
                    GunfireConfig.SUPPRESSED_INTENSITY.get().floatValue(), GunfireConfig.MUZZLE_SECONDS.get().floatValue(),
                    GunfireConfig.SUPPRESSED_SECONDS.get().floatValue(), GunfireConfig.BULLET_ENABLED.get(),
                    GunfireConfig.BULLET_RADIUS.get().floatValue(), GunfireConfig.BULLET_INTENSITY.get().floatValue(),
                    GunfireConfig.BULLET_FADE_SECONDS.get().floatValue(), GunfireConfig.MAX_DISTANCE.get().floatValue());
            GunfireSources.configureFlashHider(GunfireConfig.FLASH_HIDER_RADIUS.get().floatValue(),
                    GunfireConfig.FLASH_HIDER_INTENSITY.get().floatValue(), GunfireConfig.FLASH_HIDER_SECONDS.get().floatValue());
            MuzzleProfiles.configure(GunfireConfig.FLASH_HIDER_IDS.get(), GunfireConfig.INTEGRAL_GUN_IDS.get());
            RENDERER.configure(GunfireConfig.EXPOSURE.get().floatValue(), GunfireConfig.NIGHT_VISIBILITY.get().floatValue(),
                    GunfireConfig.DISTANCE_FALLOFF.get().floatValue(), GunfireConfig.CONTACT_SHADOWS.get(),
                    GunfireConfig.LIGHTS_PER_TILE.get());
            HandLighting.configure(GunfireConfig.ENABLED.get() && GunfireConfig.MODEL_LIGHTING.get(),
                    GunfireConfig.MODEL_INTENSITY.get().floatValue(), GunfireConfig.EXPOSURE.get().floatValue(),
                    GunfireConfig.NIGHT_VISIBILITY.get().floatValue(), GunfireConfig.DISTANCE_FALLOFF.get().floatValue());
        }

        @SubscribeEvent
        public static void shot(GunFireEvent event) {
            if (event.getLogicalSide().isClient() && GunfireConfig.ENABLED.get()) {
                // Config is re-read on every shot so edited values apply without a reload.
                configure();
                GunfireSources.onGunFire(event);
            }
        }

        @SubscribeEvent
        public static void join(EntityJoinLevelEvent event) {
            if (GunfireConfig.ENABLED.get() && GunfireConfig.BULLET_ENABLED.get()) GunfireSources.onEntityJoin(event);
        }

        @SubscribeEvent
        public static void leave(EntityLeaveLevelEvent event) {
            // Leaving entities are handled even when bullet lights are off, so bullets tracked
            // earlier are still released.
            if (GunfireConfig.ENABLED.get()) GunfireSources.onEntityLeave(event);
        }

        @SubscribeEvent
        public static void livingPre(RenderLivingEvent.Pre<?, ?> event) { GunfireSources.onLivingPre(event); }

        @SubscribeEvent
        public static void livingPost(RenderLivingEvent.Post<?, ?> event) { GunfireSources.onLivingPost(event); }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void render(RenderLevelStageEvent event) {
            // Oculus fires these stage events during its shadow pass too. Skipping them keeps the
            // shadow camera from overwriting the captured matrices or consuming the frame.
            if (OculusCompat.isRenderShadow()) return;
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
                // Reset per-frame state first, so a frame that never reaches the draw stage leaves
                // no pending shader work or stale camera world behind.
                shaderPending = false;
                cameraWorld = null;
                configure();
                HandLighting.beginFrame();
                // Clearing sources while disabled keeps stale lights from reappearing when the mod
                // is re-enabled. Hand lighting has already begun its frame, so it resets either
                // way.
                if (!GunfireConfig.ENABLED.get()) { GunfireSources.clear(); return; }
                PROJECTION.set(event.getProjectionMatrix());
                VIEW.set(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
                // This marks that the matrices were captured for this world in this frame. The
                // draw stage refuses to run without a match.
                cameraWorld = Minecraft.m_91087_().f_91073_;
                GunfireSources.captureWorldView(event.getPoseStack().m_85850_().m_252922_());
                return;
            }
            final boolean usingRenderPack = OculusCompat.isUsingRenderPack();
            // Render packs draw the world later, so lights wait for AFTER_WEATHER there and for
            // AFTER_LEVEL otherwise.
            if (event.getStage() != (usingRenderPack ? RenderLevelStageEvent.Stage.AFTER_WEATHER : RenderLevelStageEvent.Stage.AFTER_LEVEL)) return;
            shaderPending = false;
            var minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ == null) return;
            // A new world gets a fresh renderer and clears an earlier failure, so an error only
            // suspends lighting within one world.
            if (world != minecraft.f_91073_) {
                world = minecraft.f_91073_;
                failed = false;
                RENDERER.invalidate();
            }
            // A zero count keeps the status command and the deferred shader path from using stale
            // light data.
            if (!GunfireConfig.ENABLED.get() || failed) { submitted = 0; return; }
            if (cameraWorld != minecraft.f_91073_) { submitted = 0; return; }
            // This consumes the capture, so a repeated draw-stage event in the same frame cannot
            // reuse old matrices.
            cameraWorld = null;
            try {
                configure();
                if (usingRenderPack) HandLighting.captureShaderDepth();
                final var camera = event.getCamera().m_90583_();
                // 256 must equal LIGHTS.length / 8, which is 2048 / 8, since each light packs 8
                // floats.
                submitted = GunfireSources.collect(event.getPartialTick(), camera.f_82479_, camera.f_82480_, camera.f_82481_, LIGHTS, 256);
                if (submitted == 0) return;
                if (usingRenderPack) {
                    // With a render pack only depth is captured here. The draw is deferred to
                    // finishShaderFrame, and it is pending only if the capture succeeded.
                    shaderPending = RENDERER.captureDepth();
                } else {
                    RENDERER.render(PROJECTION, VIEW, LIGHTS, submitted);
                }
                // Deferred frames log once they are actually drawn, in finishShaderFrame.
                if (!shaderPending) logStatus();
            } catch (RuntimeException | LinkageError error) {
                fail(error);
            }
        }

        /**
         * The pending flag is read and cleared before drawing, so an exception cannot leave it set
         * for the next frame. Hand lighting finishes even when no world lights are pending.
         */
        public static void finishShaderFrame(int frameBuffer) {
            final boolean pending = shaderPending;
            shaderPending = false;
            try {
                if (pending) {
                    RENDERER.renderCaptured(PROJECTION, VIEW, LIGHTS, submitted, frameBuffer);
                    logStatus();
                }
                HandLighting.finishShaderFrame(frameBuffer);
            } catch (RuntimeException | LinkageError error) {
                fail(error);
            }
        }

        private static void logStatus() {
            final String status = RENDERER.status();
            final long now = System.nanoTime();
            // Log at most once per second. An unchanged status is repeated only after 5 seconds,
            // so at 3 s the same status is skipped while a changed one is logged.
            if (now - lastStatusAt < 1_000_000_000L) return;
            if (status.equals(lastStatus) && now - lastStatusAt < 5_000_000_000L) return;
            lastStatus = status;
            lastStatusAt = now;
            LOG.info("Gunfire lighting renderer: {}; tracked bullets={}, joined/finished={}/{}, surface hits={}, submitted={}, uploaded={}, culled={}",
                    status, GunfireSources.trackedBullets(), GunfireSources.joinedBullets(), GunfireSources.finishedBullets(),
                    GunfireSources.clippedBulletEnds(), submitted, RENDERER.uploadedLights(), RENDERER.rejectedLights());
        }

        /**
         * Lighting stays off until reset() or a world change clears the flag.
         */
        private static void fail(Throwable error) {
            shaderPending = false;
            failed = true;
            LOG.error("Gunfire lighting disabled until resource reload to preserve rendering", error);
        }

        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            if (event.getLevel().m_5776_()) reset();
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { reset(); }

        public static void reset() {
            // Reload, unload and logout can arrive off the render thread. The reset is queued
            // there because it touches renderer and GL state.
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
        }

        @SubscribeEvent
        public static void commands(RegisterClientCommandsEvent event) {
            event.getDispatcher().register(Commands.m_82127_("gunfirelight").then(Commands.m_82127_("status").executes(context -> {
                context.getSource().m_288197_(() -> Component.m_237113_("Senkos Illuminated Gunfire: enabled=" + GunfireConfig.ENABLED.get()
                        + ", tracked bullets=" + GunfireSources.trackedBullets() + ", joined/finished=" + GunfireSources.joinedBullets() + "/" + GunfireSources.finishedBullets()
                        + ", submitted=" + submitted + ", tile overflow=" + RENDERER.tileOverflow() + ", world=" + RENDERER.status() + ", gun/hands=" + HandLighting.status()
                        + (failed ? ", suspended after error" : "")), false);
                return 1;
            })));
        }
    }
}
