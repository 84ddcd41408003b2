// Stand-in for NeoForge's NetworkRegistry (not the real library): the registered payloads, and their trip through
// a Netty buffer (encode with the registered codec, decode again) to the handler on the other side.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** One registered payload: toServer is playToServer, otherwise playToClient. */
    public record Entry(ResourceLocation id, boolean toServer, String version,
            StreamCodec<? super ByteBuf, ? extends CustomPacketPayload> codec, IPayloadHandler<?> handler) {
    }

    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();
    /** The player of the one local client (host: the first to join); null while there is none. */
    private static ServerPlayer localPlayer;

    private NetworkRegistry() {
    }

    static void register(Entry entry) {
        if (ENTRIES.putIfAbsent(entry.id(), entry) != null) {
            throw new IllegalStateException("Duplicate registration for payload " + entry.id());
        }
    }

    public static Collection<Entry> entries() {
        return Collections.unmodifiableCollection(ENTRIES.values());
    }

    public static ServerPlayer getLocalPlayer() {
        return localPlayer;
    }

    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
    }

    /**
     * Sends through the codec; the decoded copy goes to the handler only when deliver is set. The
     * context's player is {@code player} on both sides (on a real client it is the local player).
     */
    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload, boolean toServer, ServerPlayer player, boolean deliver) {
        ResourceLocation id = payload.type().id();
        Entry entry = ENTRIES.get(id);
        if (entry == null || entry.toServer() != toServer) {
            throw new IllegalStateException("Payload " + id + " is not registered to go to the " + (toServer ? "server" : "client"));
        }
        StreamCodec<ByteBuf, CustomPacketPayload> codec = (StreamCodec<ByteBuf, CustomPacketPayload>) entry.codec();
        ByteBuf buffer = Unpooled.buffer();
        CustomPacketPayload received;
        try {
            codec.encode(buffer, payload);
            received = codec.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalStateException(buffer.readableBytes() + " bytes left over after decoding " + id);
            }
        } finally {
            buffer.release();
        }
        if (deliver) {
            ((IPayloadHandler<CustomPacketPayload>) entry.handler()).handle(received, new Context(player));
        }
    }

    /** Single-threaded host: work runs at once. */
    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
