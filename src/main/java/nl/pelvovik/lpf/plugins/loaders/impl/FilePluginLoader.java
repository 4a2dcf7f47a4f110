package nl.pelvovik.lpf.plugins.loaders.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.pelvovik.lpf.exceptions.InvalidPluginException;
import nl.pelvovik.lpf.plugins.loaders.IPluginLoader;
import nl.pelvovik.lpf.plugins.plugin.Plugin;
import nl.pelvovik.lpf.plugins.plugin.PluginContainer;

/**
 * Loads plugins from the .jar files found in a directory. <br><br>
 * This class handles plugin loading on a single thread.
 */
public class FilePluginLoader implements IPluginLoader {

    private final File directory;
    private final boolean subDirs;
    private boolean running;
    private List<URL> classloaderUrls;

    public FilePluginLoader(List<URL> classloaderUrls, final File directory, final boolean checkSubDirectories) throws IllegalArgumentException {
        // The directory is only checked here, not when loadPlugins(File, boolean) gets another
        // directory.
        if (!directory.isDirectory())
            throw new IllegalArgumentException("\"" + directory.getAbsolutePath() + "\" is not a directory.");
        this.directory = directory;
        this.subDirs = checkSubDirectories;
        this.classloaderUrls = classloaderUrls;

    }

    @Override
    public Set<PluginContainer> loadPlugins() {
        return loadPlugins(directory, subDirs);
    }

    public Set<PluginContainer> loadPlugins(File directory, boolean checkSubDirectories) {
        if (!running) {
            running = true;
            try {
                Set<PluginContainer> loaded = new HashSet<>();
                // search calls the callback once, on this thread, before it returns, so loaded is
                // already filled here. A jar that fails to load is printed and skipped.
                search(plugins -> {
                    for (File f : plugins) {
                        try {
                            PluginContainer pc = new PluginContainer(loadPlugin(f));
                            loaded.add(pc);
                        } catch (InvalidPluginException | IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Cleared inside the callback because search only returns after it. If search
                    // throws, the catch below clears it instead.
                    running = false;
                }, directory, checkSubDirectories);
                return loaded;
            } catch (Exception e) {
                e.printStackTrace();
                running = false;
            }
        } else {
            System.err.print("A plugin loader instance is already running!");
        }
        return Collections.emptySet();
    }

    /**
     * Loads a {@link Plugin} from an input {@link File}.
     *
     * @param file The file to load the plugin from. The file will be opened
     *             with {@link JarFile#JarFile(File)} and searched for a class
     *             that directly extends {@link Plugin}, which is then
     *             constructed with its no-argument constructor.
     * @return The plugin instance that was found, or null if no plugin was found.
     * @throws InvalidPluginException Thrown if the specified file is not a valid plugin.
     */
    public Plugin loadPlugin(File file) throws InvalidPluginException, IOException {
        // A missing file gives FileNotFoundException. An existing file that is not a regular .jar
        // gives InvalidPluginException.
        if (!file.exists())
            throw new FileNotFoundException(file.getAbsolutePath() + " doesn't exist.");
        if (!file.isFile() || !file.getName().endsWith(".jar"))
            throw new InvalidPluginException(file.getAbsolutePath() + " isn't a Jar file.");

        // Stays null if no class directly extends Plugin. If several do, each is constructed and
        // the last one in entry order is returned.
        Plugin plugin = null;

        try (JarFile jarFile = new JarFile(file)) {
            Enumeration<JarEntry> e = jarFile.entries();

            // Copy the given array of URLs to a new larger array
            URL[] urls = Arrays.copyOf(classloaderUrls.toArray(new URL[0]), classloaderUrls.size() + 1);

            // Append the plugin url to the remaining space
            urls[urls.length - 1] = new URL("jar:file:" + file.getAbsolutePath() + "!/");

            // The URLClassLoader is used to parse the input file for plugins. It stays open, as the
            // plugin loads its resources, and any class not loaded yet, through it.
            URLClassLoader cl = URLClassLoader.newInstance(urls, Plugin.class.getClassLoader());

            // The classloader URLs come first and the jar is appended last. Plugin's own
            // loader is the parent, so the superclass check below compares against that same
            // Plugin class object.
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                // Directory entries and resources such as the manifest are skipped.
                if (je.isDirectory() || !je.getName().endsWith(".class")) continue;

                // Load the class
                String className = je.getName().substring(0, je.getName().length() - 6);  // Cut off .class
                // For example, "com/example/Main.class" becomes "com.example.Main".
                className = className.replace('/', '.');
                // Every class in the jar is loaded, not only the plugin. One class that fails
                // to load rejects the whole jar.
                Class<?> c = cl.loadClass(className);

                // Check the superclass of the loaded class to decide what to do
                // If Class.getSuperclass() is nl.pelvovik.lpf.plugins.plugin.Plugin it is valid
                if (c.getSuperclass() == Plugin.class) {
                    // Construct the plugin
                    plugin = (Plugin) c.getConstructor().newInstance();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including one thrown by the plugin constructor, ends up as this
            // exception. The cause is only printed.
            throw new InvalidPluginException("null");
        }

        return plugin;
    }

    public void search(Callback callback, File directory, boolean subDirs) throws IOException {
        List<File> pluginsFound = new ArrayList<>();

        // walk descends into all subdirectories, while list reads only the top level. Only regular
        // files are kept. The stream holds the directories open until it is closed.
        List<File> f;
        try (Stream<Path> files = subDirs ? Files.walk(directory.toPath()) : Files.list(directory.toPath())) {
            f = files.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
        }
        f.stream().filter(file -> file.getName().endsWith(".jar")).forEach(pluginsFound::add);

        // Called even when no jars were found, with an empty list.
        callback.onFinish(pluginsFound);
    }

    public final File getDirectory() {
        return directory;
    }

    public final boolean isSubDirs() {
        return subDirs;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public List<URL> getClassloaderUrls() {
        return classloaderUrls;
    }

    /**
     * Receives the jar files found by search, in one call.
     */
    public interface Callback {

        void onFinish(List<File> files);
    }
}
