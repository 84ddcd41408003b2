/*
 * Defines the payload the server uses to send a spectator a snapshot of up to eight players'
 * boards and match statistics. The outer codec writes a VarInt board count, then each
 * BoardSnapshot in turn, and the decoder reads them back the same way. Each snapshot serializes
 * its fields in a fixed order through paired encode and decode methods, so the two must change
 * together. Encoding replaces nulls and clamps many numbers so that every snapshot still produces
 * a readable record.
 */
package com.solsalio.tetris.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundSpectatorStatePacket(
        List<BoardSnapshot> boards
) implements CustomPacketPayload {
    /**
     * Registry id for this payload; NetworkSetup pairs it with STREAM_CODEC and the client
     * handler.
     */
    public static final Type<ClientboundSpectatorStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("arlighttetris", "spectator_state")
    );

    /**
     * Hand-written codec, because the record holds a list of nested snapshots that are serialized
     * one after another with no per-entry length prefix.
     */
    public static final StreamCodec<ByteBuf, ClientboundSpectatorStatePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ClientboundSpectatorStatePacket decode(ByteBuf buffer) {
            // The incoming count is clamped to 0..8, matching the encoder's cap, so a negative or
            // oversized count never drives the loop or the list capacity. For example, 12 reads as
            // 8 and -3 reads as 0.
            int boardCount = Math.min(8, Math.max(0, ByteBufCodecs.VAR_INT.decode(buffer)));
            List<BoardSnapshot> boards = new ArrayList<>(boardCount);
            for (int index = 0; index < boardCount; index++) {
                boards.add(BoardSnapshot.decode(buffer));
            }

            // The decoded list is returned as an immutable copy, so client code cannot add or
            // remove boards from a received packet.
            return new ClientboundSpectatorStatePacket(List.copyOf(boards));
        }

        @Override
        public void encode(ByteBuf buffer, ClientboundSpectatorStatePacket value) {
            // A null list encodes as zero boards, and any boards past the eighth are dropped. This
            // keeps the count in step with the decoder's cap.
            int boardCount = Math.min(8, value.boards() == null ? 0 : value.boards().size());
            ByteBufCodecs.VAR_INT.encode(buffer, boardCount);
            for (int index = 0; index < boardCount; index++) {
                value.boards().get(index).encode(buffer);
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One player's board: the cell grid, the falling piece and its ghost row, the held piece, the
     * upcoming queue, counters and status flags. The byte arrays are stored as given.
     */
    public record BoardSnapshot(
            UUID playerId,
            String name,
            int slotIndex,
            byte[] grid,
            int currentType,
            int currentX,
            int currentY,
            int currentRotation,
            int ghostY,
            int holdType,
            byte[] nextQueue,
            int score,
            int linesCleared,
            int level,
            int elapsedSeconds,
            int combo,
            boolean backToBack,
            boolean alive,
            boolean connected,
            int pendingGarbage,
            int piecesPlaced,
            int totalAttackSent,
            int maxCombo,
            int ppsHundredths,
            int apmHundredths,
            int placement
    ) {
        /**
         * Length caps for the byte arrays: the grid may hold at most 240 bytes and the next queue
         * at most 5. Arrays longer than the cap fail to encode or decode.
         */
        private static final StreamCodec<ByteBuf, byte[]> GRID_CODEC = ByteBufCodecs.byteArray(240);
        private static final StreamCodec<ByteBuf, byte[]> NEXT_CODEC = ByteBufCodecs.byteArray(5);

        private static BoardSnapshot decode(ByteBuf buffer) {
            // Java evaluates arguments from left to right, so the most significant half is read
            // first, matching the write order in encode.
            UUID id = new UUID(buffer.readLong(), buffer.readLong());
            // The constructor arguments are decoded in record-component order, which must mirror
            // encode call for call; any reordering shifts every field that follows.
            return new BoardSnapshot(
                    id,
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    GRID_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    NEXT_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer)
            );
        }

        private void encode(ByteBuf buffer) {
            // A null id is sent as the all-zero UUID so that both longs are always written.
            UUID safeId = playerId == null ? new UUID(0L, 0L) : playerId;
            buffer.writeLong(safeId.getMostSignificantBits());
            buffer.writeLong(safeId.getLeastSignificantBits());
            // A null name is replaced by a fixed default string, because the UTF-8 codec needs a
            // value.
            ByteBufCodecs.STRING_UTF8.encode(buffer, name == null ? "Jugador" : name);
            // Counters that cannot be negative are clamped to at least 0 before they are written
            // as VarInts.
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, slotIndex));
            // A null grid or queue is sent as a zero-filled array of the maximum length, so the
            // receiver still gets a full-size array.
            GRID_CODEC.encode(buffer, grid == null ? new byte[240] : grid);
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, currentType));
            // The position, ghost row and hold type are written unclamped, so negative values
            // survive the round trip; a negative VarInt takes five bytes.
            ByteBufCodecs.VAR_INT.encode(buffer, currentX);
            ByteBufCodecs.VAR_INT.encode(buffer, currentY);
            // floorMod maps any rotation into 0..3, so -1 is sent as 3 and 5 as 1.
            ByteBufCodecs.VAR_INT.encode(buffer, Math.floorMod(currentRotation, 4));
            ByteBufCodecs.VAR_INT.encode(buffer, ghostY);
            ByteBufCodecs.VAR_INT.encode(buffer, holdType);
            NEXT_CODEC.encode(buffer, nextQueue == null ? new byte[5] : nextQueue);
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, score));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, linesCleared));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, level));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, elapsedSeconds));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, combo));
            ByteBufCodecs.BOOL.encode(buffer, backToBack);
            ByteBufCodecs.BOOL.encode(buffer, alive);
            ByteBufCodecs.BOOL.encode(buffer, connected);
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, pendingGarbage));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, piecesPlaced));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, totalAttackSent));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, maxCombo));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, ppsHundredths));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, apmHundredths));
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, placement));
        }
    }
}
