/*
 * Carries a player's arena status, personal statistics and eight leaderboard lists from server to
 * client in one payload. The hand-written STREAM_CODEC writes the components in record order and
 * decode reads them back in that same order, so adding, removing or reordering a component means
 * changing encode and decode identically. Each leaderboard list goes through encodeTop and
 * decodeTop, which cap it at ten entries on both sides. clear() builds the payload sent when the
 * player is not in an arena.
 */
package com.solsalio.tetris.network;

import com.solsalio.tetris.util.PlayerIdentity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundArenaSidebarPacket(
        boolean inArena,
        String playerName,
        String modeName,
        int stateId,
        int playerCount,
        int maxPlayers,
        int countdownSeconds,
        int slotIndex,
        int arenaCenterX,
        int arenaCenterY,
        int arenaCenterZ,
        boolean modeHall,
        int games,
        int wins,
        int bestScore,
        int bestLines,
        int bestLevel,
        int bestTimeSeconds,
        int topThree,
        int bestCombo,
        int bestPpsHundredths,
        int bestApmHundredths,
        int rating,
        int bestRating,
        String rankName,
        List<TopEntry> topScores,
        List<TopEntry> topLines,
        List<TopEntry> topWins,
        List<TopEntry> topVersus,
        List<TopEntry> topSprint,
        List<TopEntry> topUltra,
        List<TopEntry> topMarathon,
        List<TopEntry> topChaos
) implements CustomPacketPayload {

    /**
     * The payload is identified by the id arlighttetris:arena_sidebar, so both sides must use this
     * same TYPE.
     */
    public static final CustomPacketPayload.Type<ClientboundArenaSidebarPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arlighttetris", "arena_sidebar"));

    public static final StreamCodec<ByteBuf, ClientboundArenaSidebarPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientboundArenaSidebarPacket decode(ByteBuf buffer) {
                    // Java evaluates constructor arguments left to right, so the reads happen in
                    // component order. Any mismatch with encode shifts every later read onto the
                    // wrong bytes.
                    return new ClientboundArenaSidebarPacket(
                            buffer.readBoolean(),
                            ByteBufCodecs.STRING_UTF8.decode(buffer),
                            ByteBufCodecs.STRING_UTF8.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readBoolean(),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.STRING_UTF8.decode(buffer),
                            decodeTop(buffer),
                            decodeTop(buffer),
                            decodeTop(buffer),
                            decodeTop(buffer),
                            decodeTop(buffer),
                            decodeTop(buffer),
                            decodeTop(buffer),
                            decodeTop(buffer)
                    );
                }

                @Override
                public void encode(ByteBuf buffer, ClientboundArenaSidebarPacket value) {
                    buffer.writeBoolean(value.inArena());
                    ByteBufCodecs.STRING_UTF8.encode(buffer, value.playerName());
                    ByteBufCodecs.STRING_UTF8.encode(buffer, value.modeName());
                    // stateId, countdownSeconds and slotIndex can be -1 (clear sends -1 for all
                    // three). VAR_INT still round-trips a negative value but spends five bytes on
                    // it.
                    ByteBufCodecs.VAR_INT.encode(buffer, value.stateId());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.playerCount());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.maxPlayers());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.countdownSeconds());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.slotIndex());
                    // The centre coordinates use fixed four-byte ints rather than VarInt. A
                    // negative VarInt always takes five bytes, so signed coordinates cost no more
                    // this way.
                    buffer.writeInt(value.arenaCenterX());
                    buffer.writeInt(value.arenaCenterY());
                    buffer.writeInt(value.arenaCenterZ());
                    buffer.writeBoolean(value.modeHall());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.games());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.wins());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.bestScore());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.bestLines());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.bestLevel());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.bestTimeSeconds());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.topThree());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.bestCombo());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.bestPpsHundredths());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.bestApmHundredths());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.rating());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.bestRating());
                    ByteBufCodecs.STRING_UTF8.encode(buffer, value.rankName());
                    // The eight lists must be written in the same order that decode assigns them
                    // to topScores through topChaos.
                    encodeTop(buffer, value.topScores());
                    encodeTop(buffer, value.topLines());
                    encodeTop(buffer, value.topWins());
                    encodeTop(buffer, value.topVersus());
                    encodeTop(buffer, value.topSprint());
                    encodeTop(buffer, value.topUltra());
                    encodeTop(buffer, value.topMarathon());
                    encodeTop(buffer, value.topChaos());
                }
            };

    /**
     * Builds a payload with inArena false, -1 for state, countdown and slot, zeroed statistics,
     * rating and bestRating 1000, and empty leaderboards. The encoder can write these empty lists
     * directly as a count of zero.
     */
    public static ClientboundArenaSidebarPacket clear() {
        return new ClientboundArenaSidebarPacket(false, "", "Competitivo", -1, 0, 8, -1, -1,
                0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 1000, "Bronce",
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
    }

    private static void encodeTop(ByteBuf buffer, List<TopEntry> entries) {
        // A null list is sent as a count of zero. A longer list is truncated, so with 15 entries
        // only the first 10 are written and decodeTop never sees the rest.
        int size = Math.min(entries == null ? 0 : entries.size(), 10);
        ByteBufCodecs.VAR_INT.encode(buffer, size);
        for (int i = 0; i < size; i++) {
            TopEntry entry = entries.get(i);
            // A null id is written as the zero UUID, so every entry still has the fixed sixteen
            // bytes that decodeTop reads.
            UUID id = entry.playerId() == null ? new UUID(0L, 0L) : entry.playerId();
            buffer.writeLong(id.getMostSignificantBits());
            buffer.writeLong(id.getLeastSignificantBits());
            // PlayerIdentity.safeName is applied both here and in decodeTop, so names pass through
            // it on both sides of the wire.
            ByteBufCodecs.STRING_UTF8.encode(buffer, PlayerIdentity.safeName(entry.name()));
            // Negative values are clamped, so -5 is sent as 0. This keeps the VarInt in its short
            // form, and the client never receives a negative leaderboard value.
            ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, entry.value()));
        }
    }

    private static List<TopEntry> decodeTop(ByteBuf buffer) {
        // Clamping the count to 0..10 bounds both the ArrayList capacity and the loop. A decoded
        // count of -3 yields an empty list, and 500 reads ten entries.
        int size = Math.min(10, Math.max(0, ByteBufCodecs.VAR_INT.decode(buffer)));
        List<TopEntry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Reads the most significant long first, matching the order in which encodeTop writes
            // them.
            UUID id = new UUID(buffer.readLong(), buffer.readLong());
            entries.add(new TopEntry(
                    id,
                    PlayerIdentity.safeName(ByteBufCodecs.STRING_UTF8.decode(buffer)),
                    ByteBufCodecs.VAR_INT.decode(buffer)
            ));
        }
        // Returns an unmodifiable list, so the packet's leaderboards cannot be altered after
        // decoding.
        return List.copyOf(entries);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One leaderboard row, holding the player's id, display name and ranked value.
     */
    public record TopEntry(UUID playerId, String name, int value) {
    }
}
