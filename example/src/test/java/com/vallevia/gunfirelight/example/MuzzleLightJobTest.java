/*
 * Checks the muzzle light made for TaCZ GunFireEvents: its radius and intensity for each kind of
 * suppression, its fade, which shots give no light, and where it sits for first- and third-person
 * shooters. shot() reloads resources, posts the event and returns the host's lights as 8 floats
 * per light. Floats 0 to 2 hold the position relative to the viewing player's eye, 3 the radius
 * and 4 the intensity. A lowest-priority listener, added once for the class, cancels shots after
 * the mod has seen them whenever cancelShots is set.
 */
package com.vallevia.gunfirelight.example;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.GunProperties;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;
import com.tacz.guns.resource.modifier.custom.SilenceModifier;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;
import com.vallevia.gunfirelight.source.GunfireSources;

import it.unimi.dsi.fastutil.Pair;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.LogicalSide;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MuzzleLightJobTest extends HostedJobTest {
    /**
     * The fallback position the first-person test expects when no fresh hand-pass capture exists.
     */
    static final float[] EYE_ESTIMATE = {0, -0.12F, 0.7F};
    /**
     * The listener stays registered for the whole class, so each test that sets this must clear it
     * in a finally block, or every later shot is cancelled.
     */
    static boolean cancelShots;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        host = new ExampleHost(dir, false);
        // Another mod cancelling the shot after the gunfire light has seen it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, GunFireEvent.class,
                event -> event.setCanceled(cancelShots));
    }

    @BeforeEach
    void fresh() {
        host.reloadResources();
    }

    static float[] shot(LivingEntity shooter, ItemStack gun, LogicalSide side) {
        // The reload clears earlier lights, so the returned array holds only this shot's light: 8
        // floats for one shot, or 0 when none is made.
        host.reloadResources();
        MinecraftForge.EVENT_BUS.post(new GunFireEvent(shooter, gun, side));
        return host.lights(0);
    }

    static float[] shot(LivingEntity shooter) {
        return shot(shooter, shooter.m_21205_(), LogicalSide.CLIENT);
    }

    static float[] position() {
        float[] lights = host.lights(0);
        // Expects exactly one light and returns only its first three floats, its position.
        assertEquals(8, lights.length);
        return Arrays.copyOf(lights, 3);
    }

    static void assertProfile(float radius, float intensity, float[] light) {
        // Compares floats 3 and 4, the radius and intensity, within 1e-4.
        assertArrayEquals(new float[] {radius, intensity}, new float[] {light[3], light[4]}, 1e-4F);
    }

    static ItemStack rifleWith(String muzzleAttachment) {
        ItemStack gun = ExampleHost.gun(ExampleHost.RIFLE);
        ((IGun) gun.m_41720_()).setAttachmentId(gun, AttachmentType.MUZZLE, new ResourceLocation(muzzleAttachment));
        return gun;
    }

    // A client shot lights the shooter's muzzle (radius 10, intensity 8) and fades out within 0.12 s.
    @Test
    void shotLightsMuzzleAndFadesOut() {
        float[] light = shot(host.player);
        assertEquals(8, light.length);
        assertProfile(10, 8, light);
        // lights(1) reads the same light one full partial tick later; its intensity must lie
        // strictly between 0 and the starting 8.
        float later = host.lights(1)[4];
        assertTrue(later > 0 && later < 8, "fading: " + later);
        // Three ticks of 50 ms each (0.15 s) pass the 0.12 s fade, so no light may remain.
        for (int tick = 0; tick < 3; tick++) host.tick();
        assertEquals(0, host.lights(0).length);
    }

    // Suppressed (integral gun id, SILENCE cache, silencer attachment) and flash-hider profiles.
    @Test
    void suppressedAndFlashHiderProfiles() {
        // host.other holds the rifle with the integral suppressed id, so its shot gives the
        // suppressed profile of radius 2.5 and intensity 0.4.
        assertProfile(2.5F, 0.4F, shot(host.other));
        IGunOperator operator = IGunOperator.fromLivingEntity(host.player);
        try {
            // Puts a SILENCE cache on the player's operator. The finally block clears it, so the
            // player's later shots are not suppressed.
            operator.setCacheProperty(new AttachmentCacheProperty().setCache(GunProperties.SILENCE, Pair.of(16, true)));
            assertProfile(2.5F, 0.4F, shot(host.player));
        } finally {
            operator.setCacheProperty(null);
        }
        ResourceLocation silencer = new ResourceLocation("tacz", "muzzle_silencer");
        // Registers data with a SilenceModifier for the silencer id, so a rifle fitted with it is
        // suppressed. The flash hider gets no such data and gives 3 and 0.8.
        TimelessAPI.registerCommonAttachmentIndex(silencer,
                new CommonAttachmentIndex(new AttachmentData().putModifier(SilenceModifier.ID, Pair.of(16, true))));
        assertProfile(2.5F, 0.4F, shot(host.player, rifleWith(silencer.toString()), LogicalSide.CLIENT));
        assertProfile(3, 0.8F, shot(host.player, rifleWith("tacz:muzzle_flash_hider"), LogicalSide.CLIENT));
    }

    // A server-side shot, and a shot another listener cancels after the mod saw it, give no light.
    @Test
    void serverSideAndCancelledShotsGiveNoLight() {
        // The same shot posted for the server side must yield an empty array.
        assertEquals(0, shot(host.player, host.player.m_21205_(), LogicalSide.SERVER).length);
        try {
            cancelShots = true;
            assertEquals(0, shot(host.player).length);
        } finally {
            cancelShots = false;
        }
    }

    // The first-person muzzle light sits at the muzzle the hand pass rendered (0.25 right, 0.25 down,
    // 1.25 ahead); without a fresh capture it falls back to the eye-based estimate.
    @Test
    void firstPersonLightAtRenderedMuzzleElseEyeEstimate() {
        // Without a frame there is no hand-pass capture, so the light sits at the eye estimate.
        // After a frame it moves to the rendered muzzle, whose negative x is screen right, since
        // the camera faces +Z.
        shot(host.player);
        assertArrayEquals(EYE_ESTIMATE, position(), 1e-3F);
        host.frame(0);
        assertArrayEquals(new float[] {-0.25F, -0.25F, 1.25F}, position(), 1e-3F);
        // After four ticks the earlier capture is stale. The event is posted without a reload, so
        // position() still sees one light, now back at the estimate.
        for (int tick = 0; tick < 4; tick++) host.tick();
        MinecraftForge.EVENT_BUS.post(new GunFireEvent(host.player, host.player.m_21205_(), LogicalSide.CLIENT));
        assertArrayEquals(EYE_ESTIMATE, position(), 1e-3F);
    }

    // A third-person muzzle node places its owner's light while the owner renders (RenderLivingEvent
    // Pre..Post); a node rendered after Post is not taken for it.
    @Test
    void thirdPersonNodeCapturedBetweenPreAndPost() {
        host.frame(0);
        MinecraftForge.EVENT_BUS.post(new GunFireEvent(host.other, host.other.m_21205_(), LogicalSide.CLIENT));
        BedrockGunModel model = new BedrockGunModel();
        model.setCurrentGunItem(host.other.m_21205_());
        // Expected position: the node's world point minus the viewing player's eye, the frame the
        // host reports lights in.
        Vec3 node = host.other.m_20182_().m_82549_(new Vec3(0.3, 1.2, 0.8)).m_82546_(host.player.m_20299_(0));
        PoseStack pose = host.worldPose(host.other.m_20182_().m_82549_(new Vec3(0.3, 1.2, 0.8)));

        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<RemotePlayer, Object>(host.other));
        // A capture between Pre and Post of host.other's render places that shooter's light at the
        // node.
        GunfireSources.captureMuzzleNode(pose, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, model);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<RemotePlayer, Object>(host.other));
        float[] expected = {(float) node.f_82479_, (float) node.f_82480_, (float) node.f_82481_};
        assertArrayEquals(expected, position(), 1e-3F);
        // After Post, the same node shifted 1 block along x is captured again; the light must stay
        // where the first capture put it.
        pose.m_85837_(1, 0, 0);
        GunfireSources.captureMuzzleNode(pose, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, model);
        assertArrayEquals(expected, position(), 1e-3F);
    }
}
