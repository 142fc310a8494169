// Stand-in for Minecraft's net.minecraft.nbt.ListTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

import java.util.ArrayList;

/** A list of tags of one type. */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : this) copy.add(t.m_6426_());
        return copy;
    }
}
