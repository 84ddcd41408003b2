// Stand-in host (not the real Minecraft/NeoForge launcher): loads the mod as NeoForge does, runs one
// server and one local client in this process, and takes typed commands from standard input.
package devhost;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solsalio.core.api.SolsalioCoreApi;
import com.solsalio.tetris.SolsalioTetrisMod;
import com.solsalio.tetris.network.GameAction;
import com.solsalio.tetris.network.ServerboundGameActionPacket;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class HostLauncher {
    private static final int SHOT_SCALE = 2;

    final MinecraftServer server = new MinecraftServer();
    final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    List<KeyMapping> keyMappings;
    Map<ResourceLocation, LayeredDraw.Layer> guiLayers;
    /** As the game's saved player data: who logs out and back in keeps their position and game mode. */
    final Map<String, ServerPlayer> offline = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // The event bus logs through log4j-api; its simple logger spares the "no implementation" error.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        HostLauncher host = new HostLauncher();
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                host.run(line.split(" +"), line);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("[host] bad command: " + e.getMessage());
            } catch (Exception | Error e) {
                System.out.println("[host] failed: " + e);
                e.printStackTrace();
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(host.server));
        System.out.println("[host] server stopped");
    }

    void start() throws Exception {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModScanner.Found found = ModScanner.scan("com.solsalio.tetris");
        found.modClass().getConstructor(IEventBus.class).newInstance(modBus);
        for (Class<?> subscriber : found.modBusSubscribers()) {
            modBus.register(subscriber);
        }
        for (Class<?> subscriber : found.gameBusSubscribers()) {
            NeoForge.EVENT_BUS.register(subscriber);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        keyMappings = modBus.post(new RegisterKeyMappingsEvent()).getKeyMappings();
        guiLayers = modBus.post(new RegisterGuiLayersEvent()).getLayers();
        System.out.println("[host] loaded " + found.modClass().getName() + ", " + found.modBusSubscribers().size()
                + " mod-bus and " + found.gameBusSubscribers().size() + " game-bus subscribers, "
                + NetworkRegistry.entries().size() + " payloads, " + keyMappings.size() + " key mappings, "
                + guiLayers.size() + " GUI layers");

        SolsalioCoreApi.setGeneralLobby(id -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            System.out.println("[core] " + (player == null ? id : player.getGameProfile().getName()) + " sent to the general lobby");
        });
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        System.out.println("[host] server started");
    }

    private void run(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> {
                ServerPlayer player = player(w[1]);
                server.getPlayerList().remove(player);
                offline.put(player.getGameProfile().getName(), player);
                if (player == NetworkRegistry.getLocalPlayer()) {
                    NetworkRegistry.setLocalPlayer(null);
                    Minecraft.getInstance().player = null;
                    Minecraft.getInstance().screen = null;
                }
                System.out.println("[host] " + w[1] + " left");
            }
            case "cmd" -> {
                ServerPlayer player = player(w[1]);
                String[] parts = line.split(" +", 3);
                String command = parts.length < 3 ? "" : parts[2].replaceFirst("^/", "");
                try {
                    dispatcher.execute(command, player.createCommandSourceStack());
                } catch (CommandSyntaxException e) {
                    System.out.println("[" + player.getGameProfile().getName() + "] " + e.getMessage());
                }
            }
            case "tp" -> {
                ServerPlayer player = player(w[1]);
                player.teleportTo(player.serverLevel(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4]), player.getYRot(), player.getXRot());
            }
            case "tick" -> {
                int ticks = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    tick();
                }
            }
            case "action" -> NetworkRegistry.send(new ServerboundGameActionPacket(GameAction.valueOf(w[2])), true, player(w[1]), true);
            case "key" -> {
                KeyMapping mapping = keyMappings.stream()
                        .filter(k -> k.getName().equals(w[1]) || k.getName().endsWith("." + w[1].toLowerCase()))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no key mapping " + w[1]));
                // Unlike the game's keyboard handler, this clicks the mapping directly even while
                // a screen is open, and then posts one client tick.
                KeyMapping.click(mapping.getKey());
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }
            case "press" -> press(Integer.parseInt(w[1]));
            case "click" -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.screen == null) {
                    System.out.println("[host] no screen is open");
                } else {
                    // The game draws a frame before any click lands; screens lay out their buttons while drawing.
                    frame(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                    mc.screen.mouseClicked(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0);
                    System.out.println("[host] screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()));
                }
            }
            case "move" -> {
                Input input = new Input();
                input.forwardImpulse = Float.parseFloat(w[1]);
                input.leftImpulse = Float.parseFloat(w[2]);
                input.up = input.forwardImpulse > 0;
                input.down = input.forwardImpulse < 0;
                input.left = input.leftImpulse > 0;
                input.right = input.leftImpulse < 0;
                NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(input));
                System.out.println("[move] forward " + input.forwardImpulse + ", strafe " + input.leftImpulse);
            }
            case "menu" -> SolsalioTetrisMod.openArcadeMenu(player(w[1]).getUUID(), w[2]);
            case "shot" -> shot(new File(w[1]));
            case "block" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                System.out.println("[block] " + w[1] + " " + w[2] + " " + w[3] + ": " + server.overworld().getBlockState(pos));
            }
            case "who" -> who();
            case "entities" -> server.overworld().getEntitiesOfClass(Entity.class,
                    new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7), e -> e.getCustomName() != null)
                    .forEach(e -> System.out.printf("[entity] %s at %.2f %.2f %.2f: %s%n", e.getClass().getSimpleName(),
                            e.getX(), e.getY(), e.getZ(), e.getCustomName().getString()));
            default -> System.out.println("[host] unknown command; use join, quit, cmd, tp, tick, action, key, press, "
                    + "click, move, menu, shot, block, who, entities");
        }
    }

    /** Offline-mode UUID; the first player while no local client is connected becomes the local client. */
    private void join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            System.out.println("[host] " + name + " is already online");
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        ServerPlayer player = offline.containsKey(name) ? offline.remove(name) : new ServerPlayer(server, server.overworld(), profile);
        if (op) {
            server.getPlayerList().op(profile);
        }
        boolean local = NetworkRegistry.getLocalPlayer() == null;
        if (local) {
            NetworkRegistry.setLocalPlayer(player);
            Minecraft.getInstance().player = new LocalPlayer(id, name);
        }
        server.getPlayerList().placeNewPlayer(player);
        System.out.println("[host] " + name + " joined" + (op ? " as operator" : "") + (local ? " (local client)" : ""));
    }

    /**
     * The server tick and the client tick run on this one thread, always in this order. In the
     * game the integrated server ticks on its own thread, so the order between the two is not
     * fixed there.
     */
    private void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** As the game's keyboard handler: the open screen gets the key; without one, Escape opens the pause menu and key mappings are clicked. */
    private void press(int keyCode) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) {
            mc.screen.keyPressed(keyCode, 0, 0);
        } else if (keyCode == InputConstants.KEY_ESCAPE) {
            mc.setScreen(new PauseScreen(true));
        } else {
            KeyMapping.click(InputConstants.getKey(keyCode, -1));
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, 1, 0));
        System.out.println("[host] screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()));
    }

    private void shot(File file) throws Exception {
        BufferedImage image = frame(-1, -1);
        ImageIO.write(image, "png", file);
        System.out.println("[host] wrote " + file + " (" + image.getWidth() + "x" + image.getHeight() + ")");
    }

    /** One frame of the local client: its GUI layers (each unless RenderGuiLayerEvent.Pre is cancelled), then the open screen. */
    private BufferedImage frame(double mouseX, double mouseY) {
        Minecraft mc = Minecraft.getInstance();
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        BufferedImage image = new BufferedImage(width * SHOT_SCALE, height * SHOT_SCALE, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image, SHOT_SCALE);
        graphics.fill(0, 0, width, height, 0xFF50606E); // stands for the world behind the HUD
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : guiLayers.entrySet()) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer.getKey())).isCanceled()) {
                layer.getValue().render(graphics, DeltaTracker.ZERO);
            }
        }
        if (mc.screen != null) {
            mc.screen.render(graphics, (int) mouseX, (int) mouseY, 0F);
        }
        return image;
    }

    private void who() {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String session = SolsalioCoreApi.openSession(p.getUUID());
            System.out.printf("[who] %s at %.2f %.2f %.2f in %s, %s%s%s; core session %s, starts %d, wins %d%n",
                    p.getGameProfile().getName(), p.getX(), p.getY(), p.getZ(), p.level().dimension().location(),
                    p.gameMode.getGameModeForPlayer(), p.hasPermissions(2) ? ", operator" : "",
                    p == NetworkRegistry.getLocalPlayer() ? ", local client" : "", session == null ? "none" : session,
                    SolsalioCoreApi.starts(p.getUUID(), "arlighttetris"), SolsalioCoreApi.wins(p.getUUID(), "arlighttetris"));
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online; online: " + Arrays.toString(
                    server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().getName()).toArray()));
        }
        return player;
    }
}
