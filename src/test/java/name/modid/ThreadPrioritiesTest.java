/*
 * Drives the ThreadPriorities mod through the stubbed game. Each test builds the mod, posts
 * RegisterCommandsEvent to get its threads command, starts named idle threads, then checks the
 * priorities set on them and the config file written. The file, Config's static values and the
 * static ModList are shared across tests, so setup resets them first. start() must run before
 * run() or any use of mod.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs in target/, so the config file is target/config/threadpriorities.json. */
class ThreadPrioritiesTest {
    /**
     * FMLPaths creates config/ under the working directory when this is resolved, so later writes
     * have a folder.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("threadpriorities.json");
    /**
     * Every thread idle() starts is kept here so stopThreads can interrupt it.
     */
    private final List<Thread> threads = new ArrayList<>();
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private ThreadPriorities mod;

    /** Config keeps its values when the file is missing, so each test starts from the defaults with no file. */
    @BeforeEach
    void defaultsNoFileNoMods() throws Exception {
        // With no ids the loaded set is empty, so neither C2ME nor Embeddium counts as present.
        ModList.get().setLoaded();
        Files.writeString(FILE, "{}");
        Config.load();
        // Deleting the file means start() finds none and writes one from the reset values.
        Files.delete(FILE);
    }

    @AfterEach
    void stopThreads() {
        threads.forEach(Thread::interrupt);
    }

    /** Loads the mod and registers its command, as the game does. */
    private void start() {
        mod = new ThreadPriorities();
        dispatcher = new CommandDispatcher<>();
        // The listener on the shared static bus adds the threads command to this new dispatcher.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    private List<String> run(String command) {
        List<String> messages = new ArrayList<>();
        // messages::add collects each success message the command sends back.
        dispatcher.execute(command, new CommandSourceStack(messages::add));
        return messages;
    }

    private Thread idle(String name, int priority) {
        Thread thread = new Thread(() -> {
            try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException ignored) { }
        }, name);
        thread.setDaemon(true);
        // The starting priority differs from the expected one, so a change by the mod can be seen.
        thread.setPriority(priority);
        thread.start();
        threads.add(thread);
        return thread;
    }

    private static String file() throws Exception {
        return Files.readString(FILE);
    }

    @Test
    void startWritesDefaultsAndSetsPriorities() throws Exception {
        // Clearing the property first shows the value at the end comes from the mod. With 8 cores
        // it is 4; with 1 core, 1/2 is 0 and max lifts it to 1.
        System.clearProperty("max.bg.threads");
        // The thread exists before start(), so the constructor's first pass is what reaches it.
        Thread render = idle("Render thread", 5);
        start();
        assertEquals(9, render.getPriority());
        assertTrue(file().contains("\"_comment_ioThread\": \"Handles world saving and networking. Default: 7.\""));
        assertTrue(file().contains("\"ioThreadPriority\": 5"));
        String half = String.valueOf(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
        assertEquals(half, System.getProperty("max.bg.threads"));
    }

    @Test
    void statusShowsModLinesOnlyWhenThoseModsAreLoaded() {
        start();
        List<String> status = run("threads status");
        assertTrue(status.contains("§eServer Priority: §a8"));
        // (?s) lets . cross the joined newlines, so no status line may name either mod.
        assertFalse(String.join("\n", status).matches("(?s).*(C2ME|Embeddium).*"));

        ModList.get().setLoaded("c2me", "rubidium");
        // A fresh mod and dispatcher pick up the new ModList. The id rubidium is enough for the
        // Embeddium line.
        start();
        status = run("threads status");
        assertTrue(status.contains("§eC2ME Worker Priority: §a6"));
        assertTrue(status.contains("§eEmbeddium Worker Priority: §a6"));
    }

    @Test
    void reloadAppliesEditedFile() throws Exception {
        start();
        // The thread starts after start(), so only the reload can set it.
        Thread io = idle("IO-Worker-9", 5);
        Files.writeString(FILE, file().replace("\"ioThreadPriority\": 5", "\"ioThreadPriority\": 7"));
        assertEquals(List.of("§aThread priorities reloaded from config and applied."), run("threads reload"));
        assertEquals(7, io.getPriority());
    }

    @Test
    void scanReachesLaterThreads() {
        start();
        Thread worker = idle("Worker-Main-9", 5);
        assertEquals(List.of("§aManual thread scan complete."), run("threads scan"));
        assertEquals(6, worker.getPriority());
    }

    @Test
    void watchdogReachesLaterThreads() throws Exception {
        start();
        Thread server = idle("Server thread", 5);
        // Polls every 100 ms for up to 7 s and stops as soon as the watchdog sets 8.
        for (int i = 0; i < 70 && server.getPriority() != 8; i++) Thread.sleep(100);
        assertEquals(8, server.getPriority());
    }

    @Test
    void missingKeysKeepDefaultsAndUnreadableFilesKeepCurrentValues() throws Exception {
        Files.writeString(FILE, "{\"renderThreadPriority\": 7}");
        Config.load();
        assertEquals(8, Config.get().serverThreadPriority);
        assertTrue(file().contains("\"serverThreadPriority\": 8"));

        // An empty file keeps the 7 already loaded, and the file is rewritten with it.
        Files.writeString(FILE, "");
        Config.load();
        assertEquals(7, Config.get().renderThreadPriority);
        assertTrue(file().contains("\"renderThreadPriority\": 7"));

        // Malformed JSON keeps the loaded values and leaves the file untouched.
        Files.writeString(FILE, "{\"renderThreadPriority\": 3,}]");
        Config.load();
        assertEquals(7, Config.get().renderThreadPriority);
        assertEquals("{\"renderThreadPriority\": 3,}]", file());
    }

    @Test
    void firstMatchingNameWins() {
        start();
        // The name holds both thread names. The result is 9, the render value, not the server's 8.
        Thread render = idle("Server thread / Render thread", 5);
        // The result is 6, the Worker-Main value, not the IO value of 5.
        Thread background = idle("IO-Worker-Main-9", 5);
        mod.applyThreadPriorities();
        assertEquals(9, render.getPriority());
        assertEquals(6, background.getPriority());
    }

    @Test
    void undetectedModThreadsGetFiveAndItIsSaved() throws Exception {
        start();
        // C2ME is not loaded here, so the thread gets 5 instead of 1, and 5 is saved.
        Thread c2me = idle("C2ME worker #9", 1);
        mod.applyThreadPriorities();
        assertEquals(5, c2me.getPriority());
        assertTrue(file().contains("\"c2meWorkerPriority\": 5"));
        Thread chunks = idle("Chunk Render Task Executor #9", 1);
        mod.applyThreadPriorities();
        assertEquals(5, chunks.getPriority());
        assertTrue(file().contains("\"embeddiumWorkerPriority\": 5"));

        // A reload of an unreadable file must not overwrite it with the saved values.
        Files.writeString(FILE, "{]");
        run("threads reload");
        assertEquals("{]", file());
    }

    @Test
    void outOfRangeValueLeavesPriority() throws Exception {
        // 11 is above Thread.MAX_PRIORITY (10), so the thread keeps 3.
        Files.writeString(FILE, "{\"serverThreadPriority\": 11}");
        start();
        Thread server = idle("Server thread", 3);
        mod.applyThreadPriorities();
        assertEquals(3, server.getPriority());
    }
}
