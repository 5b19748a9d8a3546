// Stand-in for Minecraft's Component (host type): a piece of chat text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    MutableComponent m_6881_();

    /** The plain text of this component and everything appended to it. */
    String getString();
}
