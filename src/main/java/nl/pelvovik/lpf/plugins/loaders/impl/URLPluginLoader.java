package nl.pelvovik.lpf.plugins.loaders.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelvovik.lpf.exceptions.InvalidPluginException;
import nl.pelvovik.lpf.plugins.loaders.IPluginLoader;
import nl.pelvovik.lpf.plugins.plugin.Plugin;
import nl.pelvovik.lpf.plugins.plugin.PluginContainer;

/**
 * Loads plugins from the .jar files that URLs name, such as file: and http: URLs. <br><br>
 * This class handles plugin loading on a single thread, one URL after another.
 */
public class URLPluginLoader implements IPluginLoader {

    protected final URL[] urls;
    protected boolean running;
    private final List<URL> classloaderUrls;

    public URLPluginLoader(List<URL> classloaderUrls, URL... urls) {
        this.classloaderUrls = classloaderUrls;
        this.urls = urls;
    }

    @Override
    public Set<PluginContainer> loadPlugins() {
        return loadPlugins(urls);
    }

    public Set<PluginContainer> loadPlugins(URL... urls) {
        if (!running) {
            running = true;
            Set<PluginContainer> loaded = new HashSet<>();
            // A URL that fails to load or holds no plugin is printed and skipped.
            for (URL url : urls) {
                try {
                    loaded.add(new PluginContainer(getPlugin(url)));
                } catch (InvalidPluginException | IOException e) {
                    e.printStackTrace();
                }
            }
            running = false;
            return loaded;
        } else {
            System.err.print("A plugin loader instance is already running!");
        }
        return Collections.emptySet();
    }

    /**
     * Loads a {@link Plugin} from the jar that a URL names, by the rules of {@link FilePluginLoader#loadPlugin(File)}.
     *
     * @param url of the jar
     * @return The plugin instance that was found, or null if no plugin was found.
     * @throws InvalidPluginException Thrown if the jar is not a valid plugin.
     * @throws IOException Thrown if the URL can't be read.
     */
    protected Plugin getPlugin(URL url) throws InvalidPluginException, IOException {
        // The jar is read into a temporary file, which the plugin's class loader reads its
        // resources from until the program exits.
        File jar = File.createTempFile("lpf-plugin", ".jar");
        jar.deleteOnExit();
        try (InputStream in = url.openStream()) {
            Files.copy(in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FilePluginLoader(classloaderUrls, jar.getParentFile(), false).loadPlugin(jar);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public List<URL> getClassloaderUrls() {
        return classloaderUrls;
    }
}
