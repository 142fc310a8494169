// Stand-in for Minecraft's net.minecraft.network.chat.Component, written for this mod from its callers; not the real class.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Chat text: contents, a style and sibling components that follow it. */
public interface Component {
    Style m_7383_();

    ComponentContents m_214077_();

    List<Component> m_7360_();

    /** The plain text: the contents, then each sibling's text. */
    default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().text());
        for (Component s : m_7360_()) b.append(s.getString());
        return b.toString();
    }

    /** A deep copy that can be changed. */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_(), m_7383_());
        for (Component s : m_7360_()) copy.m_7220_(s.m_6881_());
        return copy;
    }

    /** Literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text), Style.f_131099_);
    }

    /** A translation key. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, new Object[0]), Style.f_131099_);
    }

    /** A translation key with arguments. */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args), Style.f_131099_);
    }

    /** Empty text. */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
