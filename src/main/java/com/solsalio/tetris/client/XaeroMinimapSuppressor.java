/*
 * Hides the Xaero minimap while the player is in the arena in two ways: each render cancels GUI
 * layers whose names look like Xaero map layers, and each client tick sets the minimap processor's
 * no-minimap flag to true through reflection. The flag's prior value is saved the first time it is
 * forced and put back when the player leaves the arena or the processor object changes. Reflection
 * is resolved once; if the Xaero classes or methods are absent, the tick path does nothing from
 * then on.
 */
package com.solsalio.tetris.client;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

@EventBusSubscriber(modid = "arlighttetris", value = Dist.CLIENT)
public final class XaeroMinimapSuppressor {
    /**
     * These two fields cache the outcome of resolveReflection so the class lookup runs at most
     * once.
     */
    private static boolean reflectionResolved;
    private static boolean xaeroUnavailable;
    private static Method getCurrentSession;
    private static Method getMinimapProcessor;
    private static Method getNoMinimapMessageReceived;
    private static Method setNoMinimapMessageReceived;

    /**
     * This field and the next two record which processor was overridden and the value to write
     * back to it.
     */
    private static Object forcedProcessor;
    private static boolean previousNoMinimapState;
    private static boolean forceApplied;

    private XaeroMinimapSuppressor() {
    }

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        syncXaeroSuppression(ClientGameState.isInArena());
    }

    @SubscribeEvent
    public static void hideXaeroLayers(RenderGuiLayerEvent.Pre event) {
        if (!ClientGameState.isInArena()) {
            return;
        }

        ResourceLocation name = event.getName();
        if (name == null) {
            return;
        }

        String namespace = name.getNamespace().toLowerCase(Locale.ROOT);
        String path = name.getPath().toLowerCase(Locale.ROOT);
        // A layer is cancelled only if it passes both checks: "xaerominimap:minimap" is cancelled,
        // a Xaero layer with the path "chat" is not, and "minecraft:hotbar" is not.
        boolean xaeroLayer = namespace.contains("xaero") || path.contains("xaero") || namespace.equals("xaerominimap");
        boolean mapLayer = path.contains("minimap")
            || path.contains("waypoint")
            || path.contains("radar")
            || path.contains("map");

        if (xaeroLayer && mapLayer) {
            event.setCanceled(true);
        }
    }

    private static void syncXaeroSuppression(boolean shouldHide) {
        if (!resolveReflection()) {
            return;
        }

        if (!shouldHide) {
            restorePreviousState();
            return;
        }

        Object processor = findCurrentProcessor();
        if (processor == null) {
            return;
        }

        try {
            // When a new processor appears, for example after a world change, the old one is
            // restored first and the new one's current value is captured. For the same processor,
            // the saved value is kept rather than the forced true.
            if (forcedProcessor != processor) {
                restorePreviousState();
                forcedProcessor = processor;
                previousNoMinimapState = (Boolean) getNoMinimapMessageReceived.invoke(processor);
                forceApplied = true;
            }
            // This runs on every arena tick, so the flag is set again if Xaero resets it.
            setNoMinimapMessageReceived.invoke(processor, true);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static boolean resolveReflection() {
        if (xaeroUnavailable) {
            return false;
        }
        if (reflectionResolved) {
            return true;
        }

        try {
            ClassLoader loader = XaeroMinimapSuppressor.class.getClassLoader();
            // Passing false loads the class without running its static initializers.
            Class<?> sessionClass = Class.forName("xaero.common.XaeroMinimapSession", false, loader);
            Class<?> processorClass = Class.forName("xaero.common.minimap.MinimapProcessor", false, loader);

            getCurrentSession = sessionClass.getMethod("getCurrentSession");
            getMinimapProcessor = sessionClass.getMethod("getMinimapProcessor");
            getNoMinimapMessageReceived = processorClass.getMethod("getNoMinimapMessageReceived");
            setNoMinimapMessageReceived = processorClass.getMethod("setNoMinimapMessageReceived", boolean.class);

            reflectionResolved = true;
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            xaeroUnavailable = true;
            return false;
        }
    }

    private static Object findCurrentProcessor() {
        try {
            // The session getter is static, so it is invoked with a null receiver; a null session
            // yields null and the tick is skipped.
            Object session = getCurrentSession.invoke(null);
            return session == null ? null : getMinimapProcessor.invoke(session);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static void restorePreviousState() {
        // When nothing was forced, the fields are just cleared with no reflective call.
        if (!forceApplied || forcedProcessor == null) {
            forcedProcessor = null;
            forceApplied = false;
            return;
        }

        try {
            setNoMinimapMessageReceived.invoke(forcedProcessor, previousNoMinimapState);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        } finally {
            // The finally block clears the state even if the write-back fails, so the next force
            // captures a fresh value.
            forcedProcessor = null;
            forceApplied = false;
            previousNoMinimapState = false;
        }
    }
}
