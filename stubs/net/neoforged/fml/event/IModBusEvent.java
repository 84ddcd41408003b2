// Stand-in for NeoForge's FML (not the real library): marks events that fire on the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
