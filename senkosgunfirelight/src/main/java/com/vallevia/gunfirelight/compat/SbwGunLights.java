/*
 * Gives each living entity firing a Superb Warfare hand-held gun a short-lived muzzle-flash light.
 * Shots from localShot, toolShot or projectileAdded set a Muzzle's start time and its radius,
 * intensity and duration from the barrel attachment. Between beginModel and endModel, captureBone
 * and explicitFlare read the muzzle point from the render pose and store it as an offset:
 * camera-relative in first person, owner-relative in third person. update runs each frame, drops
 * stale entries and creates, moves or removes the light through GunfireLightApi. All state is
 * static and is cleared whenever the client level changes.
 */
package com.vallevia.gunfirelight.compat;

import com.atsuishio.superbwarfare.client.lighting.MuzzleFlashHelper;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.value.AttachmentType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.atsuishio.superbwarfare.resource.gun.GunResource;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.GunfireConfig;
import com.vallevia.gunfirelight.render.HandLighting;
import com.vallevia.gunfirelight.source.GunfireLightApi;
import com.tacz.guns.compat.oculus.OculusCompat;

import java.util.IdentityHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.util.RenderUtils;

/** Muzzle flash lighting for Superb Warfare hand-held guns. */
public final class SbwGunLights {
    /**
     * Cap on tracked owners; once it is reached, muzzle returns null for new owners and their
     * shots and captures are ignored.
     */
    private static final int LIMIT = 512;
    /**
     * Keyed by reference identity, so each entity object gets its own entry whatever its equals
     * does.
     */
    private static final IdentityHashMap<LivingEntity,Muzzle> MUZZLES=new IdentityHashMap<>();
    /**
     * Shared scratch objects, overwritten by every capture and update, so a value must be read
     * before the next call reuses them.
     */
    private static final Matrix4f INVERSE_VIEW=new Matrix4f();
    private static final Vector3f POINT=new Vector3f();
    /**
     * Last client level seen, compared only by reference in ensureLevel.
     */
    private static Object level;
    /**
     * renderingOwner is set from the living-render pre event, and modelOwner is set by beginModel
     * only when the model may capture a muzzle.
     */
    private static LivingEntity renderingOwner,modelOwner;
    private static ItemStack modelStack;
    private static ItemDisplayContext modelContext;
    private static String modelGunId;
    private static int modelScope;
    /**
     * viewInvertible gates third-person captures, and explicitFlare stops captureBone from
     * capturing the flare bone a second time.
     */
    private static boolean viewInvertible,explicitFlare;
    /**
     * Vertical focal term of the world projection, used to rescale first-person depth.
     */
    private static float worldFocal=1f;
    private static long shots,captured;

    private SbwGunLights() {}

    public static void register() {}
    private static boolean active() { return GunfireConfig.ENABLED.get()&&GunfireConfig.MUZZLE_ENABLED.get(); }
    /**
     * Time in seconds from game ticks plus the clamped partial tick; for example tick 200 at
     * partial 0.5 gives 10.025, and with no level it gives 0.
     */
    private static double clock(float partialTick) { Minecraft mc=Minecraft.m_91087_(); return mc.f_91073_==null?0:(mc.f_91073_.m_46467_()+Math.max(0f,Math.min(1f,partialTick)))/20d; }

    private static void ensureLevel() {
        ClientLevel current=Minecraft.m_91087_().f_91073_;
        // A new level (or none) discards every light and entry from the old one.
        if(level!=current) { clear(); level=current; }
    }
    private static Muzzle muzzle(LivingEntity owner) {
        Muzzle muzzle=MUZZLES.get(owner);
        if(muzzle==null&&MUZZLES.size()<LIMIT) MUZZLES.put(owner,muzzle=new Muzzle());
        return muzzle;
    }

    /**
     * Uses the main-hand stack and no origin, so no launch offset is recorded for this shot.
     */
    public static void localShot() { Minecraft mc=Minecraft.m_91087_(); if(mc.f_91074_!=null) shot(mc.f_91074_,mc.f_91074_.m_21205_(),null); }
    /** Tool-like gun items (repair tool, taser) count as shots without a projectile. */
    public static void toolShot(LivingEntity owner,ItemStack stack) {
        // Only these two ids, matched exactly, count; other guns are left to projectileAdded.
        if(!(stack.m_41720_() instanceof GunItem)) return;
        String id=GunData.from(stack).id;
        if(id.equals("superbwarfare:repair_tool")||id.equals("superbwarfare:taser")) shot(owner,stack,null);
    }
    /** A spawned projectile owned by a living entity is treated as that entity's shot. */
    public static void projectileAdded(Entity entity) {
        Minecraft mc=Minecraft.m_91087_();
        if(!active()||entity.m_9236_()!=mc.f_91073_||!(entity instanceof Projectile projectile)||!(projectile.m_19749_() instanceof LivingEntity owner)) return;
        // Entities riding a VehicleEntity produce no hand-gun shot here.
        if(owner.m_20202_() instanceof VehicleEntity) return;
        if(owner!=mc.f_91074_) { shot(owner,owner.m_21205_(),entity.m_20182_()); return; }
        Muzzle muzzle=MUZZLES.get(owner); double now=clock(mc.m_91296_());
        // localShot may already have counted the local player's shot, so a projectile only counts
        // if 0.2 s have passed; a shot at 10.00 followed by a projectile at 10.05 is ignored.
        if(muzzle==null||now-muzzle.shotAt>.2) shot(owner,owner.m_21205_(),entity.m_20182_());
    }
    private static void shot(LivingEntity owner,ItemStack stack,Vec3 origin) {
        Minecraft mc=Minecraft.m_91087_(); if(!active()||owner==null||owner.m_9236_()!=mc.f_91073_||!(stack.m_41720_() instanceof GunItem)) return;
        // Only guns that SBW gives a muzzle flash produce light.
        if(MuzzleFlashHelper.calculateFromStack(stack)==null) return;
        ensureLevel(); Muzzle muzzle=muzzle(owner); if(muzzle==null) return;
        double moment=clock(mc.m_91296_());
        // Several projectiles from the same gun at nearly the same moment (under 1 ms apart) count
        // once.
        if(origin!=null&&moment-muzzle.shotAt<.001&&muzzle.gun==stack.m_41720_()) return;
        // A different gun makes the old launch offset meaningless.
        if(muzzle.gun!=stack.m_41720_()) muzzle.launchKnown=false;
        muzzle.gun=stack.m_41720_(); muzzle.shotAt=moment;
        // Barrel attachment 2 selects the suppressed settings, 1 the flash-hider settings, and any
        // other value the default muzzle settings.
        int barrel=GunData.from(stack).attachment.get(AttachmentType.BARREL);
        muzzle.radius=(barrel==2?GunfireConfig.SUPPRESSED_RADIUS.get():barrel==1?GunfireConfig.FLASH_HIDER_RADIUS.get():GunfireConfig.MUZZLE_RADIUS.get()).floatValue();
        muzzle.intensity=(barrel==2?GunfireConfig.SUPPRESSED_INTENSITY.get():barrel==1?GunfireConfig.FLASH_HIDER_INTENSITY.get():GunfireConfig.MUZZLE_INTENSITY.get()).floatValue();
        muzzle.duration=(barrel==2?GunfireConfig.SUPPRESSED_SECONDS.get():barrel==1?GunfireConfig.FLASH_HIDER_SECONDS.get():GunfireConfig.MUZZLE_SECONDS.get()).floatValue();
        // Launch point stored relative to the owner's feet, so it follows the owner while the
        // flash lasts.
        if(origin!=null) { muzzle.fallbackX=origin.f_82479_-owner.m_20185_(); muzzle.fallbackY=origin.f_82480_-owner.m_20186_(); muzzle.fallbackZ=origin.f_82481_-owner.m_20189_(); muzzle.launchKnown=true; }
        shots++;
    }

    /** Remembers the entity currently being rendered, for third-person gun models. */
    public static void livingPre(RenderLivingEvent.Pre<?,?> event) { renderingOwner=event.getEntity(); }
    /**
     * Only the matching post event clears it, so an unrelated post event leaves the current owner
     * in place.
     */
    public static void livingPost(RenderLivingEvent.Post<?,?> event) { if(renderingOwner==event.getEntity()) renderingOwner=null; }
    public static void captureWorldView(Matrix4f view) {
        // The view is used only if it is finite and its determinant is above 1e-8, so inverting it
        // gives a usable matrix.
        ensureLevel(); viewInvertible=view!=null&&view.isFinite()&&Math.abs(view.determinant())>1e-8f;
        if(viewInvertible) INVERSE_VIEW.set(view).invert();
        // Taken from whatever projection is current at this call, the world one.
        worldFocal=RenderSystem.getProjectionMatrix().m11();
    }

    public static void beginModel(ItemStack stack,ItemDisplayContext context) {
        // State is reset first, so any early return below leaves capturing disabled for this
        // model.
        modelOwner=null; modelStack=null; modelGunId=null; modelScope=0; modelContext=context; explicitFlare=false;
        Minecraft mc=Minecraft.m_91087_();
        if(!GunfireConfig.ENABLED.get()||OculusCompat.isRenderShadow()||mc.f_91073_==null||stack==null||!(stack.m_41720_() instanceof GunItem)) return;
        boolean first=context==ItemDisplayContext.FIRST_PERSON_RIGHT_HAND||context==ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        boolean third=context==ItemDisplayContext.THIRD_PERSON_RIGHT_HAND||context==ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // First-person contexts belong to the local player, third-person ones to the entity inside
        // livingPre, and every other context has no owner.
        LivingEntity owner=first?mc.f_91074_:third?renderingOwner:null;
        // The owner must hold this gun's item in the main hand, and it must be in the current
        // level.
        if(owner==null||owner.m_9236_()!=mc.f_91073_||owner.m_21205_().m_41720_()!=stack.m_41720_()) return;
        ensureLevel(); modelOwner=owner; modelStack=stack; modelContext=context; GunData data=GunData.from(stack); modelGunId=data.id; modelScope=data.attachment.get(AttachmentType.SCOPE);
    }
    public static void endModel() { modelOwner=null; modelStack=null; modelGunId=null; modelScope=0; modelContext=null; explicitFlare=false; }
    /** Captures the "flare" bone at an explicitly supplied offset; suppresses the fallback in captureBone. */
    public static void explicitFlare(PoseStack pose,ItemStack stack,GeoBone bone,double x,double y,double z) {
        if(modelOwner==null||modelStack==null||modelStack.m_41720_()!=stack.m_41720_()||!bone.getName().equals("flare")) return;
        captureFlare(pose,bone,x,y,z); explicitFlare=true;
    }
    /** Captures the muzzle from the "flare" bone or from known per-gun bones. */
    public static void captureBone(PoseStack pose,GeoBone bone) {
        // Once explicitFlare has captured the muzzle for this model, bone captures are skipped.
        if(modelOwner==null||modelStack==null||explicitFlare) return;
        if(bone.getName().equals("flare")) {
            Vec3 flare=GunResource.compute(modelStack).flarePosition;
            if(flare!=null) {
                // The rpk uses a fixed offset instead of the flare position from its gun resource.
                if(modelGunId.equals("superbwarfare:rpk")) captureFlare(pose,bone,0,.02,1.475);
                else captureFlare(pose,bone,flare.f_82479_,flare.f_82480_,flare.f_82481_);
            }
            // The flare bone never falls through to the per-gun bone list below.
            return;
        }
        String gun=modelGunId; String name=bone.getName();
        // Guns without a flare bone capture from one named bone each; any other gun and bone pair
        // is ignored.
        if(!((gun.equals("superbwarfare:repair_tool")&&name.equals("flame_illuminated"))||(gun.equals("superbwarfare:taser")&&name.equals("head"))||(gun.equals("superbwarfare:javelin")&&name.equals("bone18"))||(gun.equals("superbwarfare:igla_9k38")&&name.equals("octagon9"))||(gun.equals("superbwarfare:super_star_shooter")&&name.equals("bone1")))) return;
        // Push and pop in try/finally keep the shared pose unchanged for the rest of the render,
        // even if a step throws.
        pose.m_85836_();
        try {
            RenderUtils.prepMatrixForBone(pose,bone); RenderUtils.translateToPivotPoint(pose,bone);
            // Per-gun shifts along negative z move the point from the bone pivot to the muzzle.
            if(gun.equals("superbwarfare:javelin")) pose.m_85837_(0,0,-.23875);
            if(gun.equals("superbwarfare:igla_9k38")) pose.m_85837_(0,0,-.421875);
            if(gun.equals("superbwarfare:super_star_shooter")) pose.m_85837_(0,0,-.1254375);
            capturePose(pose.m_85850_().m_252922_());
        } finally { pose.m_85849_(); }
    }
    private static void captureFlare(PoseStack pose,GeoBone bone,double x,double y,double z) {
        // A first-person zoomed scope of type 2 or 3 lowers the point by 0.07.
        double scopeOffset=firstPerson()&&(modelScope==2||modelScope==3)&&ClientEventHandler.zoom?-.07:0;
        pose.m_85836_();
        // The flare's z is negated and y is raised 0.02 before the bone transform is applied.
        try { pose.m_85837_(x,y+.02+scopeOffset,-z); RenderUtils.prepMatrixForBone(pose,bone); capturePose(pose.m_85850_().m_252922_()); }
        finally { pose.m_85849_(); }
    }
    private static boolean firstPerson() { return modelContext==ItemDisplayContext.FIRST_PERSON_RIGHT_HAND||modelContext==ItemDisplayContext.FIRST_PERSON_LEFT_HAND; }
    private static void capturePose(Matrix4f pose) {
        if(!pose.isFinite()||OculusCompat.isRenderShadow()) return;
        Minecraft mc=Minecraft.m_91087_(); Muzzle muzzle=muzzle(modelOwner); if(muzzle==null) return; float partialTick=mc.m_91296_();
        // The pose's translation column is the muzzle point in camera space.
        POINT.set(pose.m30(),pose.m31(),pose.m32());
        boolean local=firstPerson();
        if(local) {
            // Points more than 10 blocks from the camera are rejected.
            if(POINT.lengthSquared()>100) return;
            float projection=RenderSystem.getProjectionMatrix().m11();
            // Rescale depth from the hand projection's focal length to the world one.
            float focalRatio=Math.abs(projection)>1e-6f?worldFocal/projection:1f;
            // For example a world focal term of 1.0 and a hand one of 1.4 scale z by about 0.714;
            // ratios outside 0.01 to 100 are ignored.
            if(Float.isFinite(focalRatio)&&focalRatio>.01&&focalRatio<100f) POINT.z*=focalRatio;
            muzzle.ox=POINT.x; muzzle.oy=POINT.y; muzzle.oz=POINT.z;
        } else {
            if(!viewInvertible) return;
            // The inverse view turns the camera-space point into a camera-relative world offset,
            // which is then made relative to the owner's interpolated position.
            INVERSE_VIEW.transformPosition(POINT);
            Vec3 eye=mc.f_91063_.m_109153_().m_90583_();
            double ox=eye.f_82479_+POINT.x-lerp(modelOwner.f_19854_,modelOwner.m_20185_(),partialTick);
            double oy=eye.f_82480_+POINT.y-lerp(modelOwner.f_19855_,modelOwner.m_20186_(),partialTick);
            double oz=eye.f_82481_+POINT.z-lerp(modelOwner.f_19856_,modelOwner.m_20189_(),partialTick);
            // Rejected offsets leave the stored offset and capturedAt unchanged, so updateMuzzle keeps
            // the last capture while it is recent, then falls back to the launch offset.
            if(ox*ox+oy*oy+oz*oz>100) return;
            muzzle.ox=ox; muzzle.oy=oy; muzzle.oz=oz;
        }
        muzzle.first=local; muzzle.capturedAt=clock(partialTick); muzzle.capturedGun=modelStack.m_41720_(); captured++;
        // The light is updated at once so it matches the model drawn this frame.
        updateMuzzle(modelOwner,muzzle,partialTick);
        if(local) {
            float energy=energy(muzzle,clock(partialTick));
            // The hand light gets the same colour ratios as the world light, 1, 0.57 and 0.2,
            // scaled by the current energy.
            HandLighting.captureExternalGun(pose,partialTick,muzzle.handle,muzzle.radius,energy,energy*.57f,energy*.2f);
        }
    }

    public static void update(float partialTick) {
        ensureLevel(); Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null) return;
        double moment=clock(partialTick);
        for(var iterator=MUZZLES.entrySet().iterator();iterator.hasNext();) {
            var entry=iterator.next(); LivingEntity owner=entry.getKey(); Muzzle muzzle=entry.getValue();
            // Entries are dropped when the owner is removed, is in another level, or has had no
            // shot or capture for 5 seconds.
            if(owner.m_213877_()||owner.m_9236_()!=mc.f_91073_||moment-Math.max(muzzle.capturedAt,muzzle.shotAt)>5) {
                GunfireLightApi.remove(muzzle.handle); iterator.remove(); continue;
            }
            updateMuzzle(owner,muzzle,partialTick);
        }
    }
    private static void updateMuzzle(LivingEntity owner,Muzzle muzzle,float partialTick) {
        Minecraft mc=Minecraft.m_91087_(); double now=clock(partialTick); float strength=energy(muzzle,now);
        // No light once the flash has faded or the owner has switched to another gun.
        if(strength<=0||muzzle.gun!=owner.m_21205_().m_41720_()) { GunfireLightApi.remove(muzzle.handle); muzzle.handle=0; return; }
        // self requires the local player as owner and the camera-type check to pass; it decides
        // which kind of capture can be used.
        Vec3 eye=mc.f_91063_.m_109153_().m_90583_(); boolean self=owner==mc.f_91074_&&mc.f_91066_.m_92176_().m_90612_(); double x,y,z;
        // A capture is used only if it was made in the same perspective, with the same gun, within
        // 0.15 s; otherwise the launch offset is used, or the light is removed.
        if(muzzle.first==self&&muzzle.capturedGun==muzzle.gun&&clock(partialTick)-muzzle.capturedAt<=.15) {
            // A first-person offset is in view space, so the camera rotation turns it into a world
            // offset from the eye.
            if(self) { POINT.set((float)muzzle.ox,(float)muzzle.oy,(float)muzzle.oz).rotate(mc.f_91063_.m_109153_().m_253121_()); x=eye.f_82479_+POINT.x; y=eye.f_82480_+POINT.y; z=eye.f_82481_+POINT.z; }
            else { x=lerp(owner.f_19854_,owner.m_20185_(),partialTick)+muzzle.ox; y=lerp(owner.f_19855_,owner.m_20186_(),partialTick)+muzzle.oy; z=lerp(owner.f_19856_,owner.m_20189_(),partialTick)+muzzle.oz; }
        } else if(muzzle.launchKnown) {
            x=lerp(owner.f_19854_,owner.m_20185_(),partialTick)+muzzle.fallbackX; y=lerp(owner.f_19855_,owner.m_20186_(),partialTick)+muzzle.fallbackY; z=lerp(owner.f_19856_,owner.m_20189_(),partialTick)+muzzle.fallbackZ;
        } else { GunfireLightApi.remove(muzzle.handle); muzzle.handle=0; return; }
        // Lights farther than the configured maximum distance plus their own radius are removed.
        double max=GunfireConfig.MAX_DISTANCE.get()+muzzle.radius,dx=x-eye.f_82479_,dy=y-eye.f_82480_,dz=z-eye.f_82481_;
        if(!Double.isFinite(x+y+z)||dx*dx+dy*dy+dz*dz>max*max) { GunfireLightApi.remove(muzzle.handle); muzzle.handle=0; return; }
        // If update fails for the stored handle, including 0 after a removal, a new light is
        // created; its last argument is 8 for self and 4 otherwise.
        if(!GunfireLightApi.update(muzzle.handle,x,y,z,muzzle.radius,1,.57f,.2f,strength))
            muzzle.handle=GunfireLightApi.create(x,y,z,muzzle.radius,1,.57f,.2f,strength,Double.POSITIVE_INFINITY,false,self?8:4);
    }
    private static float energy(Muzzle muzzle,double moment) {
        if(!active()||muzzle.duration<=0) return 0;
        // Energy fades quadratically; for example intensity 2, duration 0.1 and age 0.05 give fade
        // 0.5 and energy 0.5.
        double age=Math.max(0,moment-muzzle.shotAt); if(age>=muzzle.duration) return 0;
        float fade=(float)(1-age/muzzle.duration); return muzzle.intensity*fade*fade;
    }
    private static double lerp(double a,double b,float t) { return a+(b-a)*t; }
    public static String status() { return "SBW gun shots="+shots+", muzzle captures="+captured+", tracked="+MUZZLES.size(); }
    public static int trackedMuzzles() { return MUZZLES.size(); }
    /**
     * Setting level to null makes the next ensureLevel adopt the current level without clearing
     * again.
     */
    public static void clear() { for(var muzzle:MUZZLES.values()) GunfireLightApi.remove(muzzle.handle); MUZZLES.clear(); level=null; renderingOwner=null; endModel(); viewInvertible=false; }

    private static final class Muzzle {
        /**
         * shotAt and capturedAt start at negative infinity, so a new Muzzle has zero energy and no
         * recent capture.
         */
        long handle; Object gun,capturedGun; double shotAt=Double.NEGATIVE_INFINITY,capturedAt=Double.NEGATIVE_INFINITY;
        double ox,oy,oz,fallbackX,fallbackY,fallbackZ; boolean first,launchKnown; float radius,intensity,duration;
    }
}
