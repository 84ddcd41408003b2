/*
 * Starts the in-process host and checks what the mod registers while loading and how its commands
 * respond. The counts of payloads, their version string, the key mappings and the overlay layer
 * are read from the host after start. The same player then runs commands before and after being
 * made an operator, and the console tries a player command. Results are either a return of 0 or a
 * CommandSyntaxException, which the host's dispatcher throws for words a source may not use.
 */
package devhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The mod loads in the host the way NeoForge loads it: payloads, key mappings, HUD layer, commands. */
class HostLoadTest {

    @Test
    void theModLoadsWithItsPayloadsKeysHudLayerAndCommands() throws Exception {
        HostLauncher host = new HostLauncher();
        // start scans the mod, registers its event subscribers and posts the registration events
        // that fill the payload, key mapping and layer collections checked below.
        host.start();

        // Adding or removing a payload, or changing the version string, changes these expected
        // values.
        assertEquals(8, NetworkRegistry.entries().size());
        assertTrue(NetworkRegistry.entries().stream().allMatch(entry -> entry.version().equals("12")));
        assertEquals(12, host.keyMappings.size());
        assertTrue(host.guiLayers.containsKey(ResourceLocation.fromNamespaceAndPath("arlighttetris", "tetris_overlay")));

        ServerPlayer ana = new ServerPlayer(host.server, host.server.overworld(), new GameProfile(UUID.randomUUID(), "ana"));
        // Both classes' subcommands answer under the one "tetris" root; operator ones stay hidden
        // from other players, and player commands fail from the console.
        assertEquals(0, host.dispatcher.execute("tetris leave", ana.createCommandSourceStack()));
        assertThrows(CommandSyntaxException.class, () -> host.dispatcher.execute("tetris start", ana.createCommandSourceStack()));
        assertThrows(CommandSyntaxException.class, () -> host.dispatcher.execute("tetris arena build", ana.createCommandSourceStack()));
        // The same player is made an operator, so stop, which failed for them like start before,
        // is expected to run and return 0.
        host.server.getPlayerList().op(ana.getGameProfile());
        assertEquals(0, host.dispatcher.execute("tetris stop", ana.createCommandSourceStack()));
        CommandSourceStack console = new CommandSourceStack(host.server, null, 4);
        assertThrows(CommandSyntaxException.class, () -> host.dispatcher.execute("tetris stop", console));
    }
}
