// Stand-in for Minecraft's net.minecraft.client.gui.Gui, written for this mod from its callers; not the real class.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

/**
 * The in-game HUD: its state (the action-bar message, the chat) and the vanilla HUD parts, drawn as the
 * game draws them (icons from the gui textures, the boss bars, the action bar, the chat box). Forge's ForgeGui runs the
 * overlay list and asks {@link #renderVanilla} for each vanilla part.
 */
public class Gui {
    /**
     * The action-bar text and its countdown, the chat and the boss bars are kept here and advanced
     * in tick. renderVanilla draws each vanilla part at fixed offsets from the window's centre and
     * bottom edge.
     */
    private static final ResourceLocation ICONS = new ResourceLocation("minecraft", "textures/gui/icons.png");
    private static final ResourceLocation WIDGETS = new ResourceLocation("minecraft", "textures/gui/widgets.png");
    /** Chat lines stay on the HUD this many ticks. */
    private static final int CHAT_TICKS = 200;

    /** overlayMessageString: the action-bar line shown now, or null. */
    protected Component f_92990_;
    /** overlayMessageTime: ticks the action-bar line stays. */
    protected int f_92991_;
    private final ChatComponent chat = new ChatComponent();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private int tickCount;

    /** setOverlayMessage: an action-bar line for 60 ticks. */
    public void m_93063_(Component message, boolean animateColor) {
        // animateColor is ignored here, whereas the game keeps it and cycles the action-bar text
        // colour.
        f_92990_ = message;
        f_92991_ = 60;
        GameLog.add("message", "[action bar] " + (message == null ? "" : message.getString()));
    }

    /** getChat */
    public ChatComponent m_93076_() {
        return chat;
    }

    /** getBossOverlay */
    public BossHealthOverlay bossOverlay() {
        return bossOverlay;
    }

    /** One client tick: the action-bar line runs down. */
    public void tick() {
        tickCount++;
        chat.tick(tickCount);
        if (f_92991_ > 0 && --f_92991_ == 0) f_92990_ = null;
    }

    /** Draws one vanilla HUD part. */
    public void renderVanilla(VanillaGuiOverlay which, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91066_.f_92062_) return;
        Font font = mc.f_91062_;
        int cx = width / 2;
        boolean survival = !p.m_7500_() && !p.m_5833_();
        switch (which) {
            case CROSSHAIR -> {
                // Only the crosshair icon is drawn here, while the game also draws its attack
                // indicator and shows axis lines instead when the debug screen is open.
                if (mc.f_91066_.m_92176_().m_90612_()) g.m_280218_(ICONS, (width - 15) / 2, (height - 15) / 2, 0, 0, 15, 15);
            }
            case HOTBAR -> {
                if (p.m_5833_()) return;
                g.m_280218_(WIDGETS, cx - 91, height - 22, 0, 0, 182, 22);
                g.m_280218_(WIDGETS, cx - 92 + p.m_150109_().selected * 20, height - 23, 0, 22, 24, 22);
                for (int i = 0; i < 9; i++) {
                    ItemStack stack = p.m_150109_().f_35974_.get(i);
                    g.m_280480_(stack, cx - 90 + i * 20 + 2, height - 19);
                }
            }
            case BOSS_EVENT_PROGRESS -> bossOverlay.render(g, width);
            case PLAYER_HEALTH -> {
                if (!survival) return;
                int hearts = (int) Math.ceil(p.m_21233_() / 2.0F);
                int health = (int) Math.ceil(p.m_21223_());
                for (int i = 0; i < hearts; i++) {
                    int x = cx - 91 + (i % 10) * 8, y = height - 39 - (i / 10) * 10;
                    g.m_280218_(ICONS, x, y, 16, 0, 9, 9);
                    if (i * 2 + 1 < health) g.m_280218_(ICONS, x, y, 52, 0, 9, 9);
                    else if (i * 2 + 1 == health) g.m_280218_(ICONS, x, y, 61, 0, 9, 9);
                }
            }
            case ARMOR_LEVEL -> {
                int armor = p.m_21230_();
                if (!survival || armor <= 0) return;
                for (int i = 0; i < 10; i++) {
                    int u = i * 2 + 1 < armor ? 34 : i * 2 + 1 == armor ? 25 : 16;
                    g.m_280218_(ICONS, cx - 91 + i * 8, height - 49, u, 9, 9, 9);
                }
            }
            case FOOD_LEVEL -> {
                if (!survival) return;
                int food = p.m_36324_().m_38702_();
                for (int i = 0; i < 10; i++) {
                    int x = cx + 91 - i * 8 - 9;
                    g.m_280218_(ICONS, x, height - 39, 16, 27, 9, 9);
                    if (i * 2 + 1 < food) g.m_280218_(ICONS, x, height - 39, 52, 27, 9, 9);
                    else if (i * 2 + 1 == food) g.m_280218_(ICONS, x, height - 39, 61, 27, 9, 9);
                }
            }
            case EXPERIENCE_BAR -> {
                if (!survival) return;
                // Only the empty bar is drawn, unlike the game, which also draws the fill for the
                // experience progress and outlines the level number in black.
                g.m_280218_(ICONS, cx - 91, height - 29, 0, 64, 182, 5);
                if (p.f_36078_ > 0) {
                    String level = String.valueOf(p.f_36078_);
                    g.m_280056_(font, level, cx - font.m_92895_(level) / 2, height - 35, 0xFF80FF20, false);
                }
            }
            case RECORD_OVERLAY -> {
                if (f_92990_ == null || f_92991_ <= 0) return;
                String text = f_92990_.getString();
                g.m_280056_(font, text, cx - font.m_92895_(text) / 2, height - 68, 0xFFFFFFFF, true);
            }
            case CHAT_PANEL -> {
                CustomizeGuiOverlayEvent.Chat event = new CustomizeGuiOverlayEvent.Chat(0, height - 48);
                MinecraftForge.EVENT_BUS.post(event);
                List<Component> lines = chat.recent(tickCount, CHAT_TICKS);
                int y = event.getPosY();
                for (int i = lines.size() - 1; i >= 0; i--) {
                    y -= 9;
                    g.m_280614_(font, lines.get(i), event.getPosX() + 4, y, 0xFFFFFFFF, true);
                }
            }
            default -> {
            }
        }
    }
}
