/*
 * Keeps one shared settings object for the mod's thread priorities and mirrors it to a
 * pretty-printed JSON file in the loader's config directory. load() reads the file with Gson into
 * a fresh object, nulls the two worker priorities whose mods are not present, refreshes the
 * detected thread count, and then writes the result back through save(). Other code reads the
 * current values through get(), and a failed read blocks every later write until a load reads the
 * file again.
 */
package name.modid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public class Config {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class initializes, so the path stays fixed for the whole session.
     */
    private static final File CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("threadpriorities.json").toFile();
    /**
     * Starts as defaults so get() returns usable values before any load; load() swaps in a new
     * object instead of editing this one, so a caller holding an older reference keeps the old
     * values.
     */
    private static Config instance = new Config();
    /** Set while the file on disk could not be read, so save() leaves the user's file as it is. */
    private static volatile boolean readFailed = false;

    /**
     * Each _comment_ or _info_ string is serialized next to its setting so the JSON file carries
     * its own notes; values read back from the file overwrite these strings like any other field.
     */
    public String _comment_renderThread       = "Higher values (8-10) improve FPS. Lower if server TPS drops. Default: 9";
    /**
     * Priorities are stored as given and not range-checked here; a value outside Thread's 1 to 10
     * range is only rejected when it is applied.
     */
    public int renderThreadPriority           = 9;

    public String _comment_serverThread       = "Higher values (8-10) improve TPS. Lower if client FPS drops. Default: 8";
    public int serverThreadPriority           = 8;

    public String _comment_backgroundThread   = "Handles background chunk loading and other things, if c2me is downloaded, it is recommended to put the value at about 3, because c2me handles chunk loading if downloaded, if you need faster chunk loading, change the c2meworkerpriority. Also since background priority also handles logs, it is recommended to use a log filtering mod if you put the background priority low to prevent lag spikes. Default: 6.";
    public int backgroundThreadPriority       = 6;

    public String _comment_ioThread = "Handles world saving and networking. Default: 7.";
    public int ioThreadPriority = 5;

    public String _comment_bootstrapThread = "Startup tasks only. Default: 5.";
    public int bootstrapThreadPriority = 5;

    public String _comment_c2meWorkerPriority = "Handles C2ME chunk generation workers. Default: 6.";
    /**
     * Integer rather than int so null can mean the matching mod is absent; Gson leaves null fields
     * out of its output by default, so the key disappears from the file while the mod is missing.
     */
    public Integer c2meWorkerPriority = 6;

    public String _comment_embeddiumWorkerPriority = "Handles Embeddium chunk rendering tasks, for slight performance boost, not recommended to go over 6. Default: 6.";
    public Integer embeddiumWorkerPriority = 6;

    public String _comment_enableDynamicMultithreading = "Adjusts dynamically to your cpu.";
    public boolean enableDynamicMultithreading = true;

    public String _comment_enableWatchdog = "Re-applies priorities every 5s to handle newly spawned background threads.";
    public boolean enableWatchdog = true;

    public String _info_detectedOptimalThreads = "Not editable";
    /**
     * Recomputed on every load, so an edited value in the file never survives; for example 12
     * reported processors give 12 / 2 = 6, and a single processor gives max(1, 0) = 1.
     */
    public int detectedOptimalThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);

    public static void load() {
        // Cleared first so a reload that reads the file successfully lets save() write again.
        readFailed = false;
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                Config loaded = GSON.fromJson(reader, Config.class);
                // An empty file parses to null, which keeps the current instance (defaults on
                // first run, earlier values on a reload). Fields missing from the JSON keep their
                // initializer values because Gson builds the object through the no-argument
                // constructor.
                if (loaded != null) instance = loaded;
            } catch (IOException | JsonParseException e) {
                LOGGER.error("Failed to load threadpriorities.json configuration file", e);
                readFailed = true;
            }
        }

        // If no mod list is available, both worker priorities are kept as read.
        if (ModList.get() != null) {
            if (!ModList.get().isLoaded("c2me")) instance.c2meWorkerPriority = null;
            // Embeddium and Rubidium both count as present for the chunk-render worker setting.
            if (!ModList.get().isLoaded("embeddium") && !ModList.get().isLoaded("rubidium")) instance.embeddiumWorkerPriority = null;
        }
        
        // Cập nhật số lõi CPU hiển thị vào một biến chỉ lưu trữ (Ghi vào file cho người dùng xem)
        instance.detectedOptimalThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);

        // This rewrite creates the file on first run and adds newly introduced fields. After a
        // read failure, it writes nothing until a load reads the file again.
        save(); // Lưu lại file config với các giá trị info cập nhật
    }

    /**
     * Synchronized because the watchdog thread can also call this when it first sees a worker
     * thread, while load() may run on another thread.
     */
    public static synchronized void save() {
        if (readFailed) return;
        // FileWriter truncates the file as soon as it opens, which is why the readFailed check has
        // to come before it.
        try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
            GSON.toJson(instance, writer);
        } catch (IOException e) {
            LOGGER.error("Failed to save threadpriorities.json configuration file", e);
        }
    }

    public static Config get() { return instance; }
}
