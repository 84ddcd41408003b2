package com.solsalio.tetris.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The receiving player's own board, as the HUD draws it. The wire layout follows this component
 * order, and decode and encode must keep it. grid and nextQueue are arrays, so the record's
 * equals and hashCode compare them by reference.
 */
public record ClientboundBoardStatePacket(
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
        int maxCombo,
        boolean backToBack,
        int totalAttackSent,
        int ppsHundredths,
        int apmHundredths,
        int pendingGarbage,
        int readyGarbage,
        int lastClearType,
        int lastAttackSent,
        int lastGarbageCanceled,
        int lastGarbageApplied,
        boolean lastBackToBackBonus,
        boolean lastPerfectClear,
        int eventSequence,
        int incomingAttackSequence,
        int incomingAttackLines,
        String lastAttackerName,
        int chaosEffectId,
        int chaosEventSequence,
        int levelUpLevel,
        int gravityIntervalTicks,
        int gravityRowsPerStep,
        int secondsUntilSpeedUp
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClientboundBoardStatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arlighttetris", "board_state"));

    /**
     * Same caps as the spectator snapshots: 240 grid cells (24 rows of 10) and 5 queued pieces.
     */
    private static final StreamCodec<ByteBuf, byte[]> GRID_CODEC = ByteBufCodecs.byteArray(240);
    private static final StreamCodec<ByteBuf, byte[]> NEXT_CODEC = ByteBufCodecs.byteArray(5);

    /**
     * Fields carry no tags. Java evaluates the constructor arguments left to right, so each read
     * lines up with the next record component and with the write at the same position in encode.
     */
    public static final StreamCodec<ByteBuf, ClientboundBoardStatePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientboundBoardStatePacket decode(ByteBuf buffer) {
                    return new ClientboundBoardStatePacket(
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
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.BOOL.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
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
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.STRING_UTF8.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer)
                    );
                }

                /**
                 * Null arrays are written as all-zero ones and a null attacker name as "", since
                 * the client calls isBlank() on it. currentType is clamped to at least 0: the HUD
                 * indexes the piece table with it unchecked, and a topped-out board (-1) is still
                 * drawn on the results screen. holdType keeps -1 for "empty"; positions are sent
                 * as they are.
                 */
                @Override
                public void encode(ByteBuf buffer, ClientboundBoardStatePacket value) {
                    GRID_CODEC.encode(buffer, value.grid() == null ? new byte[240] : value.grid());
                    ByteBufCodecs.VAR_INT.encode(buffer, Math.max(0, value.currentType()));
                    ByteBufCodecs.VAR_INT.encode(buffer, value.currentX());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.currentY());
                    // floorMod keeps any rotation in 0..3, e.g. -1 becomes 3.
                    ByteBufCodecs.VAR_INT.encode(buffer, Math.floorMod(value.currentRotation(), 4));
                    ByteBufCodecs.VAR_INT.encode(buffer, value.ghostY());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.holdType());
                    NEXT_CODEC.encode(buffer, value.nextQueue() == null ? new byte[5] : value.nextQueue());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.score());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.linesCleared());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.level());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.elapsedSeconds());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.combo());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.maxCombo());
                    ByteBufCodecs.BOOL.encode(buffer, value.backToBack());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.totalAttackSent());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.ppsHundredths());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.apmHundredths());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.pendingGarbage());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.readyGarbage());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.lastClearType());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.lastAttackSent());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.lastGarbageCanceled());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.lastGarbageApplied());
                    ByteBufCodecs.BOOL.encode(buffer, value.lastBackToBackBonus());
                    ByteBufCodecs.BOOL.encode(buffer, value.lastPerfectClear());
                    // Like chaosEventSequence below, these counters only need to differ from the
                    // last value the client saw: it compares them for inequality, never for order.
                    ByteBufCodecs.VAR_INT.encode(buffer, value.eventSequence());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.incomingAttackSequence());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.incomingAttackLines());
                    ByteBufCodecs.STRING_UTF8.encode(buffer, value.lastAttackerName() == null ? "" : value.lastAttackerName());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.chaosEffectId());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.chaosEventSequence());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.levelUpLevel());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.gravityIntervalTicks());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.gravityRowsPerStep());
                    ByteBufCodecs.VAR_INT.encode(buffer, value.secondsUntilSpeedUp());
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
