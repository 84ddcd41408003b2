// Stand-in for NeoForge's RegisterGuiLayersEvent (not the real library): collects HUD layers, drawn in order.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (layers.putIfAbsent(id, layer) != null) {
            throw new IllegalArgumentException("Layer already registered: " + id);
        }
    }

    /** Host only: the layers by id, bottom first. */
    public Map<ResourceLocation, LayeredDraw.Layer> getLayers() {
        return Collections.unmodifiableMap(layers);
    }
}
