// Stand-in for Minecraft's chat Component: plain text only.
package net.minecraft.network.chat;

public class Component {
    private final String text;

    private Component(String text) { this.text = text; }

    /** The game's own name for a literal text component. */
    public static Component m_237113_(String text) { return new Component(text); }

    public String getString() { return text; }
}
