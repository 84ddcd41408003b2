/*
 * Sends the client a summary of up to eight opponents: identity, slot, per-column heights, score,
 * lines, level, and alive and connected flags. The outer codec writes a capped count followed by
 * each OpponentSummary through its own encode. Decode reads the count back, clamps it to 0..8 and
 * rebuilds each summary field by field in the same order, returning an unmodifiable list.
 */
package com.solsalio.tetris.network;

import com.solsalio.tetris.game.Board;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundOpponentsStatePacket(List<OpponentSummary> opponents) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClientboundOpponentsStatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arlighttetris", "opponents_state"));

    public static final StreamCodec<ByteBuf, ClientboundOpponentsStatePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientboundOpponentsStatePacket decode(ByteBuf buffer) {
                    // A negative count gives an empty list and anything above eight reads only
                    // eight summaries, so the allocation stays bounded.
                    int size = Math.min(8, Math.max(0, ByteBufCodecs.VAR_INT.decode(buffer)));
                    List<OpponentSummary> opponents = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        opponents.add(OpponentSummary.decode(buffer));
                    }
                    return new ClientboundOpponentsStatePacket(List.copyOf(opponents));
                }

                @Override
                public void encode(ByteBuf buffer, ClientboundOpponentsStatePacket value) {
                    // Only the first eight opponents are sent. With ten in the list, the last two
                    // are dropped and the count written is 8.
                    int size = Math.min(8, value.opponents().size());
                    ByteBufCodecs.VAR_INT.encode(buffer, size);
                    for (int i = 0; i < size; i++) {
                        value.opponents().get(i).encode(buffer);
                    }
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Because columnHeights is a byte array, the generated equals and hashCode compare it by
     * reference, not by content.
     */
    public record OpponentSummary(
            UUID playerId,
            String name,
            int slotIndex,
            byte[] columnHeights,
            int score,
            int linesCleared,
            int level,
            boolean alive,
            boolean connected
    ) {
        private static OpponentSummary decode(ByteBuf buffer) {
            // The id travels as its string form. UUID.fromString throws IllegalArgumentException
            // on malformed text, which makes the whole packet fail to decode.
            UUID id = UUID.fromString(ByteBufCodecs.STRING_UTF8.decode(buffer));
            String name = ByteBufCodecs.STRING_UTF8.decode(buffer);
            int slot = ByteBufCodecs.VAR_INT.decode(buffer);
            // byteArray caps the length at Board.WIDTH bytes. Decoding a longer array fails, and so
            // does encoding one.
            byte[] heights = ByteBufCodecs.byteArray(Board.WIDTH).decode(buffer);
            int score = ByteBufCodecs.VAR_INT.decode(buffer);
            int lines = ByteBufCodecs.VAR_INT.decode(buffer);
            int level = ByteBufCodecs.VAR_INT.decode(buffer);
            boolean alive = ByteBufCodecs.BOOL.decode(buffer);
            boolean connected = ByteBufCodecs.BOOL.decode(buffer);
            return new OpponentSummary(id, name, slot, heights, score, lines, level, alive, connected);
        }

        private void encode(ByteBuf buffer) {
            ByteBufCodecs.STRING_UTF8.encode(buffer, playerId.toString());
            ByteBufCodecs.STRING_UTF8.encode(buffer, name);
            ByteBufCodecs.VAR_INT.encode(buffer, slotIndex);
            ByteBufCodecs.byteArray(Board.WIDTH).encode(buffer, columnHeights);
            // Score, lines and level are clamped at zero before sending, while slotIndex is sent
            // as is. A negative slot therefore still arrives intact but takes five VarInt bytes.
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, score));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, linesCleared));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, level));
            ByteBufCodecs.BOOL.encode(buffer, alive);
            ByteBufCodecs.BOOL.encode(buffer, connected);
        }
    }
}
