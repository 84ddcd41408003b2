/*
 * Stores and reads one arena location in a text file in the loader's config directory, as a
 * dimension key, a center block and a mode-hall flag. save formats the record as one
 * semicolon-separated line and overwrites the file. load parses that line back and returns empty
 * when the file is missing, too short or malformed, so reading never throws.
 */
package com.solsalio.tetris.world;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Persistencia ligera de la ubicación de la arena.
 */
public final class TetrisArenaConfig {
    /**
     * The path is resolved once, when the class loads.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("arlighttetris-arena.txt");

    private TetrisArenaConfig() {
    }

    public record ArenaLocation(ResourceKey<Level> dimension, BlockPos center, boolean modeHall) {
        /**
         * Defaults modeHall to false.
         */
        public ArenaLocation(ResourceKey<Level> dimension, BlockPos center) {
            this(dimension, center, false);
        }

        /**
         * This copies the dimension and center into a new record, changing only the flag.
         */
        public ArenaLocation withModeHall(boolean enabled) {
            return new ArenaLocation(dimension, center, enabled);
        }
    }

    /**
     * One line, dimension;x;y;z;modeHall. For example, minecraft:overworld;10;64;-5;true. Each
     * save replaces the whole file.
     */
    public static void save(ArenaLocation location) {
        String line = location.dimension().location() + ";"
                + location.center().getX() + ";"
                + location.center().getY() + ";"
                + location.center().getZ() + ";"
                + location.modeHall();
        try {
            Files.writeString(FILE, line, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Write failures surface as an unchecked exception, unlike load, which catches every
            // error.
            throw new RuntimeException("No se pudo guardar la ubicación de la arena de Tetris", e);
        }
    }

    public static Optional<ArenaLocation> load() {
        try {
            if (!Files.exists(FILE)) {
                return Optional.empty();
            }
            String line = Files.readString(FILE, StandardCharsets.UTF_8).trim();
            String[] parts = line.split(";");
            // A line with only the dimension and coordinates still loads, with modeHall false.
            if (parts.length < 4) {
                return Optional.empty();
            }
            ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(parts[0]));
            BlockPos center = new BlockPos(
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]));
            // Any fifth field other than a case-insensitive "true" reads as false.
            boolean modeHall = parts.length >= 5 && Boolean.parseBoolean(parts[4]);
            return Optional.of(new ArenaLocation(dimension, center, modeHall));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
