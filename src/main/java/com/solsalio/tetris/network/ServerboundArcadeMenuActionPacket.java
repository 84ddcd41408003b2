/*
 * Client-to-server payload with two free-form strings, a menu action and its argument. TYPE
 * identifies it on the wire, STREAM_CODEC reads and writes it, and
 * ServerPacketHandler.handleArcadeMenuAction consumes it.
 */
package com.solsalio.tetris.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerboundArcadeMenuActionPacket(String action, String value) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerboundArcadeMenuActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arlighttetris", "arcade_menu_action"));

    /**
     * Writes action then value as UTF-8 strings and reads them back in the same order into the
     * record constructor, so the field order here must match the record components.
     */
    public static final StreamCodec<ByteBuf, ServerboundArcadeMenuActionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ServerboundArcadeMenuActionPacket::action,
            ByteBufCodecs.STRING_UTF8, ServerboundArcadeMenuActionPacket::value,
            ServerboundArcadeMenuActionPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
