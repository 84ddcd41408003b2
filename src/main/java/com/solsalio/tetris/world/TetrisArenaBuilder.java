/*
 * Places a Tetris-themed arcade into a ServerLevel around a centre position by setting blocks one
 * at a time. The main hall is a square clipped by the diamond |x| + |z| ≤ 74, with a passage cut
 * north into a mode hall annex. build runs every step in a fixed order, and buildModeHall can also
 * run alone to redo just the annex. Later steps overwrite blocks laid by earlier ones on purpose.
 * Sizes, pod centres, station positions and join pads come from TetrisArena, and all of them are
 * offsets from the same centre.
 */
package com.solsalio.tetris.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds a large arcade hall with a mode hall annex.
 */
public final class TetrisArenaBuilder {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState FLOOR = Blocks.BLACK_CONCRETE.defaultBlockState();
    private static final BlockState DARK = Blocks.OBSIDIAN.defaultBlockState();
    private static final BlockState WALL = Blocks.PURPLE_CONCRETE.defaultBlockState();
    private static final BlockState WALL_DARK = Blocks.BLACK_CONCRETE.defaultBlockState();
    private static final BlockState MAGENTA = Blocks.MAGENTA_CONCRETE.defaultBlockState();
    private static final BlockState PINK = Blocks.PINK_CONCRETE.defaultBlockState();
    private static final BlockState CYAN = Blocks.CYAN_CONCRETE.defaultBlockState();
    private static final BlockState LIGHT_BLUE = Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState();
    private static final BlockState LIGHT = Blocks.SEA_LANTERN.defaultBlockState();
    private static final BlockState GLASS = Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
    private static final BlockState DARK_GLASS = Blocks.BLACK_STAINED_GLASS.defaultBlockState();
    private static final BlockState QUEUE_PLATE = Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE.defaultBlockState();
    private static final BlockState MODE_SELECTOR_PLATE = Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE.defaultBlockState();
    /**
     * Eight slot colours chosen by index modulo length, so a ninth pod or slot wraps back to the
     * first (red).
     */
    private static final BlockState[] COLORS = {
        Blocks.RED_CONCRETE.defaultBlockState(),
        Blocks.ORANGE_CONCRETE.defaultBlockState(),
        Blocks.YELLOW_CONCRETE.defaultBlockState(),
        Blocks.LIME_CONCRETE.defaultBlockState(),
        Blocks.CYAN_CONCRETE.defaultBlockState(),
        Blocks.BLUE_CONCRETE.defaultBlockState(),
        Blocks.PURPLE_CONCRETE.defaultBlockState(),
        Blocks.MAGENTA_CONCRETE.defaultBlockState()
    };

    /**
     * Every member is static, so no instances are created.
     */
    private TetrisArenaBuilder() {}

    /**
     * Order matters because each step overwrites blocks placed by earlier ones. The spawn disc
     * repaints the floor grid, and the mode hall steps run last because their passage cuts through
     * the north wall and main stage built before them.
     */
    public static void build(ServerLevel level, BlockPos center) {
        // Every setBlock call here, this one included, passes flag 2, which sends the change to
        // clients but skips neighbour block updates.
        clear(level, center);
        buildFoundation(level, center);
        buildWallsAndCeiling(level, center);
        buildCentralSpawn(level, center);
        buildQueueRing(level, center);
        buildMainStage(level, center);
        buildSidePanels(level, center);
        buildTopHall(level, center);
        buildArcadeDecor(level, center);
        buildModeHall(level, center);
    }

    /**
     * Can rerun on an existing arena, because clearModeHall first empties the annex and the
     * passage box. The gateway must follow that clear, and the foundation, walls and roof must
     * come before stations and decor, which sit on top of them. A rerun also cuts the passage
     * through the main stage wall again.
     */
    public static void buildModeHall(ServerLevel level, BlockPos center) {
        clearModeHall(level, center);
        openModeHallGateway(level, center);
        buildModeHallFoundation(level, center);
        buildModeHallWallsAndRoof(level, center);
        buildModeHallStations(level, center);
        buildModeHallDecor(level, center);
    }

    private static void clear(ServerLevel level, BlockPos center) {
        // Empties a 95 by 95 column from y -2 to 24, which covers the sub-floor at -1 and every
        // height the hall builds to.
        int radius = 47;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -2; y <= 24; y++) {
                    level.setBlock(center.offset(x, y, z), AIR, 2);
                }
            }
        }
    }

    /**
     * Lays obsidian at y -1 under every arcade cell, then a patterned floor at y 0.
     */
    private static void buildFoundation(ServerLevel level, BlockPos center) {
        int half = TetrisArena.HALF_SIZE;
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                if (!insideArcade(x, z)) {
                    continue;
                }
                // A cell is border when any of its four side neighbours falls outside the outline,
                // so the lit rim follows the cut corners as well as the straight edges.
                boolean border = !insideArcade(x + 1, z)
                    || !insideArcade(x - 1, z)
                    || !insideArcade(x, z + 1)
                    || !insideArcade(x, z - 1);
                // Java % can be negative for negative x, but a test against 0 still holds on both
                // sides, so grid lines sit at x = -8, 0, 8 and so on.
                boolean neonGrid = x % 8 == 0 || z % 8 == 0;
                // Marks diagonals where x + z is a multiple of 16, but only outside the diamond
                // |x| + |z| ≤ 24. For example x = 20, z = 12 gives 32 and a distance of 32, so it
                // qualifies.
                boolean secondaryGrid = Math.floorMod(x + z, 16) == 0 && (Math.abs(x) + Math.abs(z) > 24);
                level.setBlock(center.offset(x, -1, z), DARK, 2);
                // Priority runs border, then grid, then diagonal. At x = 16, z = 16 the grid wins
                // over the diagonal and gives WALL; at x = 20, z = 12 only the diagonal holds and
                // gives MAGENTA.
                BlockState state = border ? LIGHT : neonGrid ? WALL : secondaryGrid ? MAGENTA : FLOOR;
                level.setBlock(center.offset(x, 0, z), state, 2);
            }
        }
    }

    private static boolean insideArcade(int x, int z) {
        int ax = Math.abs(x);
        int az = Math.abs(z);
        // The diamond only trims corners where both axes are large. For example x = 40, z = 34
        // sums to 74 and stays in, while z = 35 sums to 75 and is cut, as long as both axes are
        // within HALF_SIZE.
        return ax <= TetrisArena.HALF_SIZE && az <= TetrisArena.HALF_SIZE && ax + az <= 74;
    }

    /**
     * Raises wall columns on the outline's rim and lays a roof over every inside cell at
     * WALL_HEIGHT.
     */
    private static void buildWallsAndCeiling(ServerLevel level, BlockPos center) {
        int half = TetrisArena.HALF_SIZE;
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                if (!insideArcade(x, z)) {
                    continue;
                }
                boolean perimeter = !insideArcade(x + 1, z)
                    || !insideArcade(x - 1, z)
                    || !insideArcade(x, z + 1)
                    || !insideArcade(x, z - 1);
                if (perimeter) {
                    // Bands are chosen by height, with light first, then windows, then magenta
                    // every fifth level. So y = 10 is magenta only in the solid columns between
                    // windows.
                    for (int y = 1; y <= TetrisArena.WALL_HEIGHT; y++) {
                        boolean lightBand = y == 3 || y == 17;
                        // (x + z) & 3 is the value modulo 4 even for negatives in two's
                        // complement, so three of every four diagonal columns get glass. For
                        // example x + z = -4 gives 0 and stays solid.
                        boolean windowBand = y >= 6 && y <= 14 && (((x + z) & 3) != 0);
                        BlockState state = lightBand ? LIGHT
                            : windowBand ? DARK_GLASS
                            : y % 5 == 0 ? MAGENTA : WALL_DARK;
                        level.setBlock(center.offset(x, y, z), state, 2);
                    }
                }

                // The roof is set after the wall loop at the same height, so on the rim it
                // replaces the wall's top block.
                int roofY = TetrisArena.WALL_HEIGHT;
                boolean roofLight = x % 10 == 0 || z % 10 == 0;
                // The skylight is a ring inside the 29 by 29 square where |x| + |z| > 12. For
                // example (7, 6) gives 13 and is glass, while (6, 6) gives 12 and stays dark. Roof
                // lights on every tenth row take precedence.
                boolean skylight = Math.abs(x) <= 14 && Math.abs(z) <= 14 && (Math.abs(x) + Math.abs(z)) > 12;
                level.setBlock(center.offset(x, roofY, z), roofLight ? LIGHT : skylight ? GLASS : WALL_DARK, 2);
            }
        }
    }

    /**
     * Repaints the floor as a disc of radius 7 around the centre, overwriting the grid floor
     * there.
     */
    private static void buildCentralSpawn(ServerLevel level, BlockPos center) {
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                // Squared distance avoids a square root. A cell is kept when x² + z² ≤ 49.
                int distance = x * x + z * z;
                if (distance > 49) {
                    continue;
                }
                // The outer ring covers squared distances 36 to 49, about radius 6 to 7. The inner
                // ring covers 16 to 24, about radius 4 to just under 5. Cells between them and in
                // the core show a cyan cross on the axes.
                boolean ring = distance >= 36;
                boolean innerRing = distance >= 16 && distance <= 24;
                BlockState state = ring ? LIGHT : innerRing ? MAGENTA : (x == 0 || z == 0) ? CYAN : WALL_DARK;
                level.setBlock(center.offset(x, 0, z), state, 2);
            }
        }

        // Spawn landing marker with a light above the centre.
        level.setBlock(center, PINK, 2);
        // Pink covers the centre and its east, west and south neighbours. The lantern at y 1 sits
        // directly on the centre block.
        level.setBlock(center.offset(1, 0, 0), PINK, 2);
        level.setBlock(center.offset(-1, 0, 0), PINK, 2);
        level.setBlock(center.offset(0, 0, 1), PINK, 2);
        level.setBlock(center.offset(0, 1, 0), LIGHT, 2);

        // Two small towers joined by an arch along the north edge of the spawn.
        for (int y = 1; y <= 5; y++) {
            // Tower columns stand at the disc's north corners. These corners are outside the disc
            // itself, since 7² + 7² = 98.
            level.setBlock(center.offset(-7, y, -7), y == 5 ? LIGHT : WALL, 2);
            level.setBlock(center.offset(7, y, -7), y == 5 ? LIGHT : WALL, 2);
        }
        for (int x = -7; x <= 7; x++) {
            level.setBlock(center.offset(x, 5, -7), x % 2 == 0 ? MAGENTA : LIGHT_BLUE, 2);
        }
        level.setBlock(center.offset(-3, 6, -7), CYAN, 2);
        level.setBlock(center.offset(-2, 7, -7), CYAN, 2);
        level.setBlock(center.offset(3, 6, -7), CYAN, 2);
        level.setBlock(center.offset(2, 7, -7), CYAN, 2);
    }

    private static void buildQueueRing(ServerLevel level, BlockPos center) {
        // The slot index picks each pod's colour, so pod order from TetrisArena decides which
        // colour each gets.
        List<BlockPos> pods = TetrisArena.podCenters(center, 8);
        for (int slot = 0; slot < pods.size(); slot++) {
            buildPod(level, center, pods.get(slot), slot);
        }
    }

    /**
     * Builds a 9 by 9 pod with corner pillars, a lit roof rim, low glass walls with a gap toward
     * the arena centre, and a path of tiles leading toward it.
     */
    private static void buildPod(ServerLevel level, BlockPos arenaCenter, BlockPos pod, int slot) {
        BlockState color = COLORS[slot % COLORS.length];
        int half = 4;
        // Integer.compare yields -1, 0 or 1, giving a unit step from the pod toward the centre on
        // each axis. A pod in line with the centre on one axis gets 0 there and faces straight
        // along the other.
        int toCenterX = Integer.compare(arenaCenter.getX(), pod.getX());
        int toCenterZ = Integer.compare(arenaCenter.getZ(), pod.getZ());

        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                boolean edge = Math.abs(dx) == half || Math.abs(dz) == half;
                boolean checker = ((dx + dz) & 1) == 0;
                level.setBlock(pod.offset(dx, 0, dz), edge ? LIGHT : (checker ? color : WALL_DARK), 2);
            }
        }
        // The centre was already checker-painted; it is set to the pod colour explicitly so that
        // the light weighted plate above always rests on it.
        level.setBlock(pod, color, 2);
        level.setBlock(pod.above(), QUEUE_PLATE, 2);

        int[][] corners = {{-half, -half}, {-half, half}, {half, -half}, {half, half}};
        for (int[] corner : corners) {
            // Pillars run from y 1 to 5 with a lantern at 3. The later glass loop overwrites y 1
            // to 2 on each corner that is not part of the entrance.
            for (int y = 1; y <= 5; y++) {
                level.setBlock(pod.offset(corner[0], y, corner[1]), y == 3 ? LIGHT : color, 2);
            }
        }
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                boolean roofEdge = Math.abs(dx) == half || Math.abs(dz) == half;
                if (roofEdge) {
                    // Parity uses %, which is -1 for odd negative sums, so only even sums get a
                    // lantern. This alternates around the rim.
                    level.setBlock(pod.offset(dx, 5, dz), ((dx + dz) % 2 == 0) ? LIGHT : color, 2);
                }
            }
        }

        // Glass walls around the pod, leaving an entrance on the side facing the arena centre.
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                boolean edge = Math.abs(dx) == half || Math.abs(dz) == half;
                if (!edge) {
                    continue;
                }
                // The dot product with the step direction picks edge cells on the side toward the
                // centre. For a pod facing +x (1, 0), this gives dx ≥ 3, which covers the whole dx
                // = 4 row.
                boolean frontFace = (dx * toCenterX + dz * toCenterZ) >= half - 1;
                // The cross term measures sideways distance from the facing axis. For (1, 0) it is
                // |dz|, so the gap is dx = 4, dz from -1 to 1. For a diagonal (1, 1), the cells
                // (4, 4), (4, 3) and (3, 4) pass both tests, opening the corner.
                boolean entrance = frontFace && Math.abs(dx * toCenterZ - dz * toCenterX) <= 1;
                if (!entrance) {
                    for (int y = 1; y <= 2; y++) {
                        level.setBlock(pod.offset(dx, y, dz), GLASS, 2);
                    }
                }
            }
        }

        // Steps run from half + 1 to half + 8, so the path begins on the first block past the pod
        // floor. Diagonal pods step on both axes at once, so their tiles touch only at corners.
        for (int step = 1; step <= 8; step++) {
            int x = pod.getX() + toCenterX * (half + step);
            int z = pod.getZ() + toCenterZ * (half + step);
            // The path uses the arena centre's Y, not the pod's, so it lies on the hall floor at y
            // 0.
            BlockPos path = new BlockPos(x, arenaCenter.getY(), z);
            // Tiles that would land outside the hall outline are skipped rather than stopping the
            // loop, so later steps are still tried.
            if (!insideArcade(path.getX() - arenaCenter.getX(), path.getZ() - arenaCenter.getZ())) {
                continue;
            }
            level.setBlock(path, step % 2 == 0 ? LIGHT : color, 2);
        }
    }

    /**
     * Draws a 45-wide screen in the plane z = -41, from y 3 to 18, then places large pieces and a
     * striped apron in front of it.
     */
    private static void buildMainStage(ServerLevel level, BlockPos center) {
        int z = -41;
        for (int x = -22; x <= 22; x++) {
            for (int y = 3; y <= 18; y++) {
                // The outer frame is tested first, so corners such as x = 20, y = 3 stay light.
                // Column 21 sits between the two frames and stays dark.
                boolean outer = Math.abs(x) == 22 || y == 3 || y == 18;
                boolean inner = Math.abs(x) == 20 || y == 5 || y == 16;
                BlockState state = outer ? LIGHT : inner ? MAGENTA : WALL_DARK;
                level.setBlock(center.offset(x, y, z), state, 2);
            }
        }

        // Large tetrominoes in front of the main stage wall.
        drawTetromino(level, center.offset(-12, 11, -40), CYAN, new int[][]{{0, 0}, {0, 1}, {0, 2}, {1, 2}}, true);
        // This piece lies entirely inside the passage box emptied by clearModeHall (x 0 to 5, y
        // 9 to 12, z -40), so a full build removes it.
        drawTetromino(level, center.offset(0, 12, -40), PINK, new int[][]{{0, 0}, {1, 0}, {2, 0}, {1, 1}}, true);
        drawTetromino(level, center.offset(11, 11, -40), Blocks.LIME_CONCRETE.defaultBlockState(), new int[][]{{1, 0}, {2, 0}, {0, 1}, {1, 1}}, true);

        // Stage apron in front of the main wall.
        for (int x = -16; x <= 16; x++) {
            // The apron spans z -39 to -34. Even rows get WALL and odd rows get FLOOR, with light
            // columns at x = ±16.
            for (int dz = 0; dz <= 5; dz++) {
                level.setBlock(center.offset(x, 0, -39 + dz), Math.abs(x) == 16 ? LIGHT : (dz % 2 == 0 ? WALL : FLOOR), 2);
            }
        }
    }

    /**
     * Both panels stand in the planes x = ±41 and span z from -9 to 9.
     */
    private static void buildSidePanels(ServerLevel level, BlockPos center) {
        buildWallPanel(level, center, 41, 0, true, CYAN, "game");
        buildWallPanel(level, center, -41, 0, true, MAGENTA, "player");
    }

    /**
     * The frame alternates light and accent by height. The motif is drawn one block off the panel
     * on the x axis, whatever alongZ says.
     */
    private static void buildWallPanel(ServerLevel level, BlockPos center, int x, int z, boolean alongZ, BlockState accent, String motif) {
        for (int lateral = -9; lateral <= 9; lateral++) {
            for (int y = 4; y <= 17; y++) {
                boolean frame = Math.abs(lateral) == 9 || y == 4 || y == 17;
                BlockState state = frame ? ((y % 2 == 0) ? LIGHT : accent) : WALL_DARK;
                // alongZ decides whether lateral runs along z or along x, so one loop serves both
                // orientations.
                BlockPos pos = alongZ ? center.offset(x, y, z + lateral) : center.offset(x + lateral, y, z);
                level.setBlock(pos, state, 2);
            }
        }

        // Any motif other than "game" gets the pink shape. For x = 41, the cyan upside-down T
        // lands at x = 40; for x = -41, the pink shape lands at x = -40.
        if ("game".equals(motif)) {
            for (int dy = 0; dy < 5; dy++) {
                // A vertical bar from y 9 to 13 at the panel centre.
                level.setBlock(center.offset(x - 1, 9 + dy, z), CYAN, 2);
            }
            for (int dz = -2; dz <= 2; dz++) {
                level.setBlock(center.offset(x - 1, 9, z + dz), CYAN, 2);
            }
        } else {
            // Four pink blocks around (x + 1, 12, z) form a diamond with an empty middle.
            level.setBlock(center.offset(x + 1, 13, z), PINK, 2);
            level.setBlock(center.offset(x + 1, 12, z - 1), PINK, 2);
            level.setBlock(center.offset(x + 1, 12, z + 1), PINK, 2);
            level.setBlock(center.offset(x + 1, 11, z), PINK, 2);
        }
    }

    /**
     * Three 17-wide panels centred at x -22, 0 and 22 span -30 to -14, -8 to 8 and 14 to 30,
     * leaving 5-block gaps between them.
     */
    private static void buildTopHall(ServerLevel level, BlockPos center) {
        buildTopPanel(level, center, -22, MAGENTA);
        buildTopPanel(level, center, 0, CYAN);
        buildTopPanel(level, center, 22, Blocks.YELLOW_CONCRETE.defaultBlockState());
        // This floor strip is drawn without the outline check. (x + z) % 4 == 0 gives diagonal
        // WALL lines; for example x = -33, z = 33 gives 0.
        for (int x = -36; x <= 36; x++) {
            for (int z = 31; z <= 39; z++) {
                boolean edge = x == -36 || x == 36 || z == 31 || z == 39;
                level.setBlock(center.offset(x, 0, z), edge ? LIGHT : ((x + z) % 4 == 0 ? WALL : FLOOR), 2);
            }
        }
    }

    /**
     * Every panel sits in the plane z = 41, from y 4 to 18. Its frame alternates light and accent
     * by x + y parity.
     */
    private static void buildTopPanel(ServerLevel level, BlockPos center, int panelX, BlockState accent) {
        int z = 41;
        for (int x = -8; x <= 8; x++) {
            for (int y = 4; y <= 18; y++) {
                boolean frame = Math.abs(x) == 8 || y == 4 || y == 18;
                BlockState state = frame ? ((x + y) % 2 == 0 ? LIGHT : accent) : WALL_DARK;
                level.setBlock(center.offset(panelX + x, y, z), state, 2);
            }
        }
    }

    /**
     * Six cabinets take COLORS 0 to 5 in order, so the last two colours are never used here.
     */
    private static void buildArcadeDecor(ServerLevel level, BlockPos center) {
        int[][] machines = {
            {-33, -27}, {-25, -33}, {25, -33}, {33, -27},
            {-33, 27}, {33, 27}
        };
        for (int i = 0; i < machines.length; i++) {
            BlockState color = COLORS[i % COLORS.length];
            BlockPos base = center.offset(machines[i][0], 0, machines[i][1]);
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    level.setBlock(base.offset(x, 0, z), color, 2);
                }
            }
            for (int y = 1; y <= 5; y++) {
                for (int x = -2; x <= 2; x++) {
                    // Each cabinet's face stands on the base's z + 2 edge, five high, with a dark
                    // glass band at y 3 and a lantern at y 6.
                    level.setBlock(base.offset(x, y, 2), y == 3 ? DARK_GLASS : color, 2);
                }
            }
            level.setBlock(base.offset(0, 6, 2), LIGHT, 2);
        }

        // These three pieces lie flat, so their cells spread on x and z, floating at heights 14 to
        // 16.
        drawTetromino(level, center.offset(-27, 15, -4), LIGHT_BLUE, new int[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}}, false);
        drawTetromino(level, center.offset(25, 14, 7), MAGENTA, new int[][]{{0, 0}, {1, 0}, {1, 1}, {2, 1}}, false);
        drawTetromino(level, center.offset(-8, 16, 28), Blocks.YELLOW_CONCRETE.defaultBlockState(), new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}}, false);
    }

    /**
     * Empties the annex region first, then a passage box running from the hall into it.
     */
    private static void clearModeHall(ServerLevel level, BlockPos center) {
        // The region spans x -64 to 64 and z -80 to -46, from y -2 to 24. It overlaps the hall
        // clear only on its z -47 to -46 rows.
        for (int x = -64; x <= 64; x++) {
            for (int z = -80; z <= -46; z++) {
                for (int y = -2; y <= 24; y++) {
                    level.setBlock(center.offset(x, y, z), AIR, 2);
                }
            }
        }

        // Clear the passage between the central hall and the annex.
        for (int x = -8; x <= 8; x++) {
            for (int z = -47; z <= -39; z++) {
                // Starting at y = 0 removes the floor but keeps the sub-floor at -1. The box cuts
                // the hall's north wall and the stage wall up to y = 13, and openModeHallGateway
                // repaves it.
                for (int y = 0; y <= 13; y++) {
                    level.setBlock(center.offset(x, y, z), AIR, 2);
                }
            }
        }
    }

    /**
     * Must run after clearModeHall. The floor here bridges the gap at z = -46..-45 between the
     * hall and the annex.
     */
    private static void openModeHallGateway(ServerLevel level, BlockPos center) {
        // A 17-block-wide, 13-tall gate between the hall's north rim and the annex.
        for (int x = -8; x <= 8; x++) {
            for (int z = -47; z <= -39; z++) {
                boolean edge = Math.abs(x) == 8;
                boolean lane = x == 0 || Math.abs(x) == 4;
                // The sub-floor at -1 is re-laid too, so the passage floor matches the hall's.
                // Cyan lanes run at x = 0 and ±4, with light edges at ±8.
                level.setBlock(center.offset(x, -1, z), DARK, 2);
                level.setBlock(center.offset(x, 0, z), edge ? LIGHT : (lane ? CYAN : FLOOR), 2);
            }
        }
        // Lit pillars at x = ±8 stand in the stage wall plane z = -41. The lintel at y 13 matches
        // the top of the cleared box, so the stage wall above stays intact.
        for (int y = 1; y <= 13; y++) {
            level.setBlock(center.offset(-8, y, -41), y % 3 == 0 ? LIGHT : MAGENTA, 2);
            level.setBlock(center.offset(8, y, -41), y % 3 == 0 ? LIGHT : MAGENTA, 2);
        }
        for (int x = -8; x <= 8; x++) {
            level.setBlock(center.offset(x, 13, -41), x % 2 == 0 ? LIGHT : CYAN, 2);
        }

        // Side walls and a glass roof over the gateway passage.
        for (int z = -47; z <= -40; z++) {
            // The side walls stand at x = ±9, one block outside the cleared box, replacing
            // whatever the hall had there from z -47 to -40.
            for (int y = 1; y <= 10; y++) {
                level.setBlock(center.offset(-9, y, z), y == 3 || y == 8 ? LIGHT : WALL_DARK, 2);
                level.setBlock(center.offset(9, y, z), y == 3 || y == 8 ? LIGHT : WALL_DARK, 2);
            }
            for (int x = -9; x <= 9; x++) {
                // The roof at y 10 also replaces each side wall's top block. Lanterns fall where x
                // is a multiple of 4: -8, -4, 0, 4 and 8.
                level.setBlock(center.offset(x, 10, z), x % 4 == 0 ? LIGHT : DARK_GLASS, 2);
            }
        }
    }

    /**
     * Floors the annex rectangle between the TetrisArena bounds, with obsidian below and a lit
     * rim.
     */
    private static void buildModeHallFoundation(ServerLevel level, BlockPos center) {
        int half = TetrisArena.MODE_HALL_HALF_WIDTH;
        for (int x = -half; x <= half; x++) {
            for (int z = TetrisArena.MODE_HALL_NORTH_Z; z <= TetrisArena.MODE_HALL_SOUTH_Z; z++) {
                boolean border = Math.abs(x) == half || z == TetrisArena.MODE_HALL_NORTH_Z || z == TetrisArena.MODE_HALL_SOUTH_Z;
                // Cyan lanes apply only from z = -51 south to the hall, on columns where x is a
                // multiple of 24.
                boolean mainLane = z >= -51 && (x % 24 == 0 || x == 0);
                // floorMod(z + 78, 8) == 0 gives rows at z = -78, -70, -62, -54 and -46, no matter
                // the sign. The same rule places the roof lights above.
                boolean neonGrid = x % 12 == 0 || Math.floorMod(z + 78, 8) == 0;
                BlockState state = border ? LIGHT : mainLane ? CYAN : neonGrid ? WALL : FLOOR;
                level.setBlock(center.offset(x, -1, z), DARK, 2);
                level.setBlock(center.offset(x, 0, z), state, 2);
            }
        }
    }

    private static void buildModeHallWallsAndRoof(ServerLevel level, BlockPos center) {
        int half = TetrisArena.MODE_HALL_HALF_WIDTH;
        for (int x = -half; x <= half; x++) {
            for (int z = TetrisArena.MODE_HALL_NORTH_Z; z <= TetrisArena.MODE_HALL_SOUTH_Z; z++) {
                boolean perimeter = Math.abs(x) == half || z == TetrisArena.MODE_HALL_NORTH_Z || z == TetrisArena.MODE_HALL_SOUTH_Z;
                // Leave the gateway area open.
                boolean southEntrance = z == TetrisArena.MODE_HALL_SOUTH_Z && Math.abs(x) <= 9;
                // Skipping |x| ≤ 9 on the south row leaves 19 columns open, matching the gateway
                // walls at x = ±9. The roof is still laid over them.
                if (perimeter && !southEntrance) {
                    for (int y = 1; y <= TetrisArena.WALL_HEIGHT; y++) {
                        boolean lightBand = y == 3 || y == 17;
                        boolean window = y >= 6 && y <= 14 && (((x + z) & 3) != 0);
                        BlockState state = lightBand ? LIGHT
                            : window ? DARK_GLASS
                            : y % 5 == 0 ? MAGENTA : WALL_DARK;
                        level.setBlock(center.offset(x, y, z), state, 2);
                    }
                }
                boolean roofLight = x % 12 == 0 || Math.floorMod(z + 78, 8) == 0;
                level.setBlock(center.offset(x, TetrisArena.WALL_HEIGHT, z), roofLight ? LIGHT : WALL_DARK, 2);
            }
        }
    }

    private static void buildModeHallStations(ServerLevel level, BlockPos center) {
        BlockState[] accents = {
            Blocks.LIME_CONCRETE.defaultBlockState(), Blocks.ORANGE_CONCRETE.defaultBlockState(),
            CYAN, Blocks.PURPLE_CONCRETE.defaultBlockState(), Blocks.RED_CONCRETE.defaultBlockState()
        };
        for (int index = 0; index < 5; index++) {
            // Five bays each take an accent by index, so the loop bound must not exceed the
            // accents array.
            int stationX = TetrisArena.modeStationXOffset(index);
            BlockState accent = accents[index];
            buildModeBay(level, center, stationX, accent, index);
        }
    }

    /**
     * Each bay gets a striped floor, a selector pad, eight join pads, a back screen and, except
     * for the last bay, a partition on its +x side.
     */
    private static void buildModeBay(ServerLevel level, BlockPos center, int stationX, BlockState accent, int index) {
        // Striped bay floor.
        for (int dx = -9; dx <= 9; dx++) {
            for (int z = -66; z <= -50; z++) {
                boolean edge = Math.abs(dx) == 9 || z == -66 || z == -50;
                // Adding the index shifts the z stripes one row per bay. Bay 0 stripes z = -65,
                // -60 and -55; bay 1 stripes z = -61, -56 and -51.
                boolean stripe = dx == 0 || Math.floorMod(z + index, 5) == 0;
                level.setBlock(center.offset(stationX + dx, 0, z), edge ? LIGHT : (stripe ? accent : WALL_DARK), 2);
            }
        }

        // The bay floor has already been painted here. The selector and join pads are drawn over
        // it, so they must come after the floor loop.
        BlockPos selector = TetrisArena.modeStation(center, index);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // On this 5 by 3 pad every cell with |dz| = 1 counts as edge, so only the middle
                // row, from dx -1 to 1, is accent. The centre gets the heavy plate, while join
                // pads and pods use the light one.
                boolean edge = Math.abs(dx) == 2 || Math.abs(dz) == 1;
                level.setBlock(selector.offset(dx, 0, dz), edge ? LIGHT : accent, 2);
            }
        }
        level.setBlock(selector, accent, 2);
        level.setBlock(selector.above(), MODE_SELECTOR_PLATE, 2);

        // Each of the eight slots uses its own COLORS entry, in the same order as the pods.
        for (int slot = 0; slot < 8; slot++) {
            BlockPos joinPad = TetrisArena.modeJoinPad(center, index, slot);
            BlockState slotColor = COLORS[slot % COLORS.length];
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    boolean corner = Math.abs(dx) == 1 && Math.abs(dz) == 1;
                    boolean centerCell = dx == 0 && dz == 0;
                    // Centre cells use the slot colour, corners are light, and side cells take the
                    // bay accent.
                    BlockState floor = centerCell ? slotColor : (corner ? LIGHT : accent);
                    level.setBlock(joinPad.offset(dx, 0, dz), floor, 2);
                }
            }
            level.setBlock(joinPad, slotColor, 2);
            level.setBlock(joinPad.above(), QUEUE_PLATE, 2);
            // Slots 0 to 3 put their two-high post two blocks north (-z) of the pad, and slots 4
            // to 7 put it two blocks south. For example, slot 5 gets a blue block at (0, 1, 2)
            // with an accent block above, since 5 is odd.
            int markerDirection = slot < 4 ? -1 : 1;
            BlockPos marker = joinPad.offset(0, 1, markerDirection * 2);
            level.setBlock(marker, slotColor, 2);
            level.setBlock(marker.above(), slot % 2 == 0 ? LIGHT : accent, 2);
        }

        // Back media wall.
        for (int dx = -8; dx <= 8; dx++) {
            for (int y = 4; y <= 18; y++) {
                boolean frame = Math.abs(dx) == 8 || y == 4 || y == 18;
                BlockState state = frame ? ((dx + y) % 2 == 0 ? LIGHT : accent) : WALL_DARK;
                // The screen stands in the plane MODE_PANEL_BACK_Z, centred on the bay, 17 wide
                // and from y 4 to 18.
                level.setBlock(center.offset(stationX + dx, y, TetrisArena.MODE_PANEL_BACK_Z), state, 2);
            }
        }

        // Low partitions between neighbouring bays.
        if (index < 4) {
            // Only bays 0 to 3 add a divider, at stationX + 12, so four dividers are built in all.
            int dividerX = stationX + 12;
            for (int z = -70; z <= -49; z++) {
                for (int y = 1; y <= 8; y++) {
                    // Blocks are placed only on rows y 3 and y 8, and as posts where z is a
                    // multiple of 6 (-66, -60, -54). The rest of the divider stays open.
                    if (y == 3 || y == 8 || Math.floorMod(z, 6) == 0) {
                        level.setBlock(center.offset(dividerX, y, z), y == 3 ? LIGHT : DARK_GLASS, 2);
                    }
                }
            }
        }
    }

    private static void buildModeHallDecor(ServerLevel level, BlockPos center) {
        // Wide energy band over the gateway and side tetromino frames on the annex.
        for (int x = -24; x <= 24; x++) {
            // A 49-wide band at y 16 in the plane z = -49. Every third column is lit.
            level.setBlock(center.offset(x, 16, -49), x % 3 == 0 ? LIGHT : MAGENTA, 2);
        }
        drawTetromino(level, center.offset(-58, 16, -51), Blocks.LIME_CONCRETE.defaultBlockState(), new int[][]{{0, 0}, {0, 1}, {0, 2}, {1, 2}}, true);
        drawTetromino(level, center.offset(52, 16, -51), Blocks.RED_CONCRETE.defaultBlockState(), new int[][]{{0, 0}, {1, 0}, {1, 1}, {2, 1}}, true);

        // Guide lamps for players crossing into the mode hall.
        for (int z = -47; z <= -41; z += 2) {
            // z takes the values -47, -45, -43 and -41. Pink lamps sit at x = ±2 on those rows,
            // and the centre lanterns are offset one block north, at -48, -46, -44 and -42.
            level.setBlock(center.offset(-2, 1, z), PINK, 2);
            level.setBlock(center.offset(0, 1, z - 1), LIGHT, 2);
            level.setBlock(center.offset(2, 1, z), PINK, 2);
        }
    }

    /**
     * Draws four cells scaled to 2 by 2 blocks each, with the cell's first coordinate running
     * along +x. In the vertical plane, the second coordinate goes down in y at the origin's z;
     * otherwise it goes along +z at the origin's y.
     */
    private static void drawTetromino(ServerLevel level, BlockPos origin, BlockState state, int[][] cells, boolean verticalPlane) {
        for (int[] cell : cells) {
            // For example, cell (1, 2) drawn vertically lands at offset (2, -4, 0) and fills x 2
            // to 3 and y -4 to -5. Drawn flat, it fills x 2 to 3 and z 4 to 5.
            BlockPos pos = verticalPlane
                ? origin.offset(cell[0] * 2, -cell[1] * 2, 0)
                : origin.offset(cell[0] * 2, 0, cell[1] * 2);
            level.setBlock(pos, state, 2);
            level.setBlock(pos.offset(1, 0, 0), state, 2);
            // Vertical cells grow one block down and horizontal cells grow one block south, so
            // each cell fills a 2 by 2 square starting at pos.
            if (verticalPlane) {
                level.setBlock(pos.below(), state, 2);
                level.setBlock(pos.offset(1, -1, 0), state, 2);
            } else {
                level.setBlock(pos.offset(0, 0, 1), state, 2);
                level.setBlock(pos.offset(1, 0, 1), state, 2);
            }
        }
    }
}
