// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A screen over a container menu (T is the menu type): its slots laid out at gui positions (kept on the
 * screen in the stand-in), the stack on the cursor, and the slot under the mouse found from the mouse's
 * position. It does not pause the game; Escape or the inventory key closes it.
 */
public abstract class AbstractContainerScreen<T> extends Screen {
    /** The slots as laid out by the screen. */
    protected final List<Slot> slots = new ArrayList<>();
    /** The stack on the cursor. */
    protected ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    /** Stand-in only: the stack on the cursor. */
    public ItemStack carried() {
        return carried;
    }

    /** The slot under the mouse: the one whose 16x16 square (and a pixel round it) holds the mouse, or null. */
    public Slot getSlotUnderMouse() {
        if (f_96541_ == null) return null;
        double scale = f_96541_.m_91268_().m_85449_();
        double x = f_96541_.f_91067_.m_91589_() / scale, y = f_96541_.f_91067_.m_91594_() / scale;
        for (Slot s : slots) {
            if (x >= s.f_40220_ - 1 && x < s.f_40220_ + 17 && y >= s.f_40221_ - 1 && y < s.f_40221_ + 17) return s;
        }
        return null;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** keyPressed: Escape, or the inventory key, closes. */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (super.m_7933_(key, scanCode, modifiers)) return true;
        if (f_96541_.f_91066_.f_92092_.m_90832_(key, scanCode)) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** render: the widgets, each slot's item, a highlight on the slot under the mouse, the cursor's stack at the mouse. */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        Slot hovered = getSlotUnderMouse();
        for (Slot s : slots) {
            g.m_280480_(s.m_7993_(), s.f_40220_, s.f_40221_);
            if (s == hovered) g.m_280509_(s.f_40220_, s.f_40221_, s.f_40220_ + 16, s.f_40221_ + 16, 0x80FFFFFF);
        }
        g.m_280480_(carried, mouseX - 8, mouseY - 8);
    }
}
