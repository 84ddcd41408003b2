// Stand-in for NeoForge's ServerTickEvent (not the real library): fired around each server tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {
        }
    }
}
