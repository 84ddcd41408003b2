/*
 * Registers this mod's custom payloads with NeoForge when the mod bus fires the payload
 * registration event. Each registration pairs a payload type with its stream codec and a handler.
 * Two serverbound action payloads go to ServerPacketHandler, and six clientbound state and menu
 * payloads go to ClientPacketBridge. All of them share one versioned registrar for the mod's
 * namespace.
 */
package com.solsalio.tetris.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Subscribes to the mod event bus, where the payload registration event is posted; without this,
 * register would never be called.
 */
@EventBusSubscriber(modid = "arlighttetris", bus = EventBusSubscriber.Bus.MOD)
public final class NetworkSetup {
    /**
     * Only holds a static event method, so it is never instantiated.
     */
    private NetworkSetup() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string is checked during connection setup. A client and server that register
        // different versions do not share these payloads, so this string must change whenever any
        // codec's wire format changes.
        PayloadRegistrar registrar = event.registrar("arlighttetris").versioned("12");

        // playToServer registrations decode packets sent from the client and run the handler on
        // the server side.
        registrar.playToServer(
                ServerboundGameActionPacket.TYPE,
                ServerboundGameActionPacket.STREAM_CODEC,
                ServerPacketHandler::handleGameAction
        );

        registrar.playToServer(
                ServerboundArcadeMenuActionPacket.TYPE,
                ServerboundArcadeMenuActionPacket.STREAM_CODEC,
                ServerPacketHandler::handleArcadeMenuAction
        );

        // playToClient registrations decode packets sent from the server and deliver them to the
        // client bridge.
        registrar.playToClient(
                ClientboundBoardStatePacket.TYPE,
                ClientboundBoardStatePacket.STREAM_CODEC,
                ClientPacketBridge::handleBoardState
        );

        registrar.playToClient(
                ClientboundOpponentsStatePacket.TYPE,
                ClientboundOpponentsStatePacket.STREAM_CODEC,
                ClientPacketBridge::handleOpponentsState
        );

        registrar.playToClient(
                ClientboundMatchStatePacket.TYPE,
                ClientboundMatchStatePacket.STREAM_CODEC,
                ClientPacketBridge::handleMatchState
        );

        registrar.playToClient(
                ClientboundSpectatorStatePacket.TYPE,
                ClientboundSpectatorStatePacket.STREAM_CODEC,
                ClientPacketBridge::handleSpectatorState
        );

        registrar.playToClient(
                ClientboundArenaSidebarPacket.TYPE,
                ClientboundArenaSidebarPacket.STREAM_CODEC,
                ClientPacketBridge::handleArenaSidebar
        );

        registrar.playToClient(
                ClientboundOpenArcadeMenuPacket.TYPE,
                ClientboundOpenArcadeMenuPacket.STREAM_CODEC,
                ClientPacketBridge::handleOpenArcadeMenu
        );
    }
}
