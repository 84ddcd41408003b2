// Stand-in for Minecraft's DeltaTracker (not the real game): the frame timing handed to GUI layers.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
    };
}
