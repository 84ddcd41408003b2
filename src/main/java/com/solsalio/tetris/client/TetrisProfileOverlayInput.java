/*
 * While any arcade overlay is open, catches the pause screen about to open, closes every arcade
 * overlay instead and cancels the pause screen, so that key press only backs out of the overlay.
 * Other screens, or any screen with no overlay open, pass through untouched.
 */
package com.solsalio.tetris.client;

import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "arlighttetris", value = Dist.CLIENT)
public final class TetrisProfileOverlayInput {
    private TetrisProfileOverlayInput() {
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!ClientGameState.isAnyArcadeOverlayOpen()) {
            return;
        }
        if (event.getNewScreen() instanceof PauseScreen) {
            ClientGameState.closeAllArcadeOverlays();
            event.setCanceled(true);
        }
    }
}
