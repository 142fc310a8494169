// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A player's 36 item slots (0-8 the hotbar), 4 armour slots (feet to head), offhand and selected slot. */
public class Inventory {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    /** compartments: the items, armour and offhand lists, in that order. */
    public final List<List<ItemStack>> compartments = List.of(f_35974_, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? f_35974_.get(selected) : ItemStack.f_41583_;
    }

    /** swapPaint: the mouse wheel moves the selection one hotbar slot, up (positive) towards slot 0, wrapping. */
    public void m_35988_(double direction) {
        selected = Math.floorMod(selected - (int) Math.signum(direction), 9);
    }

    /** Each non-empty stack (items, armour, offhand) gets its item's inventory tick. */
    public void tick() {
        for (List<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, player.m_9236_(), player, i, selected == i);
            }
        }
    }

    /** Puts the stack into the first empty slot; returns whether it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
                return true;
            }
        }
        return false;
    }
}
