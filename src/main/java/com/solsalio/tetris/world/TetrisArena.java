/*
 * Computes world positions for a Tetris arena layout relative to a single center block: eight
 * player pods in a ring, a mode hall to the north with five mode stations of eight join pads each,
 * and anchors for status and scoreboard displays. Every position is a fixed offset from the
 * center, so callers pass the same center to every method. The find methods test a player's
 * coordinates against each pad's standing block and return the first match. isInsideArena bounds
 * the whole layout as a union of three boxes. Out-of-range indices are clamped or fall back to
 * defaults rather than throwing.
 */
package com.solsalio.tetris.world;

import com.solsalio.tetris.multiplayer.TetrisGameMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class TetrisArena {
    public static final int HALF_SIZE = 44;
    public static final int FLOOR_Y_OFFSET = 0;
    public static final int WALL_HEIGHT = 20;
    public static final int POD_SIZE = 9;
    public static final double POD_JOIN_RADIUS = 1.65D;

    // Sala de modos al norte de la arena central.
    public static final int MODE_HALL_HALF_WIDTH = 62;
    /**
     * The hall spans z from -78 to -47 relative to the center. That puts it just past the central
     * square's north edge at -HALF_SIZE, which is -44.
     */
    public static final int MODE_HALL_SOUTH_Z = -47;
    public static final int MODE_HALL_NORTH_Z = -78;
    public static final int MODE_SELECTOR_Z = -64;
    /**
     * Both join-pad rows lie south of the selector line at -64, the north row at -59 and the south
     * row at -53.
     */
    public static final int MODE_JOIN_NORTH_Z = -59;
    public static final int MODE_JOIN_SOUTH_Z = -53;
    public static final int MODE_STATION_Z = MODE_SELECTOR_Z;
    public static final int MODE_PANEL_BACK_Z = -77;
    /**
     * This sits just south of the front face (z = -76) of the panel-back blocks at -77.
     */
    public static final float MODE_PANEL_RENDER_Z = -75.998F;
    public static final int MODE_PANEL_CENTER_Y = 11;
    public static final double MODE_JOIN_RADIUS = 1.30D;

    /**
     * Index i here pairs with index i of MODE_VISUAL_ORDER. Both have five entries, and
     * clampVisualIndex bounds indices by this array's length.
     */
    private static final int[] MODE_STATION_X = { -48, -24, 0, 24, 48 };
    private static final TetrisGameMode[] MODE_VISUAL_ORDER = {
            TetrisGameMode.SPRINT,
            TetrisGameMode.ULTRA,
            TetrisGameMode.VERSUS,
            TetrisGameMode.MARATHON,
            TetrisGameMode.CHAOS
    };
    /**
     * Slots 0-3 form the north row and slots 4-7 the south row, each at x offsets -6, -2, 2, 6
     * from the station. Both arrays are read with the same slot index.
     */
    private static final int[] MODE_JOIN_LOCAL_X = { -6, -2, 2, 6, -6, -2, 2, 6 };
    private static final int[] MODE_JOIN_LOCAL_Z = {
            MODE_JOIN_NORTH_Z, MODE_JOIN_NORTH_Z, MODE_JOIN_NORTH_Z, MODE_JOIN_NORTH_Z,
            MODE_JOIN_SOUTH_Z, MODE_JOIN_SOUTH_Z, MODE_JOIN_SOUTH_Z, MODE_JOIN_SOUTH_Z
    };

    /**
     * Slot 0 is 20 blocks north, and slots step clockwise seen from above: east at 2, south at 4,
     * west at 6. In Minecraft yaw, 0 faces south and 90 faces west, so each POD_YAW entry points
     * its pod toward the center.
     */
    private static final int[] POD_X = { 0, 14, 20, 14, 0, -14, -20, -14 };
    private static final int[] POD_Z = { -20, -14, 0, 14, 20, 14, 0, -14 };
    private static final float[] POD_YAW = { 0F, 45F, 90F, 135F, 180F, -135F, -90F, -45F };

    private TetrisArena() {
    }

    /**
     * key() joins the mode's id and the slot index with a colon, which gives one distinct string
     * per pad.
     */
    public record ModeJoinTarget(TetrisGameMode mode, int slotIndex, BlockPos base) {
        public String key() {
            return mode.id() + ":" + slotIndex;
        }
    }

    /**
     * Counts above eight are capped at eight, and a zero or negative count yields an empty list.
     */
    public static List<BlockPos> podCenters(BlockPos arenaCenter, int podCount) {
        int count = Math.min(podCount, POD_X.length);
        List<BlockPos> pods = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            pods.add(podCenter(arenaCenter, i));
        }
        return pods;
    }

    /**
     * An invalid slot returns the arena center itself instead of throwing.
     */
    public static BlockPos podCenter(BlockPos arenaCenter, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= POD_X.length) {
            return arenaCenter;
        }
        return arenaCenter.offset(POD_X[slotIndex], FLOOR_Y_OFFSET, POD_Z[slotIndex]);
    }

    public static float podYawFacingCenter(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= POD_YAW.length) {
            return 0F;
        }
        return POD_YAW[slotIndex];
    }

    public static BlockPos standingPos(BlockPos podCenter) {
        return podCenter.above();
    }

    public static BlockPos spawnPoint(BlockPos center) {
        return center.above();
    }

    /**
     * The horizontal test uses the middle of the standing block (+0.5), while y is measured from
     * the block's bottom. The radius squared is 2.7225, so dx 1.2, dz 1.1 (sum 2.65) counts. The
     * result is the lowest matching slot, or -1.
     */
    public static int findEnteredPod(BlockPos center, double x, double y, double z) {
        for (int slot = 0; slot < POD_X.length; slot++) {
            BlockPos standing = standingPos(podCenter(center, slot));
            double dx = x - (standing.getX() + 0.5D);
            double dz = z - (standing.getZ() + 0.5D);
            double dy = Math.abs(y - standing.getY());
            if (dx * dx + dz * dz <= POD_JOIN_RADIUS * POD_JOIN_RADIUS && dy <= 1.6D) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * All 40 pads (five modes times eight slots) are scanned with the tighter 1.30 radius. The
     * result is null when no pad matches, so callers must check it.
     */
    public static ModeJoinTarget findEnteredModeJoinPad(BlockPos center, double x, double y, double z) {
        for (int visualIndex = 0; visualIndex < MODE_VISUAL_ORDER.length; visualIndex++) {
            for (int slot = 0; slot < MODE_JOIN_LOCAL_X.length; slot++) {
                BlockPos base = modeJoinPad(center, visualIndex, slot);
                BlockPos standing = base.above();
                double dx = x - (standing.getX() + 0.5D);
                double dz = z - (standing.getZ() + 0.5D);
                double dy = Math.abs(y - standing.getY());
                if (dx * dx + dz * dz <= MODE_JOIN_RADIUS * MODE_JOIN_RADIUS && dy <= 1.6D) {
                    return new ModeJoinTarget(modeForVisualIndex(visualIndex), slot, base);
                }
            }
        }
        return null;
    }

    /**
     * The boxes are the central square, the mode hall and a corridor 10 blocks to each side of the
     * center's x, running from z -49 to -38 to join them. The square and hall get 2 blocks of
     * padding. Height runs from 4 below the center to 26 above (WALL_HEIGHT + 6).
     */
    public static boolean isInsideArena(BlockPos center, double x, double y, double z) {
        double relativeX = x - center.getX();
        double relativeZ = z - center.getZ();
        boolean centralArcade = Math.abs(relativeX) <= (HALF_SIZE + 2) && Math.abs(relativeZ) <= (HALF_SIZE + 2);
        boolean modeHall = Math.abs(relativeX) <= (MODE_HALL_HALF_WIDTH + 2)
                && relativeZ >= (MODE_HALL_NORTH_Z - 2)
                && relativeZ <= (MODE_HALL_SOUTH_Z + 2);
        boolean connector = Math.abs(relativeX) <= 10.0D
                && relativeZ >= (MODE_HALL_SOUTH_Z - 2)
                && relativeZ <= (-HALF_SIZE + 6);
        return (centralArcade || modeHall || connector)
                && y >= center.getY() - 4
                && y <= center.getY() + WALL_HEIGHT + 6;
    }

    public static BlockPos modeStation(BlockPos center, int visualIndex) {
        int index = clampVisualIndex(visualIndex);
        return center.offset(MODE_STATION_X[index], FLOOR_Y_OFFSET, MODE_STATION_Z);
    }

    /**
     * Both indices are clamped, so out-of-range input maps to the nearest station and slot. For
     * example, visualIndex 2 (station x 0) with slot 5 gives offset (-2, 0, -53).
     */
    public static BlockPos modeJoinPad(BlockPos center, int visualIndex, int slotIndex) {
        int modeIndex = clampVisualIndex(visualIndex);
        int slot = Math.max(0, Math.min(MODE_JOIN_LOCAL_X.length - 1, slotIndex));
        return center.offset(MODE_STATION_X[modeIndex] + MODE_JOIN_LOCAL_X[slot], FLOOR_Y_OFFSET, MODE_JOIN_LOCAL_Z[slot]);
    }

    public static BlockPos modeJoinPad(BlockPos center, TetrisGameMode mode, int slotIndex) {
        return modeJoinPad(center, visualIndexForMode(mode), slotIndex);
    }

    public static BlockPos modePanelCenter(BlockPos center, int visualIndex) {
        int index = clampVisualIndex(visualIndex);
        return center.offset(MODE_STATION_X[index], MODE_PANEL_CENTER_Y, MODE_PANEL_BACK_Z);
    }

    public static int modeStationXOffset(int visualIndex) {
        return MODE_STATION_X[clampVisualIndex(visualIndex)];
    }

    public static TetrisGameMode modeForVisualIndex(int visualIndex) {
        return MODE_VISUAL_ORDER[clampVisualIndex(visualIndex)];
    }

    /**
     * Null, or a mode missing from the visual order, falls back to index 2, the middle station
     * (VERSUS).
     */
    public static int visualIndexForMode(TetrisGameMode mode) {
        if (mode == null) {
            return 2;
        }
        for (int i = 0; i < MODE_VISUAL_ORDER.length; i++) {
            if (MODE_VISUAL_ORDER[i] == mode) {
                return i;
            }
        }
        return 2;
    }

    /**
     * This clamps to 0..4, so -3 becomes 0 and 9 becomes 4.
     */
    private static int clampVisualIndex(int visualIndex) {
        return Math.max(0, Math.min(MODE_STATION_X.length - 1, visualIndex));
    }

    /**
     * With the current constants this is offset (0, 7, -34), on the north side of the central
     * square.
     */
    public static BlockPos centralStatusAnchor(BlockPos center) {
        return center.offset(0, WALL_HEIGHT - 13, -(HALF_SIZE - 10));
    }

    /**
     * The game and player panels mirror each other at x = ±39, height 11, on the center's z line.
     */
    public static BlockPos gamePanelAnchor(BlockPos center) {
        return center.offset(HALF_SIZE - 5, 11, 0);
    }

    public static BlockPos playerPanelAnchor(BlockPos center) {
        return center.offset(-(HALF_SIZE - 5), 11, 0);
    }

    public static BlockPos topScoreAnchor(BlockPos center) {
        // Lado sur de la arena central.
        return center.offset(-22, 11, HALF_SIZE - 5);
    }

    /**
     * The three top boards share y 11 and z 39 (HALF_SIZE - 5), and sit 22 blocks apart on x.
     */
    public static BlockPos topLinesAnchor(BlockPos center) {
        return center.offset(0, 11, HALF_SIZE - 5);
    }

    public static BlockPos topWinsAnchor(BlockPos center) {
        return center.offset(22, 11, HALF_SIZE - 5);
    }

    /**
     * The label sits five blocks above the pod center, or above the arena center for an invalid
     * slot, per podCenter.
     */
    public static BlockPos podLabelAnchor(BlockPos center, int slot) {
        return podCenter(center, slot).above(5);
    }
}
