// Stand-in for Minecraft's Blocks (not the real game): the blocks the arena is built from.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = block("air");
    public static final Block OBSIDIAN = block("obsidian");
    public static final Block SEA_LANTERN = block("sea_lantern");
    public static final Block BLACK_CONCRETE = block("black_concrete");
    public static final Block BLUE_CONCRETE = block("blue_concrete");
    public static final Block CYAN_CONCRETE = block("cyan_concrete");
    public static final Block LIGHT_BLUE_CONCRETE = block("light_blue_concrete");
    public static final Block LIME_CONCRETE = block("lime_concrete");
    public static final Block MAGENTA_CONCRETE = block("magenta_concrete");
    public static final Block ORANGE_CONCRETE = block("orange_concrete");
    public static final Block PINK_CONCRETE = block("pink_concrete");
    public static final Block PURPLE_CONCRETE = block("purple_concrete");
    public static final Block RED_CONCRETE = block("red_concrete");
    public static final Block YELLOW_CONCRETE = block("yellow_concrete");
    public static final Block BLACK_STAINED_GLASS = block("black_stained_glass");
    public static final Block PURPLE_STAINED_GLASS = block("purple_stained_glass");
    /**
     * These have one state here; in Minecraft the weighted plates carry a POWER property (0 to 15)
     * that changes when pressed.
     */
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = block("light_weighted_pressure_plate");
    public static final Block HEAVY_WEIGHTED_PRESSURE_PLATE = block("heavy_weighted_pressure_plate");

    private Blocks() {
    }

    private static Block block(String path) {
        return new Block(ResourceLocation.withDefaultNamespace(path));
    }
}
