/*
 * Mod entry point that raises or lowers Java thread priorities across the JVM by matching thread
 * names against the configured settings. The constructor loads the config, optionally publishes a
 * background thread count as a system property, applies priorities once, and then, if enabled,
 * repeats the scan every five seconds on a daemon thread so threads started later are caught. A
 * command tree with status, reload and scan subcommands reads the settings or triggers the same
 * scan. Every path funnels into applyThreadPriorities(), which reads Config.get() afresh on each
 * call.
 */
package name.modid;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod("threadpriorities")
public class ThreadPriorities {

    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Tạo watchdog bằng một luồng có độ ưu tiên cực thấp.
    private static final ScheduledExecutorService WATCHDOG = 
            Executors.newSingleThreadScheduledExecutor(runnable -> {
        // Daemon so it never keeps the JVM alive at shutdown; its name matches none of the
        // patterns scanned, so the scans never change its own priority.
        Thread thread = new Thread(runnable, "Priority-Watchdog");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    public ThreadPriorities() {
        Config.load();

        if (Config.get().enableDynamicMultithreading) {
            int cores = Runtime.getRuntime().availableProcessors();      
            
            // CÔNG THỨC CÂN BẰNG: Lấy 50% số lõi CPU cho các tác vụ nền.
            int optimalThreads = Math.max(1, cores / 2);
            // Example: 8 reported processors give 4; with 1 processor the max keeps it at 1. It is
            // the same formula as Config.detectedOptimalThreads and is published as a JVM-wide
            // string property that this class does not read back.
            System.setProperty("max.bg.threads", String.valueOf(optimalThreads));
            
            LOGGER.info("Dynamic Multithreading setting updated: {} threads allocated across {} cores.", optimalThreads, cores);
        }

        // Applied once immediately, since the watchdog's first run is delayed by five seconds.
        applyThreadPriorities();

        if (Config.get().enableWatchdog) {
            // Fixed-rate runs on the single watchdog thread never overlap each other, but can run
            // alongside a scan started from a command. An exception escaping a run would cancel
            // all later runs, so setPriority failures are swallowed inside the scan.
            WATCHDOG.scheduleAtFixedRate(this::applyThreadPriorities, 5, 5, TimeUnit.SECONDS);
        }

        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        LOGGER.info("Thread Priorities mod initialized.");
    }

    /**
     * Each call walks a fresh snapshot of all threads; the first matching name pattern wins, in
     * the order below, and a thread matching none keeps -1 and is left alone. Because Config.get()
     * is read on each call, a reload takes effect on the next scan.
     */
    public void applyThreadPriorities() {
        Config config = Config.get();
        for (Thread thread : getActiveThreads()) {
            // The snapshot can hold threads that have finished since it was taken.
            if (!thread.isAlive()) continue;

            String threadName = thread.getName();
            int targetPriority = -1;

            // Matching is by substring, so a name containing both Worker-Main and IO-Worker would
            // get the background priority, because that test comes first.
            if (threadName.contains("Render thread")) {
                targetPriority = config.renderThreadPriority;
            } else if (threadName.contains("Server thread")) {
                targetPriority = config.serverThreadPriority;
            } else if (threadName.contains("Worker-Main")) {
                targetPriority = config.backgroundThreadPriority;
            } else if (threadName.contains("IO-Worker")) {
                targetPriority = config.ioThreadPriority;
            } else if (threadName.contains("Bootstrap")) {
                targetPriority = config.bootstrapThreadPriority;
            } else if (threadName.contains("C2ME worker")) {
                // Reaching this line means a C2ME thread exists even though load() found no mod.
                // The priority becomes 5 and is saved once (not while the file is unreadable), and
                // the now non-null value skips this on later scans.
                if (config.c2meWorkerPriority == null) { config.c2meWorkerPriority = Thread.NORM_PRIORITY; Config.save(); }
                targetPriority = config.c2meWorkerPriority;
            } else if (threadName.contains("Chunk Render Task Executor")) {
                // Same one-time fallback as the C2ME branch, for chunk-render workers when load()
                // found neither Embeddium nor Rubidium.
                if (config.embeddiumWorkerPriority == null) { config.embeddiumWorkerPriority = Thread.NORM_PRIORITY; Config.save(); }
                targetPriority = config.embeddiumWorkerPriority;
            }

            // Comparing first skips redundant calls. Java caps a new priority at the thread
            // group's maximum, so when that limit is lower the thread's priority never equals the
            // target and the call repeats on every scan.
            if (targetPriority != -1 && thread.getPriority() != targetPriority) {
                // Failures are ignored per thread, so one rejected value, such as 11 outside the 1
                // to 10 range, still lets the remaining threads be processed.
                try { thread.setPriority(targetPriority); } catch (SecurityException | IllegalArgumentException ignored) { }
            }
        }
    }

    private List<Thread> getActiveThreads() {
        // Climbing to the top-level group lets the recursive enumerate() below see every thread in
        // the JVM, not only this thread's group.
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        while (rootGroup.getParent() != null) rootGroup = rootGroup.getParent();

        int count = rootGroup.activeCount();
        // activeCount() is only an estimate, so the array gets 50% headroom for threads started in
        // between; 40 counted gives room for 60. Threads beyond the array's size are dropped by
        // enumerate() without error.
        Thread[] threads = new Thread[count + (count / 2)];
        int actualCount = rootGroup.enumerate(threads, true);

        List<Thread> result = new ArrayList<>(actualCount);
        for (int i = 0; i < actualCount; i++) {
            // Only the first actualCount slots were filled; the null check guards on top of that.
            if (threads[i] != null) result.add(threads[i]);
        }
        return result;
    }

    private static void send(CommandSourceStack src, String msg) {
        src.m_288197_(() -> Component.m_237113_(msg), false);
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        // Builds one root literal with three subcommands; each handler returns 1, which Brigadier
        // counts as a single success.
        event.getDispatcher().register(Commands.m_82127_("threads")
                .then(Commands.m_82127_("status")
                .executes(context -> {
                    CommandSourceStack src = context.getSource();
                    Config config = Config.get();

                    // A § followed by a character is Minecraft's chat formatting code, colouring
                    // the text after it.
                    send(src, "§6=== Thread Priorities Configuration ===");
                    send(src, String.format("§eRender Priority: §a%d", config.renderThreadPriority));
                    send(src, String.format("§eServer Priority: §a%d", config.serverThreadPriority));
                    send(src, String.format("§eBackground Priority: §a%d", config.backgroundThreadPriority));
                    send(src, String.format("§eIO Priority: §a%d", config.ioThreadPriority));
                    send(src, String.format("§eBootstrap Priority: §a%d", config.bootstrapThreadPriority));
                    // Null here means load() did not find the mod and no matching worker thread
                    // has been seen since, so the line is left out.
                    if (config.c2meWorkerPriority != null) send(src, String.format("§eC2ME Worker Priority: §a%d", config.c2meWorkerPriority));
                    if (config.embeddiumWorkerPriority != null) send(src, String.format("§eEmbeddium Worker Priority: §a%d", config.embeddiumWorkerPriority));
                    send(src, String.format("§eDynamic Multithreading: §a%b", config.enableDynamicMultithreading));
                    send(src, String.format("§eDetected Threads: §a%d", config.detectedOptimalThreads));
                    return 1;
                }))
                .then(Commands.m_82127_("reload")
                .executes(context -> {
                    // Loading first matters: load() replaces the shared instance, clears a
                    // previous read failure and rewrites the file, and the scan that follows reads
                    // Config.get() and so applies the new values at once instead of at the next
                    // watchdog run.
                    Config.load();
                    applyThreadPriorities();
                    send(context.getSource(), "§aThread priorities reloaded from config and applied.");
                    return 1;
                }))
                .then(Commands.m_82127_("scan")
                .executes(context -> {
                    // Reapplies the current in-memory settings without touching the file, catching
                    // threads started since the last scan.
                    applyThreadPriorities();
                    send(context.getSource(), "§aManual thread scan complete.");
                    return 1;
                }))
        );
    }
}
