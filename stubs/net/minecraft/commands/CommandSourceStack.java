// Stand-in for Minecraft's CommandSourceStack: hands each message to whoever ran the command.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<String> output;

    public CommandSourceStack(Consumer<String> output) { this.output = output; }

    /** The game's own name for sending a success message. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }
}
