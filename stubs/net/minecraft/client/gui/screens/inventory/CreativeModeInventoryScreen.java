// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * The creative inventory (E for a creative player): a 195x136 window in the middle, a 26x32 button per
 * creative tab above it (registry order, drawn with the tab's title), and the picked tab's items as slots
 * nine to a row, the first at 9,18 from the window's corner, 18 apart (every row is laid out: no scroll bar).
 * A left click on a slot takes one onto the cursor (with something on the cursor, the click clears it); over a
 * slot, a hotbar key (with the cursor empty) puts the item in that hotbar slot and the drop key throws one out.
 * The server gets each as the creative inventory's slot packet tells it. The stand-in's stacks have no size
 * limit, so each takes one item.
 */
public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<Object> {
    private static final int WIDTH = 195;
    private static final int HEIGHT = 136;
    private static final ResourceLocation TABS = new ResourceLocation("minecraft", "textures/gui/container/creative_inventory/tabs.png");
    private static final ResourceLocation ITEMS = new ResourceLocation("minecraft", "textures/gui/container/creative_inventory/tab_items.png");
    /** The tab picked last; the inventory opens on it again. */
    private static CreativeModeTab selectedTab;

    private final Player player;
    private int left;
    private int top;

    public CreativeModeInventoryScreen(Player player) {
        super(Component.m_237119_());
        this.player = player;
    }

    private static List<CreativeModeTab> tabs() {
        List<CreativeModeTab> tabs = new ArrayList<>();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tabs.add(tab);
        return tabs;
    }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - WIDTH) / 2;
        top = (f_96544_ - HEIGHT) / 2;
        List<CreativeModeTab> tabs = tabs();
        selectTab(tabs.contains(selectedTab) ? selectedTab : tabs.get(0));
    }

    /** selectTab: the tab's items laid out as its slots. */
    public void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        slots.clear();
        List<ItemStack> items = new ArrayList<>(tab.m_261235_());
        for (int i = 0; i < items.size(); i++) {
            ItemStack item = items.get(i);
            slots.add(new Slot(null, i, left + 9 + i % 9 * 18, top + 18 + i / 9 * 18) {
                @Override
                public ItemStack m_7993_() {
                    return item;
                }
            });
        }
    }

    private int tabX(int index) {
        return left + index * 27;
    }

    private int tabY() {
        return top - 28;
    }

    /** The server's end of the creative inventory's slot packet. */
    private ServerGamePacketListenerImpl server() {
        return f_96541_.m_91403_().serverPlayer().f_8906_;
    }

    /** mouseClicked: a tab's button picks the tab; a left click on a slot takes its item onto the cursor. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        List<CreativeModeTab> tabs = tabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (mouseX >= tabX(i) && mouseX < tabX(i) + 26 && mouseY >= tabY() && mouseY < tabY() + 32) {
                selectTab(tabs.get(i));
                return true;
            }
        }
        Slot slot = getSlotUnderMouse();
        if (slot == null || button != 0) return super.m_6375_(mouseX, mouseY, button);
        carried = carried.m_41619_() ? slot.m_7993_().m_41777_() : ItemStack.f_41583_;
        return true;
    }

    /** keyPressed: over a slot, a hotbar key (the cursor empty) puts the item in that hotbar slot, the drop key throws it. */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        Slot slot = getSlotUnderMouse();
        if (slot != null && !slot.m_7993_().m_41619_()) {
            Options o = f_96541_.f_91066_;
            for (int i = 0; i < o.f_92056_.length; i++) {
                if (carried.m_41619_() && o.f_92056_[i].m_90832_(key, scanCode)) {
                    player.m_150109_().f_35974_.set(i, slot.m_7993_().m_41777_());
                    server().setCreativeModeSlot(i, slot.m_7993_());
                    return true;
                }
            }
            if (o.f_92094_.m_90832_(key, scanCode)) {
                server().setCreativeModeSlot(-1, slot.m_7993_());
                return true;
            }
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    /** render: the dimmed world, the window, the tab buttons with their titles, the picked tab's title, then the slots. */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280218_(ITEMS, left, top, 0, 0, WIDTH, HEIGHT);
        List<CreativeModeTab> tabs = tabs();
        for (int i = 0; i < tabs.size(); i++) {
            g.m_280218_(TABS, tabX(i), tabY(), i * 26, tabs.get(i) == selectedTab ? 32 : 0, 26, 32);
            g.m_280614_(f_96547_, tabs.get(i).title(), tabX(i) + 2, tabY() + 12, 0x404040, false);
        }
        g.m_280614_(f_96547_, selectedTab.title(), left + 8, top + 6, 0x404040, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
