/*
 * Client-only setup: connects incoming game packets to client handlers, registers input keys, and
 * adds the HUD layer. The static initializer installs a ClientPacketBridge.Handler whose six
 * methods each pass a packet and its context straight to the matching ClientPacketHandler method.
 * The two event methods then register twelve key mappings from TetrisKeyBindings and one
 * TetrisOverlay layer. NeoForge calls them through the class annotation.
 */
package com.solsalio.tetris.client;

import com.solsalio.tetris.network.ClientPacketBridge;
import com.solsalio.tetris.network.ClientPacketHandler;
import com.solsalio.tetris.network.ClientboundArenaSidebarPacket;
import com.solsalio.tetris.network.ClientboundBoardStatePacket;
import com.solsalio.tetris.network.ClientboundMatchStatePacket;
import com.solsalio.tetris.network.ClientboundOpenArcadeMenuPacket;
import com.solsalio.tetris.network.ClientboundOpponentsStatePacket;
import com.solsalio.tetris.network.ClientboundSpectatorStatePacket;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Dist.CLIENT keeps this subscriber off dedicated servers. The MOD bus is where NeoForge posts the
 * key-mapping and GUI-layer registration events.
 */
@EventBusSubscriber(modid = "arlighttetris", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientSetup {
    private ClientSetup() {
    }

    static {
        // Runs once, when the JVM initializes this class. Each override is a pure pass-through, so
        // a new clientbound packet needs a method added to ClientPacketBridge.Handler, to this
        // anonymous class and to ClientPacketHandler together.
        ClientPacketBridge.install(new ClientPacketBridge.Handler() {
            @Override
            public void handleBoardState(ClientboundBoardStatePacket packet, IPayloadContext context) {
                ClientPacketHandler.handleBoardState(packet, context);
            }

            @Override
            public void handleOpponentsState(ClientboundOpponentsStatePacket packet, IPayloadContext context) {
                ClientPacketHandler.handleOpponentsState(packet, context);
            }

            @Override
            public void handleMatchState(ClientboundMatchStatePacket packet, IPayloadContext context) {
                ClientPacketHandler.handleMatchState(packet, context);
            }

            @Override
            public void handleSpectatorState(ClientboundSpectatorStatePacket packet, IPayloadContext context) {
                ClientPacketHandler.handleSpectatorState(packet, context);
            }

            @Override
            public void handleArenaSidebar(ClientboundArenaSidebarPacket packet, IPayloadContext context) {
                ClientPacketHandler.handleArenaSidebar(packet, context);
            }

            @Override
            public void handleOpenArcadeMenu(ClientboundOpenArcadeMenuPacket packet, IPayloadContext context) {
                ClientPacketHandler.handleOpenArcadeMenu(packet, context);
            }
        });
    }

    /**
     * Registers each binding once. A TetrisKeyBindings field left out of this list is not
     * registered with the game.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TetrisKeyBindings.MOVE_LEFT);
        event.register(TetrisKeyBindings.MOVE_RIGHT);
        event.register(TetrisKeyBindings.SOFT_DROP);
        event.register(TetrisKeyBindings.HARD_DROP);
        event.register(TetrisKeyBindings.ROTATE_CW);
        event.register(TetrisKeyBindings.ROTATE_CCW);
        event.register(TetrisKeyBindings.HOLD);
        event.register(TetrisKeyBindings.OPEN_CONTROLS);
        event.register(TetrisKeyBindings.REMATCH);
        event.register(TetrisKeyBindings.SPECTATE_PREVIOUS);
        event.register(TetrisKeyBindings.SPECTATE_NEXT);
        event.register(TetrisKeyBindings.SPECTATE_OVERVIEW);
    }

    /**
     * registerAboveAll draws the layer on top of every other registered GUI layer. The one
     * TetrisOverlay instance created here is the one the game keeps calling, and
     * arlighttetris:tetris_overlay must stay unique among layer ids.
     */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("arlighttetris", "tetris_overlay"), new TetrisOverlay());
    }
}
