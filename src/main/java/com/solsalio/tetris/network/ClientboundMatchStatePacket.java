package com.solsalio.tetris.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The lobby as one member sees it. stateId is the LobbyManager.State ordinal (0 waiting,
 * 1 countdown, 2 playing, 3 finished); -1 tells the client to drop every match view (see
 * clear()). The wire layout follows this component order.
 */
public record ClientboundMatchStatePacket(
        int stateId,
        int playerCount,
        int minPlayers,
        int maxPlayers,
        int countdownSecondsRemaining,
        int slotIndex,
        boolean youAreAlive,
        boolean youWon,
        int placement,
        int aliveCount,
        String winnerName,
        int rematchVotes,
        int rematchNeeded,
        boolean hasVotedRematch,
        int resultSecondsRemaining
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClientboundMatchStatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arlighttetris", "match_state"));

    /**
     * Hand-written: every read in decode must match the write at the same position in encode.
     * VarInt carries the -1 values (state, countdown, slot) in five bytes each.
     */
    public static final StreamCodec<ByteBuf, ClientboundMatchStatePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientboundMatchStatePacket decode(ByteBuf buffer) {
                    return new ClientboundMatchStatePacket(
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.BOOL.decode(buffer),
                            ByteBufCodecs.BOOL.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.STRING_UTF8.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.BOOL.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer)
                    );
                }

                @Override
                public void encode(ByteBuf buffer, ClientboundMatchStatePacket value) {
                    ByteBufCodecs.VAR_INT.encode(buffer, value.stateId());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.playerCount());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.minPlayers());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.maxPlayers());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.countdownSecondsRemaining());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.slotIndex());
                    ByteBufCodecs.BOOL.encode(buffer, value.youAreAlive());
                    ByteBufCodecs.BOOL.encode(buffer, value.youWon());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.placement());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.aliveCount());
                    // The client calls isBlank() on the winner name, so null travels as "" (no
                    // winner).
                    ByteBufCodecs.STRING_UTF8.encode(buffer, value.winnerName() == null ? "" : value.winnerName());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.rematchVotes());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.rematchNeeded());
                    ByteBufCodecs.BOOL.encode(buffer, value.hasVotedRematch());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.resultSecondsRemaining());
                }
            };

    /**
     * The "clear" signal: state -1, which ClientGameState.acceptMatch turns into clearMatch().
     * The other fields are never read.
     */
    public static ClientboundMatchStatePacket clear() {
        return new ClientboundMatchStatePacket(-1, 0, 0, 0, -1, -1, false, false, 0, 0, "", 0, 0, false, 0);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
