package com.solsalio.tetris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solsalio.tetris.network.NetworkSetup;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How the mod hooks into the host: its payload channel and its command tree. */
class ModWiringTest {

    @BeforeAll
    static void registerPayloads() {
        NetworkSetup.register(new RegisterPayloadHandlersEvent());
    }

    @Test
    void everyPayloadIsRegisteredOnceUnderOneVersion() {
        List<NetworkRegistry.Entry> entries = List.copyOf(NetworkRegistry.entries());
        assertEquals(8, entries.size());
        assertEquals(List.of("12"), entries.stream().map(NetworkRegistry.Entry::version).distinct().toList());
        assertEquals(List.of("arlighttetris:game_action", "arlighttetris:arcade_menu_action"),
                entries.stream().filter(NetworkRegistry.Entry::toServer).map(e -> e.id().toString()).toList());
    }

    @Test
    void bothTetrisRootsMergeAndOperatorCommandsStayHidden() throws CommandSyntaxException {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        RegisterCommandsEvent event = new RegisterCommandsEvent(dispatcher);
        SolsalioTetrisMod.onRegisterCommands(event);
        TetrisQuickCommands.onRegisterCommands(event);

        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ana"));
        CommandSourceStack source = player.createCommandSourceStack();
        // Not in the lobby: the command runs and reports failure.
        assertEquals(0, dispatcher.execute("tetris leave", source));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("tetris arena build", source));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("tetris start", source));

        server.getPlayerList().op(player.getGameProfile());
        assertEquals(0, dispatcher.execute("tetris stop", player.createCommandSourceStack()));
        CommandSourceStack console = new CommandSourceStack(server, null, 4);
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("tetris stop", console));
    }
}
