package com.vallevia.gunfirelight.example;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.api.event.ClientVehicleFireEvent;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.data.gun.value.AttachmentType;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.AnnihilatorEntity;
import com.atsuishio.superbwarfare.entity.vehicle.MortarEntity;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.vallevia.gunfirelight.GunfireConfig;
import com.vallevia.gunfirelight.compat.SbwGunLights;
import com.vallevia.gunfirelight.compat.SbwIntegration;
import com.vallevia.gunfirelight.compat.SbwVehicleLights;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.cache.object.GeoBone;

class SuperbWarfareJobTest extends HostedJobTest {
    @BeforeAll
    static void start(@TempDir Path dir) throws IOException {
        host = new ExampleHost(dir, true);
    }

    @AfterEach
    void resetScene() {
        host.player.m_21008_(InteractionHand.MAIN_HAND, ExampleHost.gun(ExampleHost.RIFLE));
        host.other.m_21008_(InteractionHand.MAIN_HAND, ExampleHost.gun(ExampleHost.SUPPRESSED_RIFLE));
        host.reloadResources();
    }

    // With SBW loaded the adapter is active (so SBW's own flashes are cancelled) until lighting
    // is disabled in the config.
    @Test
    void adapterActiveWithSuperbWarfareUntilDisabled() throws Exception {
        assertTrue(host.command("gunfirelight status").get(0).contains("SBW gun shots="));
        assertTrue(SbwIntegration.active());
        GunfireConfig.ENABLED.set(false);
        try {
            assertFalse(SbwIntegration.active());
        } finally {
            GunfireConfig.ENABLED.set(true);
        }
    }

    // The local SBW gun lights at its rendered flare and lights the hands; another shooter's gun lights at its
    // projectile's launch point; each with its barrel attachment's profile (1 = flash hider, 2 = suppressor).
    @Test
    void handHeldGunMuzzleLights() {
        host.player.m_21008_(InteractionHand.MAIN_HAND, sbwGun("superbwarfare:m4", 1));
        host.handDistance = 1.5; // the gun's surface just past its flare, so the flare can light it
        try {
            host.frame(0);
            double hands = host.brightness(205, 55, 3);
            SbwGunLights.localShot(); // SbwGunShotMixin
            host.other.m_21008_(InteractionHand.MAIN_HAND, sbwGun("superbwarfare:m4", 2));
            ProjectileEntity bullet = new ProjectileEntity(host.level);
            bullet.moveTo(4, 65.5, 3.5, 0, 0);
            bullet.m_5602_(host.other);
            SbwGunLights.projectileAdded(bullet); // SbwGunProjectileMixin
            host.frame(0);
            assertTrue(host.brightness(205, 55, 3) > hands + 5, "hands lit: " + hands);
            Vec3 eye = host.player.m_20299_(0);
            assertLight(lights(0, 3), eye.f_82479_ - 0.25, eye.f_82480_ - 0.23, eye.f_82481_ + 1.25, 0.8F);
            assertLight(lights(0, 2.5F), 4, 65.5, 3.5, 0.4F);
        } finally {
            host.handDistance = 0.5;
        }
    }

    // A taser used by another player (a tool shot, no projectile) lights at its rendered "head" bone; a
    // capture of it more than 10 blocks from its owner, just after, is rejected and moves the light nowhere.
    @Test
    void toolShotLightsAtRenderedBone() {
        host.frame(0);
        ItemStack taser = sbwGun("superbwarfare:taser", 0);
        host.other.m_21008_(InteractionHand.MAIN_HAND, taser);
        SbwGunLights.toolShot(host.other, taser); // SbwToolShotMixin
        for (Vec3 head : List.of(new Vec3(3.8, 65.2, 3.1), new Vec3(3.8, 65.2, 20))) {
            MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(host.other));
            SbwGunLights.beginModel(taser, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            SbwGunLights.captureBone(host.worldPose(head), new GeoBone(null, "head"));
            SbwGunLights.endModel();
            MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(host.other));
            assertLight(lights(0, 10), 3.8, 65.2, 3.1, 8);
        }
    }

    // A vehicle shot lights its barrel at the authored muzzle, then at the rendered muzzle bone named in the
    // vehicle's animation file, and fades out.
    @Test
    void vehicleShotLightsBarrelAndFades() {
        host.frame(0);
        host.fireVehicle();
        assertLight(lights(0, 10), -3.5, 66, 5, 8);
        host.renderVehicle();
        assertLight(lights(0, 10), -3.5, 66, 5.5, 8);
        host.tick();
        float fading = assertLight(lights(0, 10), -3.5, 66, 5.5, -1)[3];
        assertTrue(fading > 0 && fading < 8, "fading: " + fading);
        host.tick();
        host.tick();
        assertTrue(lights(0, 10).isEmpty());
    }

    // A polled weapon shot, a mortar at fire time 5, a native cannon flare and an Annihilator shot with its
    // side flashes.
    @Test
    void otherVehicleShotPaths() {
        host.frame(0);
        GunData main = host.vehicle.getGunData("Main");
        host.tick(); // SbwVehicleTickMixin polls each tick
        main.shootTimer.set(3);
        main.ammo.set(19);
        host.tick();
        main.shootTimer.set(0);
        main.ammo.set(20);
        MortarEntity mortar = new MortarEntity(host.level);
        mortar.moveTo(-1.5, 64, 3.5, 0, -45);
        mortar.m_20088_().m_135381_(MortarEntity.FIRE_TIME, 5);
        SbwVehicleLights.onMortarTick(mortar); // SbwVehicleMortarMixin
        SbwVehicleLights.onNativeFlare(2, 65, 4); // SbwVehicleFlareParticleMixin, a flare of life 45
        AnnihilatorEntity annihilator = new AnnihilatorEntity(host.level);
        annihilator.moveTo(0.5, 64, 20, 0, 0);
        GunData cannon = new GunData("superbwarfare:annihilator");
        cannon.set(GunProp.SHOOT_POS, new ShootPos(List.of(new Vec3(0, 3, 4)), "", false));
        annihilator.putGunData("Main", cannon);
        MinecraftForge.EVENT_BUS.post(new ClientVehicleFireEvent(annihilator, host.player, "Main", 0));

        List<float[]> lights = lights(0, 10);
        assertEquals(6, lights.size());
        assertLight(lights, -3.5, 66, 5, 8);
        Vec3 mortarFlash = mortar.m_20299_(1).m_82549_(mortar.m_20252_(1).m_82490_(1.5));
        assertLight(lights, mortarFlash.f_82479_, mortarFlash.f_82480_, mortarFlash.f_82481_, 8);
        assertLight(lights, 2, 65, 4, 8);
        for (double x : new double[] {0.5, 3.203, -2.203}) assertLight(lights, x, 67, 24, 8);
    }

    // The vehicle's shell carries a light in its tracer colour, hidden until past the rendered muzzle, then
    // pinned to the wall where it hits and faded out.
    @Test
    void shellLightFollowsAndFadesAtWall() {
        host.frame(0);
        host.fireVehicle();
        host.renderVehicle();
        host.tick();
        assertTrue(lights(0.25F, 4).isEmpty(), "behind the muzzle at z = 5.25");
        float[] flying = assertLight(lights(0.75F, 4), -3.5, 66, 5.75, 4);
        assertEquals(3.2F, flying[4], 1e-3);
        assertEquals(1.2F, flying[5], 1e-3);
        host.tick();
        float[] pinned = assertLight(lights(0, 4), -3.5, 66, ExampleHost.WALL_Z - 0.06, 4);
        assertTrue(assertLight(lights(0.5F, 4), -3.5, 66, ExampleHost.WALL_Z - 0.06, -1)[3] < pinned[3]);
        host.tick();
        host.tick();
        assertTrue(lights(0, 4).isEmpty());
    }

    private static ItemStack sbwGun(String id, int barrel) {
        ItemStack stack = new ItemStack(new GunItem(id));
        GunData.from(stack).attachment.set(AttachmentType.BARREL, barrel);
        return stack;
    }

    /** A frame, then the lights of this radius the mod collects for it, in world coordinates. */
    private static List<float[]> lights(float partialTick, float radius) {
        host.frame(partialTick);
        Vec3 eye = host.minecraft.f_91063_.m_109153_().m_90583_();
        float[] out = host.lights(partialTick);
        List<float[]> lights = new ArrayList<>();
        for (int i = 0; i < out.length; i += 8) {
            if (out[i + 3] != radius) continue;
            lights.add(new float[] {(float) (out[i] + eye.f_82479_), (float) (out[i + 1] + eye.f_82480_),
                    (float) (out[i + 2] + eye.f_82481_), out[i + 4], out[i + 5], out[i + 6]});
        }
        return lights;
    }

    /** The light at this point (with this red brightness, unless negative). */
    private static float[] assertLight(List<float[]> lights, double x, double y, double z, float red) {
        for (float[] light : lights) {
            if (Math.abs(light[0] - x) < 0.01 && Math.abs(light[1] - y) < 0.01 && Math.abs(light[2] - z) < 0.01) {
                if (red >= 0) assertEquals(red, light[3], 1e-3);
                return light;
            }
        }
        return fail("no light at " + x + ", " + y + ", " + z + " among " + lights.size());
    }
}
