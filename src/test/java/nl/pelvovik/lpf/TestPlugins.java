package nl.pelvovik.lpf;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;

import nl.pelvovik.lpf.events.Cancellable;
import nl.pelvovik.lpf.events.LPFEvent;
import nl.pelvovik.lpf.plugins.PluginManager;
import nl.pelvovik.lpf.plugins.loaders.impl.FilePluginLoader;
import nl.pelvovik.lpf.plugins.plugin.Plugin;
import nl.pelvovik.lpf.plugins.plugin.PluginContainer;
import nl.pelvovik.lpf.plugins.threads.LPFThread;

/**
 * Plugin jars for the tests. The plugin classes are compiled once, outside the test class path, so
 * that each is found only in the jar it is packed into.
 */
public final class TestPlugins {

    /** What the plugins' onLoad, onEnable, onDisable and onUnload ran, on their threads: "Alpha LOAD". */
    public static final BlockingQueue<String> ran = new LinkedBlockingQueue<>();
    /** What the plugins' event handlers got, on the caller's thread: "Alpha got enable Beta". */
    public static final List<String> got = new CopyOnWriteArrayList<>();

    private static final String[][] PLUGINS = {
            {"Alpha", "@PluginInfo(name = \"Alpha\", author = \"Ann\", version = \"1.0.2\")"},
            {"Beta", "@PluginInfo(name = \"Beta\", author = \"Bob\", version = \"2.1\")"},
            {"NoInfo", ""},
            {"BadVersion", "@PluginInfo(name = \"BadVersion\", author = \"Cy\", version = \"one\")"},
            {"Gamma", "@PluginInfo(name = \"Gamma\", author = \"Gil\", version = \"3\")"}};
    private static final String SOURCE = "package p;\n"
            + "import nl.pelvovik.lpf.TestPlugins;\n"
            + "import nl.pelvovik.lpf.events.builtin.*;\n"
            + "import nl.pelvovik.lpf.plugins.annotations.*;\n"
            + "import nl.pelvovik.lpf.plugins.plugin.Plugin;\n"
            + "%s public class %s extends Plugin {\n"
            + "  public void onLoad() { TestPlugins.ran(this); }\n"
            + "  public void onEnable() { TestPlugins.ran(this); TestPlugins.read(this); }\n"
            + "  public void onDisable() { TestPlugins.ran(this); }\n"
            + "  public void onUnload() { TestPlugins.ran(this); }\n"
            + "  @PluginEvent private void enabled(PluginEnableEvent e) { TestPlugins.got(this, \"enable \" + e.getPlugin().getConfig().getName()); }\n"
            + "  @PluginEvent void disabled(PluginDisableEvent e) { TestPlugins.got(this, \"disable \" + e.getPlugin().getConfig().getName()); }\n"
            + "  @PluginEvent public void ping(TestPlugins.Ping p) { TestPlugins.got(this, \"ping\"); p.setCancelled(true); if (p.fail) throw new IllegalStateException(\"fails as asked\"); }\n"
            + "  @PluginEvent void two(TestPlugins.Ping a, TestPlugins.Ping b) { }\n"
            + "  @PluginEvent void sub(TestPlugins.SubPing p) { }\n"
            + "}\n";
    private static final Path CLASSES;

    static {
        try {
            Path sources = Files.createTempDirectory("lpf-plugin-sources");
            CLASSES = Files.createTempDirectory("lpf-plugin-classes");
            String classPath = Paths.get(Plugin.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    + File.pathSeparator + Paths.get(TestPlugins.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<String> args = new ArrayList<>(Arrays.asList("-d", CLASSES.toString(), "-cp", classPath));
            for (String[] plugin : PLUGINS) {
                Path source = sources.resolve(plugin[0] + ".java");
                Files.write(source, String.format(SOURCE, plugin[1], plugin[0]).getBytes("UTF-8"));
                args.add(source.toString());
            }
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
                throw new IllegalStateException("The test plugins don't compile.");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TestPlugins() {
    }

    /** A host's own event, which every plugin's handler cancels and, when asked to, then fails. */
    public static class Ping extends LPFEvent implements Cancellable {
        public boolean fail;
        private boolean cancelled;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void setCancelled(boolean cancel) {
            cancelled = cancel;
        }
    }

    /** Does not directly extend LPFEvent, so no handler may take it. */
    public static class SubPing extends Ping {
    }

    public static void ran(Plugin plugin) {
        ran.add(plugin.getConfig().getName() + " " + ((LPFThread) Thread.currentThread()).getType());
    }

    public static void got(Plugin plugin, String what) {
        got.add(plugin.getConfig().getName() + " got " + what);
    }

    /** Adds to ran what the p/info.txt that the plugin's class loader finds holds, or why it can't be read. */
    public static void read(Plugin plugin) {
        String text;
        try (Scanner in = new Scanner(plugin.getClass().getResourceAsStream("info.txt"), "UTF-8")) {
            text = in.nextLine();
        } catch (RuntimeException e) {
            text = e.toString();
        }
        ran.add(plugin.getConfig().getName() + " read " + text);
    }

    /**
     * Packs the named plugin classes (none for a jar without a plugin) into a jar at target, beside
     * a p/info.txt that holds the jar's file name.
     */
    public static File jar(Path target, String... classNames) throws IOException {
        Files.createDirectories(target.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(target), new Manifest())) {
            out.putNextEntry(new JarEntry("p/info.txt"));
            out.write(target.getFileName().toString().getBytes("UTF-8"));
            for (String name : classNames) {
                out.putNextEntry(new JarEntry("p/" + name + ".class"));
                out.write(Files.readAllBytes(CLASSES.resolve("p/" + name + ".class")));
            }
        }
        return target.toFile();
    }

    /** Packs each named plugin class into a jar of its own in dir, and loads dir as a host does. */
    public static void load(Path dir, String... classNames) throws IOException {
        for (String name : classNames) jar(dir.resolve(name + ".jar"), name);
        PluginManager.get().loadPlugins(new FilePluginLoader(Collections.emptyList(), dir.toFile(), false));
    }

    /** Waits until the plugins' threads have run all of expected; anything else they ran is passed over. */
    public static void awaitRan(String... expected) throws InterruptedException {
        Set<String> missing = new HashSet<>(Arrays.asList(expected));
        while (!missing.isEmpty()) {
            String next = ran.poll(10, TimeUnit.SECONDS);
            assertNotNull(next, "Still waiting for " + missing);
            missing.remove(next);
        }
    }

    /** The plugin classes in the PluginManager, "unloaded " before those not loaded. */
    public static Set<String> plugins() {
        Set<String> names = new TreeSet<>();
        for (PluginContainer pc : PluginManager.get().getPlugins())
            names.add((pc.getPlugin().isLoaded() ? "" : "unloaded ") + pc.getPlugin().getClass().getSimpleName());
        return names;
    }

    public static Plugin plugin(String className) {
        for (PluginContainer pc : PluginManager.get().getPlugins())
            if (pc.getPlugin().getClass().getSimpleName().equals(className)) return pc.getPlugin();
        throw new AssertionError(className + " is not in the PluginManager");
    }

    /** Leaves the PluginManager empty for the next test. */
    public static void reset() {
        PluginManager.get().disablePlugins();
        PluginManager.get().unloadPlugins();
        got.clear();
    }
}
