package com.vallevia.gunfirelight.example;

import com.atsuishio.superbwarfare.api.event.ClientVehicleFireEvent;
import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.atsuishio.superbwarfare.resource.vehicle.VehicleResource;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.compat.oculus.OculusCompat;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.ModernKineticGunItem;
import com.vallevia.gunfirelight.GunfireConfig;
import com.vallevia.gunfirelight.SenkosGunfireLight;
import com.vallevia.gunfirelight.compat.SbwGunLights;
import com.vallevia.gunfirelight.compat.SbwIntegration;
import com.vallevia.gunfirelight.compat.SbwVehicleLights;
import com.vallevia.gunfirelight.render.HandLighting;
import com.vallevia.gunfirelight.source.GunfireSources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.irisshaders.iris.targets.RenderTargets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * The host's part around the mod, as Forge and Minecraft would do it, through the stand-ins: a hidden
 * window and main target, the mod loaded and its events posted, a small night scene (a stone wall in
 * front of the local player), game ticks and frames. Where the game reaches the mod through a mixin,
 * the host calls what that mixin calls, at the point where it is injected.
 */
public final class ExampleHost implements AutoCloseable {
    public static final int WIDTH = 320, HEIGHT = 180;
    /** The wall's face: stone at z = 6, 5.5 blocks in front of the local player. */
    public static final double WALL_Z = 6;
    public static final ResourceLocation RIFLE = new ResourceLocation("tacz", "ak47");
    public static final ResourceLocation SUPPRESSED_RIFLE = new ResourceLocation("cib", "asval");

    public final Minecraft minecraft = Minecraft.m_91087_();
    public final Window window;
    public final MainTarget target;
    /** With a shader pack: the pack's render targets, holding the depth without the hand. */
    public final RenderTargets shaderPackTargets;
    private final RenderTarget noHandDepth;
    public final ModContainer mod;
    public final ClientLevel level = new ClientLevel();
    public final LocalPlayer player;
    public final RemotePlayer other;
    public final BedrockGunModel gunModel = new BedrockGunModel();
    public final Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), (float) WIDTH / HEIGHT, 0.05F, 256F);
    public final List<Entity> entities = new ArrayList<>();
    public final List<PreparableReloadListener> reloadListeners;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final Path configFile;
    public VehicleEntity vehicle;
    /** How far in front of the camera the hand pass draws the gun and hands. */
    public double handDistance = 0.5;
    /** Partial tick of the last frame. */
    public float partialTick;

    public ExampleHost(Path runDir, boolean superbWarfare) throws IOException {
        window = new Window(WIDTH, HEIGHT, "senkosgunfirelight example");
        RenderSystem.initRenderThread();
        target = new MainTarget(WIDTH, HEIGHT);
        noHandDepth = new RenderTarget(WIDTH, HEIGHT, true);
        shaderPackTargets = new RenderTargets(noHandDepth.depthBufferId);
        minecraft.setResourceRoot(Files.createDirectories(runDir.resolve("resources")));
        ModList.get().addMod("tacz");
        if (superbWarfare) ModList.get().addMod("superbwarfare");

        mod = ModLoader.loadMod(SenkosGunfireLight.class, Files.createDirectories(runDir.resolve("config")));
        configFile = runDir.resolve("config").resolve("senkos-gunfire-light-client.toml");
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        mod.getEventBus().post(setup);
        setup.runEnqueuedWork();
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        mod.getEventBus().post(reload);
        reloadListeners = reload.getListeners();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));

        for (int x = -10; x <= 10; x++)
            for (int y = 56; y <= 76; y++) level.m_7731_(new BlockPos(x, y, (int) WALL_Z), Blocks.f_50069_.m_49966_(), 3);
        level.setGameTime(1000);
        minecraft.f_91073_ = level;
        player = new LocalPlayer(level);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, gun(RIFLE));
        minecraft.f_91074_ = player;
        other = new RemotePlayer(level);
        other.moveTo(3.5, 64, 2.5, 0, 0);
        other.m_21008_(InteractionHand.MAIN_HAND, gun(SUPPRESSED_RIFLE));
        entities.add(player);
        entities.add(other);
        minecraft.f_91063_.m_109153_().setPosition(player.m_20299_(1));
        minecraft.f_91063_.m_109153_().setRotation(0, 0);
        // The rifle's muzzle-flash node: 0.75 blocks ahead of the gun's origin.
        gunModel.setMuzzleFlashPosPath(List.of(new BedrockPart("muzzle_flash").setPos(0, 0, -12)));
        if (superbWarfare) buildVehicle(runDir);
    }

    public static ItemStack gun(ResourceLocation id) {
        ModernKineticGunItem item = new ModernKineticGunItem();
        ItemStack stack = new ItemStack(item);
        item.setGunId(stack, id);
        return stack;
    }

    /** A tank beside the player: one main gun whose muzzle bone is named in its animation file. */
    private void buildVehicle(Path runDir) throws IOException {
        Path animation = runDir.resolve("resources/assets/superbwarfare/animations/tank.animation.json");
        Files.createDirectories(animation.getParent());
        Files.writeString(animation, "{\"animations\": {\"animation.main.fire\": {\"bones\": {\"barrel\": {}, \"flare\": {}}}}}");
        vehicle = new VehicleEntity(level);
        vehicle.moveTo(-3.5, 64, 2.5, 0, 0);
        GunData main = new GunData("superbwarfare:tank_cannon");
        main.set(GunProp.SHOOT_POS, new ShootPos(List.of(new Vec3(0, 2, 2.5)), "", false));
        main.set(GunProp.SHOOT_DELAY_TIME, 0);
        main.ammo.set(20);
        vehicle.putGunData("Main", main);
        vehicle.setSeatGun(0, "Main");
        VehicleResource.setAnimation(vehicle, new ResourceLocation("superbwarfare", "animations/tank.animation.json"));
        entities.add(vehicle);
    }

    /** One game tick: time moves on, entities tick (with the bullet and vehicle tick hooks), removed ones leave. */
    public void tick() {
        level.setGameTime(level.m_46467_() + 1);
        for (Entity entity : List.copyOf(entities)) {
            if (entity instanceof EntityKineticBullet bullet) bulletTickHook(bullet, false);
            entity.m_8119_();
            if (entity instanceof EntityKineticBullet bullet) bulletTickHook(bullet, true);
            if (entity instanceof VehicleEntity tank && SbwIntegration.active()) SbwVehicleLights.onVehicleTick(tank);
            if (entity.m_213877_()) {
                entities.remove(entity);
                MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level));
            }
        }
    }

    /** BulletLightTickMixin at the bullet tick's HEAD (tail false) and TAIL (tail true). */
    public static void bulletTickHook(EntityKineticBullet bullet, boolean tail) {
        if (!bullet.m_9236_().m_5776_()) return;
        if (!GunfireConfig.ENABLED.get() || !GunfireConfig.BULLET_ENABLED.get()) return;
        GunfireSources.onBulletTick(bullet, tail);
    }

    /** Adds an entity to the level as the client does, posting the join event; a cancelled join keeps it out. */
    public boolean join(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level))) return false;
        entities.add(entity);
        return true;
    }

    /** A TaCZ shot: the client-side GunFireEvent, then its bullet joining the level. Answers the bullet. */
    public EntityKineticBullet shoot(LivingEntity shooter, double speed) {
        if (MinecraftForge.EVENT_BUS.post(new GunFireEvent(shooter, shooter.m_21205_(), LogicalSide.CLIENT))) return null;
        EntityKineticBullet bullet = new EntityKineticBullet(level);
        Vec3 eye = shooter.m_20299_(1), look = shooter.m_20252_(1);
        bullet.moveTo(eye.f_82479_, eye.f_82480_ - 0.1, eye.f_82481_, shooter.m_146908_(), shooter.m_146909_());
        bullet.m_20256_(look.m_82490_(speed));
        bullet.m_5602_(shooter);
        return join(bullet) ? bullet : null;
    }

    /** Superb Warfare: the vehicle's main gun fires (the client fire event) and its shell joins the level. */
    public ProjectileEntity fireVehicle() {
        MinecraftForge.EVENT_BUS.post(new ClientVehicleFireEvent(vehicle, player, "Main", 0));
        ProjectileEntity shell = new ProjectileEntity(level);
        Vec3 muzzle = new Vec3(vehicle.m_20185_(), vehicle.m_20186_() + 2, vehicle.m_20189_() + 2.5);
        shell.moveTo(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 0, 0);
        shell.m_20256_(new Vec3(0, 0, 1.5));
        shell.m_5602_(vehicle);
        shell.setRGB(1, 0.8F, 0.3F);
        join(shell);
        return shell;
    }

    /** Superb Warfare: the local player fires an SBW gun (SbwGunShotMixin, before the flash is computed). */
    public void sbwLocalShot() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new GunItem("superbwarfare:m4")));
        SbwGunLights.localShot();
    }

    /**
     * One frame on the main target: the world drawn as the host would (cleared, then the wall at its
     * depth), the level stages, then the first-person hand pass with the held gun. With a shader pack,
     * the pack draws the hand inside the level pass, keeping the depth without it, and its final step
     * (ShaderFinalLightMixin at finalizeLevelRendering) hands that depth to the mod.
     */
    public void frame(float partialTick) {
        this.partialTick = partialTick;
        minecraft.setFrameTime(partialTick);
        RenderSystem.setProjectionMatrix(projection);
        RenderSystem.setModelViewMatrix(new Matrix4f());
        minecraft.f_91063_.m_109153_().setPosition(player.m_20299_(partialTick));
        target.bindWrite(true);
        target.setClearColor(0.01F, 0.01F, 0.03F, 1);
        target.clear();
        target.fill(0, 0, WIDTH, HEIGHT, depthAt(WALL_Z - player.m_20299_(partialTick).f_82481_), 0.2F, 0.2F, 0.2F);

        PoseStack world = new PoseStack();
        world.m_252781_(new Quaternionf(minecraft.f_91063_.m_109153_().m_253121_()).conjugate());
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, world);
        if (OculusCompat.isUsingRenderPack()) {
            noHandDepth.copyDepthFrom(target);
            handPass(partialTick);
            stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, world);
            target.bindWrite(true);
            SenkosGunfireLight.Client.finishShaderFrame(shaderPackTargets.getDepthTextureNoHand().getTextureId());
        } else {
            stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, world);
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            handPass(partialTick);
        }
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, partialTick,
                minecraft.f_91063_.m_109153_()));
    }

    /** GameRenderer's item-in-hand pass: the gun drawn at the lower right, with the hooks around it. */
    private void handPass(float partialTick) {
        PoseStack hand = new PoseStack();
        HandLighting.captureBase(hand, partialTick);
        hand.m_85836_();
        hand.m_85837_(0.25, -0.25, -0.5);
        ItemStack held = player.m_21205_();
        if (held.m_41720_() instanceof GunItem) {
            // Superb Warfare's gun renderer: SbwGunModelMixin around defaultRender, SbwGunFlareMixin at the flare.
            SbwGunLights.beginModel(held, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
            SbwGunLights.explicitFlare(hand, held, new GeoBone(null, "flare"), 0, 0, 0.75);
            SbwGunLights.endModel();
        } else {
            HandLighting.captureGun(hand, gunModel, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
            gunModel.render(hand, held, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, null, 0, 0);
            GunItemRendererWrapper.cacheMuzzlePosition(hand, gunModel);
            GunfireSources.captureFirstPerson(gunModel);
        }
        drawHands();
        hand.m_85849_();
        if (!OculusCompat.isUsingRenderPack()) HandLighting.renderNative();
    }

    /** The gun and hands' surface, unlit, at the lower right of the bound target, handDistance in front of the camera. */
    public void drawHands() {
        target.fill(WIDTH * 5 / 8, 0, WIDTH * 3 / 8, HEIGHT / 3, depthAt(handDistance), 0.35F, 0.3F, 0.25F);
    }

    /** SbwVehicleModelMixin as the tank's model is drawn: its "flare" bone, half a block past the authored muzzle. */
    public void renderVehicle() {
        VehicleModelInstance model = new VehicleModelInstance().addBone(new BoneState(new BoneDefinition("flare", null, 0, 2, 3)));
        if (SbwIntegration.active()) SbwVehicleLights.captureModel(vehicle, model, worldPose(vehicle.m_20182_()), partialTick);
    }

    /** The pose a renderer draws with at a world point: the camera's view rotation, then the offset from the camera. */
    public PoseStack worldPose(Vec3 point) {
        PoseStack pose = new PoseStack();
        pose.m_252781_(new Quaternionf(minecraft.f_91063_.m_109153_().m_253121_()).conjugate());
        Vec3 offset = point.m_82546_(minecraft.f_91063_.m_109153_().m_90583_());
        pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        return pose;
    }

    /** The light records the world pass is handed at this partial tick: camera-relative xyz, radius, rgb, 0. */
    public float[] lights(float partialTick) {
        Vec3 camera = player.m_20299_(partialTick);
        float[] records = new float[256 * 8];
        int count = GunfireSources.collect(partialTick, camera.f_82479_, camera.f_82480_, camera.f_82481_, records, 256);
        return Arrays.copyOf(records, count * 8);
    }

    /** Depth-buffer value of a surface facing the camera at this distance. */
    public float depthAt(double distance) {
        Vector3f ndc = projection.transformProject(new Vector3f(0, 0, (float) -distance));
        return ndc.z * 0.5F + 0.5F;
    }

    /** Average brightness (0..255) of a square of pixels around a point of the main target. */
    public double brightness(int x, int y, int half) {
        target.bindWrite(false);
        double sum = 0;
        int count = 0;
        for (int dx = -half; dx <= half; dx++)
            for (int dy = -half; dy <= half; dy++) {
                int[] rgba = target.readPixel(x + dx, y + dy);
                sum += (rgba[0] + rgba[1] + rgba[2]) / 3.0;
                count++;
            }
        return sum / count;
    }

    /** Runs a client command line and answers what it sent back. */
    public List<String> command(String line) throws CommandSyntaxException {
        List<String> replies = new ArrayList<>();
        dispatcher.execute(line, new CommandSourceStack(message -> replies.add(message.getString())));
        return replies;
    }

    /** The mod list's config button: the screen from the registered factory. */
    public Object openConfigScreen() {
        return mod.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow()
                .screenFunction().apply(minecraft, null);
    }

    /** A client resource reload: every registered listener runs. */
    public void reloadResources() {
        for (PreparableReloadListener listener : reloadListeners) listener.reload(minecraft.m_91098_());
    }

    public List<String> playerChat() {
        return player.systemMessages.stream().map(Component::getString).toList();
    }

    @Override
    public void close() {
        noHandDepth.close();
        target.close();
        window.close();
    }
}
