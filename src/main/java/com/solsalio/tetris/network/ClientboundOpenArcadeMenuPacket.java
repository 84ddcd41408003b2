/*
 * Asks the client to open an arcade menu, sending a menu id and a selected mode id as two UTF-8
 * strings. The composite codec writes menuId and then selectedModeId, and rebuilds the record
 * through its canonical constructor, so the wire order follows the order of the codec pairs.
 */
package com.solsalio.tetris.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundOpenArcadeMenuPacket(String menuId, String selectedModeId) implements CustomPacketPayload {

    /**
     * The client recognises this payload by the id arlighttetris:open_arcade_menu.
     */
    public static final CustomPacketPayload.Type<ClientboundOpenArcadeMenuPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arlighttetris", "open_arcade_menu"));

    public static final StreamCodec<ByteBuf, ClientboundOpenArcadeMenuPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ClientboundOpenArcadeMenuPacket::menuId,
                    ByteBufCodecs.STRING_UTF8, ClientboundOpenArcadeMenuPacket::selectedModeId,
                    ClientboundOpenArcadeMenuPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
