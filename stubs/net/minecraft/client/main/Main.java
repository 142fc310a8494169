// Stand-in for Minecraft's net.minecraft.client.main.Main, written for this mod; not the real class.
// The start: brings up the stand-in game with the mod loaded and answers typed input, one line at a time.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferUploader;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import org.lwjgl.glfw.GLFW;

/**
 * The start. {@link #start()} opens the window, loads the mod as Forge does (ModLoader), makes the
 * integrated server (a flat world, one survival player on the ground) and the client (its level and
 * local player with the same id); {@link #input(String)} answers one typed line.
 */
public class Main {
    private static final String PLAYER_NAME = "Dev";
    /** Entities listed by `status` are within this distance of the player. */
    private static final double NEARBY = 64.0;

    private Window window;
    private Minecraft mc;
    private MinecraftServer server;
    private ServerLevel serverLevel;
    private ServerPlayer serverPlayer;
    private ClientPacketListener connection;
    private long ticks;
    /** Vertices the last frame drew: per render type, and in all (draws without a render type too). */
    private Map<String, Long> lastFrame = Map.of();
    private long lastFrameAll;
    /** Typed input waiting for its client tick: index 0 runs in the next tick, 1 in the one after. */
    private final List<List<Runnable>> pendingInput = new ArrayList<>();

    public static Main start() {
        Main game = new Main();
        game.boot();
        return game;
    }

    private void boot() {
        // The vanilla blocks, fluids, items, entity types, effects and attributes register as their classes load.
        for (Class<?> c : List.of(Blocks.class, Fluids.class, Items.class, EntityType.class, MobEffects.class, Attributes.class)) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        window = new Window(854, 480, "brivilia");
        mc = new Minecraft(window);
        ModLoader.load();

        server = new MinecraftServer();
        serverLevel = server.m_129783_();
        ModLoader.serverStarting(server);

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        serverPlayer = new ServerPlayer(server, serverLevel, profile);
        serverPlayer.m_7678_(0.5, Level.GROUND_TOP + 1, 0.5, 0.0F, 0.0F);
        serverPlayer.m_143403_(GameType.SURVIVAL);
        join();
    }

    /** The server player joins (placed in the level), the client joins its level with its local twin, then the login events. */
    private void join() {
        server.m_6846_().m_11261_(new Connection(), serverPlayer);
        connection = new ClientPacketListener(mc);
        clientPlayer(new ClientLevel(mc, serverLevel));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        connection.receive();
        connection.receiveOwn();
    }

    /** The client's own player for the server player, in the given level. */
    private LocalPlayer clientPlayer(ClientLevel clientLevel) {
        connection.join(serverLevel, serverPlayer);
        LocalPlayer player = new LocalPlayer(mc, clientLevel, connection, serverPlayer.m_36316_());
        player.setId(serverPlayer.m_19879_());
        player.setUUID(serverPlayer.m_20148_());
        player.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), serverPlayer.m_146908_(), serverPlayer.m_146909_());
        player.setOldPosAndRot();
        mc.join(server, clientLevel, player, connection);
        return player;
    }

    public Minecraft minecraft() {
        return mc;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** One typed line in, the game's plain-text answer out. An exception is logged and answered. */
    public String input(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            return run(line.trim(), w);
        } catch (RuntimeException | LinkageError e) {
            GameLog.error("input `" + line.trim() + "` failed", e);
            StringWriter out = new StringWriter();
            e.printStackTrace(new PrintWriter(out));
            return "error: " + out;
        }
    }

    private String run(String line, String[] w) {
        switch (w[0]) {
            case "" -> {
                return "";
            }
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) gameTick();
                return "ticked " + n + " (tick " + ticks + ")";
            }
            case "press", "hold", "release" -> {
                return key(w[0], arg(w, 1, "a key mapping name"));
            }
            case "click" -> {
                return click(arg(w, 1, "left or right"));
            }
            case "look" -> {
                float yaw = Float.parseFloat(arg(w, 1, "yaw")), pitch = Float.parseFloat(arg(w, 2, "pitch"));
                LocalPlayer p = mc.f_91074_;
                p.m_146922_(yaw);
                p.m_146926_(pitch);
                p.m_5616_(yaw);
                serverPlayer.m_146922_(yaw);
                serverPlayer.m_146926_(pitch);
                serverPlayer.m_5616_(yaw);
                return String.format(Locale.ROOT, "looking yaw %.1f pitch %.1f", yaw, pitch);
            }
            case "tp" -> {
                double x = Double.parseDouble(arg(w, 1, "x")), y = Double.parseDouble(arg(w, 2, "y")),
                        z = Double.parseDouble(arg(w, 3, "z"));
                serverPlayer.f_8906_.m_9774_(x, y, z, serverPlayer.m_146908_(), serverPlayer.m_146909_());
                mc.f_91074_.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                serverPlayer.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                return String.format(Locale.ROOT, "at %.2f %.2f %.2f", x, y, z);
            }
            case "give" -> {
                ItemStack stack = new ItemStack(item(arg(w, 1, "an item id")));
                String given = id(stack);
                boolean added = serverPlayer.m_150109_().m_36054_(stack);
                return added ? "gave " + given : "inventory full";
            }
            case "wear" -> {
                ItemStack stack = new ItemStack(item(arg(w, 1, "an item id")));
                if (!(stack.m_41720_() instanceof ArmorItem armour)) return "not armour: " + id(stack);
                EquipmentSlot slot = armour.m_40402_();
                ItemStack old = serverPlayer.m_6844_(slot);
                serverPlayer.m_8061_(slot, stack);
                if (!old.m_41619_()) serverPlayer.m_150109_().m_36054_(old);
                return "wearing " + id(stack) + " on " + slot.name().toLowerCase(Locale.ROOT);
            }
            case "spawn" -> {
                return spawn(w);
            }
            case "cmd" -> {
                String command = line.substring(line.indexOf("cmd") + 3).trim();
                if (command.startsWith("/")) command = command.substring(1);
                int result = server.m_129892_().m_230957_(serverPlayer.m_20203_(), command);
                return "command `" + command + "` returned " + result;
            }
            case "block" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(arg(w, 1, "x")), Integer.parseInt(arg(w, 2, "y")),
                        Integer.parseInt(arg(w, 3, "z")));
                Block block = BuiltInRegistries.BLOCK.m_7745_(id(arg(w, 4, "a block id")));
                serverLevel.m_46597_(pos, block.m_49966_());
                return "set " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " to " + w[4];
            }
            case "status" -> {
                return status();
            }
            case "log" -> {
                return String.join("\n", GameLog.drain());
            }
            case "screen" -> {
                if (w.length > 1 && w[1].equals("config")) openConfig();
                if (w.length > 1 && w[1].equals("hud")) return hud();
                if (w.length > 1 && w[1].equals("creative")) return creative(arg(w, 2, "a creative tab id"));
                return screen();
            }
            case "render" -> {
                return render();
            }
            case "tooltip" -> {
                return tooltip(arg(w, 1, "an item id"), w.length > 2 && w[2].equals("advanced"));
            }
            case "tab" -> {
                return tab(arg(w, 1, "a creative tab id"));
            }
            case "bind" -> {
                return bind(arg(w, 1, "a key mapping name"), arg(w, 2, "a key name or none"));
            }
            case "relog" -> {
                return relog();
            }
            case "respawn" -> {
                return respawn();
            }
            case "quit" -> {
                stop();
                return "bye";
            }
            case "gui" -> {
                return mouse(Double.parseDouble(arg(w, 1, "x")), Double.parseDouble(arg(w, 2, "y")), true);
            }
            case "mouse" -> {
                return mouse(Double.parseDouble(arg(w, 1, "x")), Double.parseDouble(arg(w, 2, "y")), false);
            }
            case "scroll" -> {
                return scroll(Integer.parseInt(arg(w, 1, "notches")));
            }
            default -> {
                return "unknown input: " + w[0];
            }
        }
    }

    private static String arg(String[] w, int i, String what) {
        if (w.length <= i) throw new IllegalArgumentException("missing " + what);
        return w[i];
    }

    private static ResourceLocation id(String text) {
        return text.contains(":") ? new ResourceLocation(text) : new ResourceLocation("minecraft", text);
    }

    private static String id(ItemStack stack) {
        return String.valueOf(BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()));
    }

    private static Item item(String text) {
        ResourceLocation rl = id(text);
        Item item = BuiltInRegistries.ITEM.m_7745_(rl);
        if (item == null || !rl.equals(BuiltInRegistries.ITEM.m_7981_(item))) throw new IllegalArgumentException("no item " + rl);
        return item;
    }

    // ---- the game tick ----------------------------------------------------------------------------

    /**
     * Server tick, client tick (with the typed input due now), one frame. An exception in one of the
     * three is logged (GameLog.error) and the others still run.
     */
    private void gameTick() {
        ticks++;
        guarded("config watch", ModLoader::watchConfigs);
        if (!mc.m_91104_()) guarded("server tick", () -> server.m_5705_(() -> true));
        List<Runnable> due = pendingInput.isEmpty() ? List.of() : pendingInput.remove(0);
        guarded("client tick", () -> mc.tick(() -> due.forEach(Runnable::run)));
        guarded("frame", this::frame);
    }

    /** One frame; what it drew per render type (and per screen overlay) is kept for `render`. */
    private void frame() {
        Map<String, Long> before = drawnVertices();
        long all = BufferUploader.drawnVertices;
        mc.frame();
        Map<String, Long> drawn = new TreeMap<>();
        drawnVertices().forEach((type, n) -> {
            if (n > before.getOrDefault(type, 0L)) drawn.put(type, n - before.getOrDefault(type, 0L));
        });
        lastFrame = drawn;
        lastFrameAll = BufferUploader.drawnVertices - all;
    }

    /** Vertices drawn since the start: per render type, and per screen overlay ("screen overlay fire"). */
    private static Map<String, Long> drawnVertices() {
        Map<String, Long> drawn = RenderType.drawnVertices();
        ScreenEffectRenderer.drawnVertices().forEach((overlay, n) -> drawn.put("screen overlay " + overlay, n));
        return drawn;
    }

    private void guarded(String what, Runnable part) {
        try {
            part.run();
        } catch (RuntimeException | LinkageError e) {
            GameLog.error(what + " " + ticks + " failed", e);
        }
    }

    private void later(int ticksFromNow, Runnable action) {
        while (pendingInput.size() <= ticksFromNow) pendingInput.add(new ArrayList<>());
        pendingInput.get(ticksFromNow).add(action);
    }

    // ---- keys and mouse ---------------------------------------------------------------------------

    private String key(String how, String name) {
        KeyMapping mapping = KeyMapping.byName(name);
        if (mapping == null) throw new IllegalArgumentException("no key mapping " + name);
        InputConstants.Key key = mapping.getKey();
        if (mapping.m_90862_()) return name + " is not bound";
        boolean mouse = key.m_84868_() == InputConstants.Type.MOUSE;
        int code = key.m_84873_();
        switch (how) {
            case "press" -> {
                later(0, () -> button(mouse, code, GLFW.GLFW_PRESS));
                later(1, () -> button(mouse, code, GLFW.GLFW_RELEASE));
            }
            case "hold" -> later(0, () -> button(mouse, code, GLFW.GLFW_PRESS));
            default -> later(0, () -> button(mouse, code, GLFW.GLFW_RELEASE));
        }
        return how + " " + name + " (" + KeyMapping.keyName(key) + ")";
    }

    private String click(String which) {
        int button = switch (which) {
            case "left" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
            case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            default -> throw new IllegalArgumentException("click left or right");
        };
        later(0, () -> mouseButton(button, GLFW.GLFW_PRESS));
        later(1, () -> mouseButton(button, GLFW.GLFW_RELEASE));
        return "click " + which;
    }

    private void button(boolean mouse, int code, int action) {
        if (mouse) mouseButton(code, action);
        else keyPress(code, action);
    }

    /** A keyboard key went down or up: the open screen or the key mappings get it, then InputEvent.Key (not when the screen took it). */
    private void keyPress(int code, int action) {
        int scan = GLFW.glfwGetKeyScancode(code);
        InputConstants.Key key = InputConstants.Type.KEYSYM.m_84895_(code);
        Keys.key(code, action != GLFW.GLFW_RELEASE);
        Screen screen = mc.f_91080_;
        if (screen != null) {
            boolean taken = false;
            if (action == GLFW.GLFW_PRESS) {
                taken = MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, code, scan))
                        || screen.m_7933_(code, scan, 0);
            } else if (action == GLFW.GLFW_RELEASE) {
                taken = screen.m_7920_(code, scan, 0);
                KeyMapping.set(key, false);
            }
            if (taken) return;
        } else if (action == GLFW.GLFW_PRESS) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        } else if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(key, false);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, scan, action));
    }

    /** A mouse button: MouseButton.Pre (cancel stops it), the screen or the mappings, MouseButton.Post. */
    private void mouseButton(int button, int action) {
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action))) return;
        Screen screen = mc.f_91080_;
        double scale = window.m_85449_();
        double x = mc.f_91067_.m_91589_() / scale, y = mc.f_91067_.m_91594_() / scale;
        InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS) {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen))) {
                    screen.m_6375_(x, y, button);
                }
            } else {
                screen.m_6348_(x, y, button);
                KeyMapping.set(key, false);
            }
        } else if (action == GLFW.GLFW_PRESS) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        } else {
            KeyMapping.set(key, false);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action));
    }

    // ---- spawn ------------------------------------------------------------------------------------

    /** Like /summon: the entity at the place, a mob finalised as a command spawn. */
    private String spawn(String[] w) {
        ResourceLocation rl = id(arg(w, 1, "an entity type id"));
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.m_7745_(rl);
        if (type == null || !rl.equals(EntityType.m_20613_(type))) throw new IllegalArgumentException("no entity type " + rl);
        double x = Double.parseDouble(arg(w, 2, "x")), y = Double.parseDouble(arg(w, 3, "y")),
                z = Double.parseDouble(arg(w, 4, "z"));
        Entity e = type.m_20615_(serverLevel);
        if (e == null) return "cannot spawn " + rl;
        e.m_7678_(x, y, z, 0.0F, 0.0F);
        if (e instanceof Mob mob) mob.m_6518_(serverLevel, serverLevel.m_6436_(e.m_20183_()), MobSpawnType.COMMAND, null, null);
        if (!serverLevel.m_7967_(e)) return "spawn of " + rl + " refused";
        return "spawned " + rl + " id " + e.m_19879_();
    }

    // ---- status -----------------------------------------------------------------------------------

    private String status() {
        StringBuilder out = new StringBuilder();
        ServerPlayer p = serverPlayer;
        out.append(String.format(Locale.ROOT, "player %s id %d at %.2f %.2f %.2f yaw %.1f pitch %.1f%n",
                p.m_36316_().getName(), p.m_19879_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_()));
        var v = mc.f_91074_.m_20184_();
        out.append(String.format(Locale.ROOT, "motion %.3f %.3f %.3f%s%n", v.f_82479_, v.f_82480_, v.f_82481_,
                mc.f_91074_.m_20096_() ? " on ground" : ""));
        out.append(String.format(Locale.ROOT, "health %.1f/%.1f flying %s mayfly %s%s%n", p.m_21223_(), p.m_21233_(),
                p.m_150110_().f_35935_ ? "yes" : "no", p.m_150110_().f_35936_ ? "yes" : "no",
                p.m_6084_() ? "" : " dead"));
        out.append(String.format(Locale.ROOT, "armour %.1f food %d speed %.4f flying speed %.4f%n", p.m_21133_(Attributes.f_22284_),
                p.m_36324_().m_38702_(), p.m_21133_(Attributes.f_22279_), p.m_150110_().m_35942_()));
        out.append(String.format(Locale.ROOT, "camera %s fov %.2f%n", mc.f_91066_.m_92176_().name().toLowerCase(Locale.ROOT),
                mc.f_91063_.fov()));
        out.append("effects: ").append(effects(p)).append('\n');
        List<String> worn = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = p.m_6844_(slot);
            if (!s.m_41619_()) worn.add(slot.name().toLowerCase(Locale.ROOT) + "=" + id(s));
        }
        out.append("equipment: ").append(worn.isEmpty() ? "none" : String.join(", ", worn)).append('\n');
        out.append("holds ").append(id(p.m_21205_())).append(" (hotbar slot ").append(p.m_150109_().selected + 1).append(")\n");
        out.append("data:").append(data(p.getPersistentData(), "\n  ")).append('\n');
        out.append("nearby:");
        AABB box = p.m_20191_().m_82400_(NEARBY);
        int n = 0;
        for (Entity e : serverLevel.entityList()) {
            if (e == p || !box.m_82381_(e.m_20191_())) continue;
            n++;
            out.append(String.format(Locale.ROOT, "\n  %d %s at %.2f %.2f %.2f", e.m_19879_(), EntityType.m_20613_(e.m_6095_()),
                    e.m_20185_(), e.m_20186_(), e.m_20189_()));
            if (!(e instanceof LivingEntity le)) continue;
            out.append(String.format(Locale.ROOT, " health %.1f/%.1f", le.m_21223_(), le.m_21233_()));
            out.append(String.format(Locale.ROOT, "\n    effects: %s; %s; holds %s; speed %.4f", effects(le),
                    le.m_20094_() > 0 ? "on fire " + le.m_20094_() + " ticks" : "not burning", id(le.m_21205_()),
                    le.m_21133_(Attributes.f_22279_)));
            out.append("\n    data:").append(data(le.getPersistentData(), "\n      "));
        }
        if (n == 0) out.append(" none");
        return out.toString();
    }

    private static String effects(LivingEntity e) {
        List<String> effects = new ArrayList<>();
        for (MobEffectInstance i : e.m_21220_()) {
            effects.add(BuiltInRegistries.MOB_EFFECT.m_7981_(i.m_19544_()) + " " + (i.m_19564_() + 1) + " " + i.m_19557_() + "t");
        }
        return effects.isEmpty() ? "none" : String.join(", ", effects);
    }

    /** Persistent data, a key a line (sorted), each line starting with the separator. */
    private static String data(CompoundTag data, String separator) {
        List<String> keys = new ArrayList<>(data.m_128431_());
        keys.sort(Comparator.naturalOrder());
        StringBuilder out = new StringBuilder();
        for (String k : keys) out.append(separator).append(k).append(" = ").append(data.m_128423_(k));
        return keys.isEmpty() ? " none" : out.toString();
    }

    // ---- render, tooltip, tab, bind ---------------------------------------------------------------

    /** The vertices the last frame drew, per render type and screen overlay (and those drawn without either). */
    private String render() {
        long typed = lastFrame.values().stream().mapToLong(Long::longValue).sum();
        StringBuilder out = new StringBuilder("vertices in the last frame: " + lastFrameAll);
        lastFrame.forEach((type, n) -> out.append("\n  ").append(type).append(' ').append(n));
        if (lastFrameAll > typed) out.append("\n  (no render type) ").append(lastFrameAll - typed);
        if (mc.f_91060_.lastWeather != null) out.append("\n  weather: ").append(mc.f_91060_.lastWeather);
        return out.toString();
    }

    /** The tooltip as the inventory builds it for the hovered stack, for the local player (advanced: as with F3+H on). */
    private String tooltip(String itemId, boolean advanced) {
        ItemStack stack = new ItemStack(item(itemId));
        List<Component> lines = stack.m_41651_(mc.f_91074_, advanced ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL);
        StringBuilder out = new StringBuilder("tooltip of " + id(stack) + ": " + lines.size() + " lines");
        for (Component line : lines) out.append("\n  ").append(line.getString());
        return out.toString();
    }

    /** A creative tab's items in order, nine to a row as the creative inventory's grid shows them. */
    private String tab(String tabId) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.m_7745_(id(tabId));
        if (tab == null) throw new IllegalArgumentException("no creative tab " + tabId);
        List<String> ids = new ArrayList<>();
        for (ItemStack s : tab.m_261235_()) ids.add(id(s));
        StringBuilder out = new StringBuilder("tab " + id(tabId) + ": " + ids.size() + " items");
        for (int i = 0; i < ids.size(); i += 9) {
            out.append("\n  ").append(String.join(" ", ids.subList(i, Math.min(i + 9, ids.size()))));
        }
        return out.toString();
    }

    /** Binds a mapping to a key ("g", "f6", "key.mouse.middle", or none), as the controls screen does. */
    private String bind(String name, String keyName) {
        KeyMapping mapping = KeyMapping.byName(name);
        if (mapping == null) throw new IllegalArgumentException("no key mapping " + name);
        InputConstants.Key key = keyNamed(keyName.toLowerCase(Locale.ROOT));
        mapping.m_90848_(key);
        mc.f_91066_.m_92169_();
        KeyMapping.m_90854_();
        return "bound " + name + " to " + KeyMapping.keyName(key);
    }

    private static InputConstants.Key keyNamed(String name) {
        if (name.equals("none")) return InputConstants.f_84822_;
        for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_LAST; code++) {
            InputConstants.Key key = InputConstants.Type.KEYSYM.m_84895_(code);
            if (key.m_84874_().equals(name) || key.m_84874_().equals("key.keyboard." + name)) return key;
        }
        for (int button = 0; button <= GLFW.GLFW_MOUSE_BUTTON_LAST; button++) {
            InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
            if (key.m_84874_().equals(name) || key.m_84874_().equals("key.mouse." + name)) return key;
        }
        throw new IllegalArgumentException("no key " + name);
    }

    // ---- relog and respawn ------------------------------------------------------------------------

    /**
     * Leaving and reopening the world: the server stops as the game stops it (see {@link #leave}) and starts
     * again as at the start (ServerStartingEvent, RegisterCommandsEvent, ServerStartedEvent); then every saved
     * entity is loaded back from its data as a new object, and the player joins again as at the start.
     */
    private String relog() {
        GameType mode = serverPlayer.f_8941_.m_9290_();
        List<CompoundTag> saved = new ArrayList<>();
        CompoundTag playerData = leave(saved);

        ModLoader.serverStarting(server);
        for (CompoundTag tag : saved) {
            Entity e = BuiltInRegistries.ENTITY_TYPE.m_7745_(id(tag.m_128461_("id"))).m_20615_(serverLevel);
            if (e == null) continue;
            e.m_20258_(tag);
            serverLevel.m_7967_(e);
        }
        serverPlayer = new ServerPlayer(server, serverLevel, serverPlayer.m_36316_());
        serverPlayer.m_143403_(mode);
        serverPlayer.m_20258_(playerData);
        join();
        return "left and reopened the world: player and " + saved.size() + " entities saved and loaded back";
    }

    /**
     * Leaving the world, as the game stops its integrated server: the client logs out; ServerStoppingEvent;
     * the player logged out (PlayerLoggedOutEvent), saved through its own save method and removed;
     * LevelEvent.Unload for the server level, then the level closes: every entity saved (the level's last
     * save, after the Unload handlers) and unloaded; ServerStoppedEvent; then the client drops its level
     * (LevelEvent.Unload for it). Answers the player's data; the entities' data goes into saved.
     */
    private CompoundTag leave(List<CompoundTag> saved) {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ModLoader.serverStopping();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        CompoundTag playerData = serverPlayer.m_20240_(new CompoundTag());
        server.m_6846_().m_11286_(serverPlayer);
        serverLevel.removeEntity(serverPlayer);
        ModLoader.serverEvent(new LevelEvent.Unload(serverLevel));
        for (Entity e : serverLevel.entityList()) {
            CompoundTag tag = e.m_20240_(new CompoundTag());
            tag.m_128359_("id", EntityType.m_20613_(e.m_6095_()).toString());
            saved.add(tag);
            e.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            serverLevel.removeEntity(e);
        }
        ModLoader.serverStopped();
        ModLoader.serverEvent(new LevelEvent.Unload(mc.f_91073_));
        for (Entity twin : mc.f_91073_.entityList()) mc.f_91073_.removeEntity(twin);
        return playerData;
    }

    /** The death screen's respawn: the server's new player for the dead one, and its client player in the same level. */
    private String respawn() {
        if (serverPlayer.m_6084_()) return "the player is alive";
        serverPlayer = server.m_6846_().m_11236_(serverPlayer, false);
        mc.f_91073_.removeEntity(mc.f_91074_);
        clientPlayer(mc.f_91073_);
        connection.receiveOwn();
        return String.format(Locale.ROOT, "respawned at %.2f %.2f %.2f", serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
    }

    // ---- screens ----------------------------------------------------------------------------------

    /** Opens the mod's config screen, as the mod list's Config button does. */
    private void openConfig() {
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get().extension(ConfigScreenHandler.ConfigScreenFactory.class);
        if (factory == null) throw new IllegalStateException("the mod registered no config screen");
        mc.m_91152_(factory.screenFunction().apply(mc, mc.f_91080_));
    }

    private String screen() {
        Screen s = mc.f_91080_;
        if (s == null) return "no screen";
        StringBuilder out = new StringBuilder("screen " + s.getClass().getName() + " \"" + s.m_96636_().getString() + "\" "
                + s.f_96543_ + "x" + s.f_96544_ + (s.m_7043_() ? " (pauses)" : ""));
        for (AbstractWidget widget : s.widgets()) out.append("\n  widget ").append(widget);
        if (s instanceof AbstractContainerScreen<?> c) {
            Slot slot = c.getSlotUnderMouse();
            out.append("\n  under the mouse: ").append(slot == null ? "no slot"
                    : "slot at " + slot.f_40220_ + "," + slot.f_40221_ + " holding " + id(slot.m_7993_()));
            out.append("\n  cursor holds: ").append(c.carried().m_41619_() ? "nothing" : id(c.carried()));
        }
        GuiGraphics g = mc.lastScreenDrawing();
        if (g != null) for (String d : g.drawn()) out.append("\n  drew ").append(d);
        return out.toString();
    }

    /** What the HUD drew in the last frame. */
    private String hud() {
        GuiGraphics g = mc.lastHudDrawing();
        if (g == null) return "no HUD drawn yet";
        StringBuilder out = new StringBuilder("hud");
        for (String d : g.drawn()) out.append("\n  drew ").append(d);
        return out.toString();
    }

    /**
     * Moves the mouse to gui coordinates in the open screen, with a left click there (down and up at once) for
     * `gui` or none for `mouse` (keys then act over what is under it), then a frame.
     */
    private String mouse(double x, double y, boolean click) {
        if (mc.f_91080_ == null) return "no screen";
        double scale = window.m_85449_();
        mc.f_91067_.moveTo(x * scale, y * scale);
        if (click) {
            mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
            mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
        }
        frame();
        return screen();
    }

    /**
     * The mouse wheel, a notch at a time (negative: down): MouseScrollingEvent (cancelled: the notch does
     * nothing), then the open screen's mouseScrolled, or else the hotbar's selection moves a slot (up: towards
     * slot 1), wrapping, and the server learns it as the carried-item packet tells it.
     */
    private String scroll(int notches) {
        int step = Integer.signum(notches);
        for (int i = 0; i < Math.abs(notches); i++) {
            if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent())) continue;
            Screen screen = mc.f_91080_;
            double scale = window.m_85449_();
            if (screen != null) {
                screen.m_6050_(mc.f_91067_.m_91589_() / scale, mc.f_91067_.m_91594_() / scale, step);
            } else if (mc.f_91074_ != null) {
                mc.f_91074_.m_150109_().m_35988_(step);
                connection.serverPlayer().f_8906_.setCarriedItem(mc.f_91074_.m_150109_().selected);
            }
        }
        return "scrolled " + notches + ": holds " + id(serverPlayer.m_21205_()) + " (hotbar slot " + (serverPlayer.m_150109_().selected + 1) + ")";
    }

    /**
     * The creative inventory on a tab: opened as E opens it for a creative player, then the tab picked as a
     * click on its button picks it; then a frame.
     */
    private String creative(String tabId) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.m_7745_(id(tabId));
        if (tab == null) throw new IllegalArgumentException("no creative tab " + tabId);
        if (!mc.f_91074_.m_7500_()) return "not in creative mode (cmd gamemode creative)";
        if (!(mc.f_91080_ instanceof CreativeModeInventoryScreen)) mc.m_91152_(new CreativeModeInventoryScreen(mc.f_91074_));
        ((CreativeModeInventoryScreen) mc.f_91080_).selectTab(tab);
        frame();
        return screen();
    }

    /** Leaves the world as {@link #leave} does (the server stops, its level unloaded), closes the window. */
    public void stop() {
        if (window == null) return;
        leave(new ArrayList<>());
        window.close();
        window = null;
    }

    public static void main(String[] args) throws Exception {
        Main game = start();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(game.input(line));
            System.out.flush();
            if (line.trim().equals("quit")) return;
        }
        game.stop();
    }
}
