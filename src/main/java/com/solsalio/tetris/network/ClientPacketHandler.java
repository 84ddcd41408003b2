package com.solsalio.tetris.network;

import com.solsalio.tetris.client.ClientGameState;
import com.solsalio.tetris.client.TetrisArcadeScreen;
import com.solsalio.tetris.client.TetrisClientInput;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-only receivers for the clientbound payloads; ClientSetup routes ClientPacketBridge here,
 * so a dedicated server never loads this class. Each handler moves its work onto the client thread
 * with enqueueWork before it touches ClientGameState or the screen.
 */
public final class ClientPacketHandler {
    private ClientPacketHandler() {
    }

    public static void handleBoardState(ClientboundBoardStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientGameState.acceptBoard(packet));
    }

    public static void handleOpponentsState(ClientboundOpponentsStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientGameState.opponents =
                packet.opponents() == null ? List.of() : packet.opponents());
    }

    /**
     * acceptMatch itself treats a negative state id as "clear".
     */
    public static void handleMatchState(ClientboundMatchStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientGameState.acceptMatch(packet));
    }

    public static void handleSpectatorState(ClientboundSpectatorStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientGameState.acceptSpectatorState(packet.boards()));
    }

    /**
     * A sidebar that says "not in the arena" removes the sidebar instead of being stored, so
     * ClientGameState.isInArena() turns false.
     */
    public static void handleArenaSidebar(ClientboundArenaSidebarPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientGameState.arenaSidebar = packet.inArena() ? packet : null);
    }

    /**
     * The HUD layer draws only in the arena or a lobby, so the menu pages open there as overlay
     * pages; anywhere else, where the HUD draws nothing, they open as a screen.
     */
    public static void handleOpenArcadeMenu(ClientboundOpenArcadeMenuPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            boolean selectionAnswer = TetrisClientInput.takeModeSelectionSent();
            if (ClientGameState.isArcadeOverlayOpen()
                    && ClientGameState.arcadeOverlayPage().equals(packet.menuId())
                    && (selectionAnswer || !ClientGameState.arcadeSelectedMode().equals(packet.selectedModeId()))) {
                // The server's answer to a mode selection on the open page: the page stays open,
                // since openArcadeOverlay would close a page that is already shown.
                ClientGameState.setArcadeSelectedMode(packet.selectedModeId());
            } else if (ClientGameState.isInArena() || ClientGameState.isInLobbyOrMatch()) {
                ClientGameState.openArcadeOverlay(packet.menuId(), packet.selectedModeId());
            } else {
                Minecraft.getInstance().setScreen(new TetrisArcadeScreen(packet.menuId(), packet.selectedModeId()));
            }
        });
    }
}
