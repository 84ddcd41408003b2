/*
 * Routes each clientbound packet, through a static method, to one replaceable Handler that
 * receives the packet and its payload context. install sets that handler, and null falls back to a
 * no-op handler whose methods all do nothing, so packets dispatched before install are ignored
 * rather than failing.
 */
package com.solsalio.tetris.network;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientPacketBridge {
    /**
     * Overrides nothing, so every call lands on the empty default methods of Handler.
     */
    private static final Handler NOOP = new Handler() {
    };

    /**
     * Volatile so a handler installed on one thread is seen by whichever thread later dispatches
     * packets.
     */
    private static volatile Handler handler = NOOP;

    private ClientPacketBridge() {
    }

    public static void install(Handler clientHandler) {
        // Mapping null to NOOP lets every dispatch method call handler without a null check.
        handler = clientHandler == null ? NOOP : clientHandler;
    }

    public static void handleBoardState(ClientboundBoardStatePacket packet, IPayloadContext context) {
        handler.handleBoardState(packet, context);
    }

    public static void handleOpponentsState(ClientboundOpponentsStatePacket packet, IPayloadContext context) {
        handler.handleOpponentsState(packet, context);
    }

    public static void handleMatchState(ClientboundMatchStatePacket packet, IPayloadContext context) {
        handler.handleMatchState(packet, context);
    }

    public static void handleSpectatorState(ClientboundSpectatorStatePacket packet, IPayloadContext context) {
        handler.handleSpectatorState(packet, context);
    }

    public static void handleArenaSidebar(ClientboundArenaSidebarPacket packet, IPayloadContext context) {
        handler.handleArenaSidebar(packet, context);
    }

    public static void handleOpenArcadeMenu(ClientboundOpenArcadeMenuPacket packet, IPayloadContext context) {
        handler.handleOpenArcadeMenu(packet, context);
    }

    /**
     * Every method has an empty default, so an implementation overrides only the packets it
     * handles and ignores the rest.
     */
    public interface Handler {
        default void handleBoardState(ClientboundBoardStatePacket packet, IPayloadContext context) {
        }

        default void handleOpponentsState(ClientboundOpponentsStatePacket packet, IPayloadContext context) {
        }

        default void handleMatchState(ClientboundMatchStatePacket packet, IPayloadContext context) {
        }

        default void handleSpectatorState(ClientboundSpectatorStatePacket packet, IPayloadContext context) {
        }

        default void handleArenaSidebar(ClientboundArenaSidebarPacket packet, IPayloadContext context) {
        }

        default void handleOpenArcadeMenu(ClientboundOpenArcadeMenuPacket packet, IPayloadContext context) {
        }
    }
}
