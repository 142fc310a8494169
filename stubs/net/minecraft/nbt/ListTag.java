// Stand-in for Minecraft's net.minecraft.nbt.ListTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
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

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(isEmpty() ? TAG_END : get(0).m_7060_());
        out.writeInt(size());
        for (Tag t : this) t.m_6434_(out);
    }
}
