package com.solsalio.tetris.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * One game input from the client. The action travels as its ordinal, so GameAction's declaration
 * order is part of the wire format.
 */
public record ServerboundGameActionPacket(GameAction action) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerboundGameActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arlighttetris", "game_action"));

    public static final StreamCodec<ByteBuf, ServerboundGameActionPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ServerboundGameActionPacket decode(ByteBuf buffer) {
                    // An ordinal outside the enum fails the decode instead of picking some other
                    // action.
                    int ordinal = ByteBufCodecs.VAR_INT.decode(buffer);
                    GameAction[] actions = GameAction.values();
                    if (ordinal < 0 || ordinal >= actions.length) {
                        throw new IllegalArgumentException("Unknown game action id " + ordinal);
                    }
                    return new ServerboundGameActionPacket(actions[ordinal]);
                }

                @Override
                public void encode(ByteBuf buffer, ServerboundGameActionPacket value) {
                    // action must be non-null, or ordinal() throws here.
                    ByteBufCodecs.VAR_INT.encode(buffer, value.action().ordinal());
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
