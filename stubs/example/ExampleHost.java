// Example host: stands in for the game loading the mod. It starts threads with the game's names,
// constructs the mod as Forge does, registers its command and runs the commands typed on stdin.
package example;

import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import name.modid.ThreadPriorities;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;

public class ExampleHost {
    public static void main(String[] args) throws Exception {
        // Arguments: ids of other loaded mods (c2me, embeddium, rubidium).
        ModList mods = ModList.get();
        mods.setLoaded(args);
        Thread.currentThread().setName("Render thread");
        startIdle("Worker-Main-1");
        startIdle("IO-Worker-1");
        startIdle("Bootstrap-1");
        if (mods.isLoaded("c2me")) startIdle("C2ME worker #1");
        if (mods.isLoaded("embeddium") || mods.isLoaded("rubidium")) startIdle("Chunk Render Task Executor #1");

        new ThreadPriorities();
        // A world opens after mods have loaded.
        startIdle("Server thread");

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack console = new CommandSourceStack(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, console);
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private static void startIdle(String name) {
        Thread thread = new Thread(() -> {
            try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException ignored) { }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
