// Stand-in for NeoForge's PacketDistributor (not the real library): sends payloads between the local client and the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** From the local client to the server, whose handler sees the local client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = NetworkRegistry.getLocalPlayer();
        if (sender == null) {
            throw new IllegalStateException("No local client is connected");
        }
        NetworkRegistry.send(payload, true, sender, true);
        for (CustomPacketPayload extra : payloads) {
            NetworkRegistry.send(extra, true, sender, true);
        }
    }

    /** Every payload runs through its codec; only the local client's player has a client to handle it. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        boolean local = player == NetworkRegistry.getLocalPlayer();
        NetworkRegistry.send(payload, false, player, local);
        for (CustomPacketPayload extra : payloads) {
            NetworkRegistry.send(extra, false, player, local);
        }
    }
}
