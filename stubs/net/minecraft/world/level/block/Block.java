// Stand-in for Minecraft's Block (not the real game): a block id with one state.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final ResourceLocation id;
    private final BlockState defaultState = new BlockState(this);

    public Block(ResourceLocation id) {
        this.id = id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
