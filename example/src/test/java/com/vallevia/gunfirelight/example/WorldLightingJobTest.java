package com.vallevia.gunfirelight.example;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.oculus.OculusCompat;
import com.vallevia.gunfirelight.GunfireConfig;
import com.vallevia.gunfirelight.render.HandLighting;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.LogicalSide;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldLightingJobTest extends HostedJobTest {
    static final int CX = ExampleHost.WIDTH / 2, CY = ExampleHost.HEIGHT / 2;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        host = new ExampleHost(dir, false);
    }

    @BeforeEach
    void fresh() {
        ticks(10);
        host.reloadResources();
        host.frame(0);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) host.tick();
    }

    static void stage(RenderLevelStageEvent.Stage stage) {
        Camera camera = host.minecraft.f_91063_.m_109153_();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, host.worldPose(camera.m_90583_()), host.projection, 0, camera));
    }

    static String status() throws Exception {
        return host.command("gunfirelight status").get(0);
    }

    static double centre() {
        return host.brightness(CX, CY, 4);
    }

    static double corner() {
        return host.brightness(8, ExampleHost.HEIGHT - 8, 4);
    }

    static double hand() {
        return host.brightness(ExampleHost.WIDTH - 40, 20, 4);
    }

    // A bullet 2.5 blocks before the wall brightens the wall around it; the far corner stays as it was.
    @Test
    void bulletLightsNearWallOnly() {
        double centre = centre(), corner = corner();
        host.shoot(host.player, 1);
        ticks(4);
        host.frame(0);
        assertTrue(centre() > centre + 30, centre() + " vs " + centre);
        assertEquals(corner, corner(), 0.01);
    }

    // A second draw stage without this frame's capture adds no light; a draw stage on a target without depth
    // leaves it untouched and the status says why; the next frame lights again.
    @Test
    void drawStageRefusals() throws Exception {
        double dark = centre();
        host.shoot(host.player, 1);
        host.frame(0);
        double lit = centre();
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL);
        assertEquals(lit, centre(), 0.01);
        assertTrue(status().contains("submitted=0,"), status());

        try (RenderTarget flat = new RenderTarget(ExampleHost.WIDTH, ExampleHost.HEIGHT, false)) {
            stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS);
            flat.fill(0, 0, ExampleHost.WIDTH, ExampleHost.HEIGHT, 1, 0.2F, 0.2F, 0.2F);
            int[] before = flat.readPixel(CX, CY);
            stage(RenderLevelStageEvent.Stage.AFTER_LEVEL);
            assertArrayEquals(before, flat.readPixel(CX, CY));
            assertTrue(status().contains("world=unsupported or absent world depth,"), status());
        }
        host.frame(0);
        assertTrue(centre() > dark + 20 && lit > dark + 20);
    }

    // With a render pack the world pass lights the pack's final target after the level (the host's frame
    // calls what ShaderFinalLightMixin calls), leaving hand pixels, nearer than the no-hand depth, to the hand
    // pass; with packs the hands are lit too. A shadow pass never draws.
    @Test
    void shaderPackPathAndShadowPasses() {
        OculusCompat.setUsingRenderPack(true);
        try {
            host.frame(0);
            double centre = centre(), hand = hand();
            host.shoot(host.player, 1);
            GunfireConfig.MODEL_LIGHTING.set(false);
            host.frame(0);
            assertTrue(centre() > centre + 20, centre() + " vs " + centre);
            assertEquals(hand, hand(), 0.01);
            GunfireConfig.MODEL_LIGHTING.set(true);
            host.frame(0);
            assertTrue(hand() > hand + 10, hand() + " vs " + hand);
        } finally {
            GunfireConfig.MODEL_LIGHTING.set(true);
            OculusCompat.setUsingRenderPack(false);
        }
        try (RenderTarget shadow = new RenderTarget(64, 64, true)) {
            shadow.fill(0, 0, 64, 64, host.depthAt(5), 0.2F, 0.2F, 0.2F);
            int[] before = shadow.readPixel(32, 32);
            shadow.bindWrite(true);
            OculusCompat.setRenderShadow(true);
            stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS);
            stage(RenderLevelStageEvent.Stage.AFTER_LEVEL);
            assertArrayEquals(before, shadow.readPixel(32, 32));
        } finally {
            OculusCompat.setRenderShadow(false);
        }
    }

    // A shot lights the gun and hands; the muzzle flash alone (no bullet) does too once its node sits in
    // front of the hand surface; with model lighting off neither does.
    @Test
    void shotLightsHandsWithMuzzleUnlessModelLightingOff() {
        double hand = hand();
        host.shoot(host.player, 1);
        host.frame(0);
        double shot = hand();
        host.reloadResources();
        List<BedrockPart> muzzle = host.gunModel.getMuzzleFlashPosPath();
        try {
            host.gunModel.setMuzzleFlashPosPath(List.of(new BedrockPart("muzzle_flash").setPos(0, 2, 4)));
            MinecraftForge.EVENT_BUS.post(new GunFireEvent(host.player, host.player.m_21205_(), LogicalSide.CLIENT));
            host.frame(0);
            double flash = hand();
            GunfireConfig.MODEL_LIGHTING.set(false);
            host.shoot(host.player, 1);
            host.frame(0);
            assertTrue(shot > hand + 10 && flash > hand + 10, hand + " / " + shot + " / " + flash);
            assertEquals(hand, hand(), 0.01);
        } finally {
            GunfireConfig.MODEL_LIGHTING.set(true);
            host.gunModel.setMuzzleFlashPosPath(muzzle);
        }
    }

    // An SBW gun captured earlier in the hand pass leaves no muzzle light behind for a TaCZ gun without a
    // muzzle path: its flash lights the hands as it does without that capture.
    @Test
    void externalGunLeavesNoMuzzleForTaczGunWithoutPath() {
        List<BedrockPart> muzzle = host.gunModel.getMuzzleFlashPosPath();
        try {
            host.gunModel.setMuzzleFlashPosPath(null);
            MinecraftForge.EVENT_BUS.post(new GunFireEvent(host.player, host.player.m_21205_(), LogicalSide.CLIENT));
            assertEquals(handPassAgain(false), handPassAgain(true), 0.01);
        } finally {
            host.gunModel.setMuzzleFlashPosPath(muzzle);
        }
    }

    /** A frame, then its hand pass once more on unlit hands, after an SBW gun's capture just in front of them. */
    static double handPassAgain(boolean external) {
        host.frame(0);
        host.target.bindWrite(true);
        host.drawHands();
        PoseStack hand = new PoseStack();
        HandLighting.captureBase(hand, 0);
        if (external) HandLighting.captureExternalGun(new Matrix4f().translation(0.25F, -0.25F, -0.4F), 0, 0, 4, 4, 2, 1);
        HandLighting.captureGun(hand, host.gunModel, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
        HandLighting.renderNative();
        return hand();
    }
}
