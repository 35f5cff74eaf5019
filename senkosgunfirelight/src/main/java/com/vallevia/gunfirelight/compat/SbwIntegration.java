/*
 * Connects the Superb Warfare hooks to the gun, vehicle and projectile light adapters, but only
 * after register has found the superbwarfare mod loaded. Each entry point checks registered, and
 * most also require lighting to be enabled in the config. update clears all three adapters
 * whenever lighting is disabled.
 */
package com.vallevia.gunfirelight.compat;

import com.vallevia.gunfirelight.GunfireConfig;
import com.vallevia.gunfirelight.SenkosGunfireLight;

import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;

/** Routes Superb Warfare hooks to the gun, vehicle and projectile light adapters when the mod is loaded. */
public final class SbwIntegration {
    private static boolean registered;

    private SbwIntegration() {}
    public static void register() {
        // Registration happens at most once and never without the superbwarfare mod.
        if(registered||!ModList.get().isLoaded("superbwarfare")) return;
        SbwGunLights.register(); SbwVehicleLights.register(); registered=true;
        SenkosGunfireLight.LOG.info("Superb Warfare GPU lighting adapter enabled (0.8.9.2 / Minecraft 1.20.1)");
    }
    public static boolean active() { return registered&&GunfireConfig.ENABLED.get(); }
    public static void update(float partialTick) {
        if(!registered) return;
        // While disabled, every frame clears the adapters, so no light stays behind.
        if(!active()) { clear(); return; }
        SbwGunLights.update(partialTick); SbwVehicleLights.update(partialTick); SbwProjectileLights.update(partialTick);
    }
    public static void clear() { if(!registered) return; SbwGunLights.clear(); SbwVehicleLights.clear(); SbwProjectileLights.clear(); }
    public static void captureWorldView(Matrix4f view) { if(active()) { SbwGunLights.captureWorldView(view); SbwVehicleLights.captureWorldView(view); } }
    public static void livingPre(RenderLivingEvent.Pre<?,?> event) { if(active()) SbwGunLights.livingPre(event); }
    public static void livingPost(RenderLivingEvent.Post<?,?> event) { if(active()) SbwGunLights.livingPost(event); }
    public static void join(EntityJoinLevelEvent event) { if(active()) SbwProjectileLights.join(event); }
    /**
     * Needs only registration, so projectiles leaving the level are dropped even while lighting is
     * disabled.
     */
    public static void leave(EntityLeaveLevelEvent event) { if(registered) SbwProjectileLights.leave(event); }
    /**
     * Joins the counters from all three adapters into one line.
     */
    public static String status() { return registered?SbwGunLights.status()+", vehicle muzzles="+SbwVehicleLights.trackedMuzzles()+", projectiles="+SbwProjectileLights.tracked()+", vehicle shots="+SbwVehicleLights.shots():"SBW absent"; }
}
