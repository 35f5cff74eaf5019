package com.vallevia.gunfirelight.example;

import static org.junit.jupiter.api.Assertions.*;

import com.tacz.guns.entity.EntityKineticBullet;
import com.vallevia.gunfirelight.GunfireConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BulletLightJobTest extends HostedJobTest {
    static final double HIT_Z = ExampleHost.WALL_Z - 0.06;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        host = new ExampleHost(dir, false);
        GunfireConfig.MUZZLE_ENABLED.set(false);
    }

    @BeforeEach
    void fresh() {
        host.reloadResources();
    }

    /** World position (xyz) and red (energy) of each light. */
    static List<double[]> lights(float partialTick) {
        Vec3 camera = host.player.m_20299_(partialTick);
        float[] out = host.lights(partialTick);
        List<double[]> lights = new ArrayList<>();
        for (int i = 0; i < out.length; i += 8)
            lights.add(new double[] {camera.f_82479_ + out[i], camera.f_82480_ + out[i + 1], camera.f_82481_ + out[i + 2], out[i + 4]});
        return lights;
    }

    static double[] only(float partialTick) {
        List<double[]> lights = lights(partialTick);
        assertEquals(1, lights.size());
        return lights.get(0);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) host.tick();
    }

    // A shot bullet's light follows its interpolated path, then is pinned just before the wall and fades.
    @Test
    void bulletLightFollowsPathThenFadesAtWall() {
        EntityKineticBullet bullet = host.shoot(host.player, 1.5);
        assertEquals(0.5, only(0)[2], 1e-6);
        ticks(1);
        assertEquals(1.25, only(0.5F)[2], 1e-6);
        assertEquals(2.0, only(1)[2], 1e-6);
        ticks(3);
        assertTrue(bullet.m_213877_());
        double[] end = only(0);
        assertEquals(HIT_Z, end[2], 1e-6);
        assertTrue(end[3] > 0 && end[3] <= 4, "still fading: " + end[3]);
        ticks(2);
        assertEquals(0, lights(0).size());
    }

    // The per-tick clip (bullet tick HEAD/TAIL hooks) pins the light of a bullet whose tick carried it
    // through the wall face, from the partial tick where it reaches the face, fading from there.
    @Test
    void perTickClipPinsLightToHitFace() {
        EntityKineticBullet bullet = new EntityKineticBullet(host.level);
        bullet.moveTo(0.5, 65, 5, 0, 0);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(bullet, host.level));
        ExampleHost.bulletTickHook(bullet, false);
        bullet.m_6075_();
        bullet.m_6034_(0.5, 65, 6.5);
        ExampleHost.bulletTickHook(bullet, true);
        assertEquals(5.75, only(0.5F)[2], 1e-6);
        double[] pinned = only(0.9F);
        assertEquals(HIT_Z, pinned[2], 1e-6);
        assertTrue(pinned[3] > 0 && pinned[3] < 4, "fading: " + pinned[3]);
        double[] later = only(1);
        assertEquals(HIT_Z, later[2], 1e-6);
        assertTrue(later[3] < pinned[3], "fading: " + later[3]);
    }

    // A removed bullet fades at its end point; one removed just before the wall is pinned to the face.
    @Test
    void removedBulletFadesAtEndPoint() {
        EntityKineticBullet bullet = host.shoot(host.player, 1.5);
        ticks(2);
        only(0);
        bullet.m_146870_();
        ticks(1);
        double[] end = only(0);
        assertEquals(3.5, end[2], 1e-6);
        assertTrue(end[3] > 0, "fading: " + end[3]);
        ticks(2);
        assertEquals(0, lights(0).size());

        bullet = host.shoot(host.player, 1.5);
        ticks(3);
        only(0);
        bullet.m_146870_();
        ticks(1);
        assertEquals(HIT_Z, only(0)[2], 1e-6);
    }
}
