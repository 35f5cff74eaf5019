// Stand-in for Forge 1.20.1 (net.minecraftforge.fml.ModLoader): the host's mod loading: makes the @Mod class's
// container active, constructs the class, then registers its client @Mod.EventBusSubscriber classes on their bus.
package net.minecraftforge.fml;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Forge's ModLoader has no such method. This host entry point registers subscribers only when they
 * are the mod class or its nested classes, not annotated classes elsewhere in the jar.
 */
public final class ModLoader {
    /** Host: loads one mod with its config folder; answers its container (MOD bus: getEventBus()). */
    public static ModContainer loadMod(Class<?> modClass, Path configDir) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " is not annotated @Mod");
        FMLPaths.CONFIGDIR.set(configDir);
        ModContainer container = ModList.get().addMod(mod.value());
        ModLoadingContext.get().setActiveContainer(container);
        try {
            modClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Failed to construct " + modClass, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct " + modClass, e);
        }
        List<Class<?>> candidates = new ArrayList<>();
        candidates.add(modClass);
        candidates.addAll(Arrays.asList(modClass.getDeclaredClasses()));
        for (Class<?> type : candidates) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(mod.value())) continue;
            if (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD) {
                container.getEventBus().register(type);
            } else {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }
        return container;
    }

    private ModLoader() {
    }
}
