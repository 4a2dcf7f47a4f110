/*
 * Contract for plugin loaders: load plugins as containers, report an active load, and expose
 * classloader URLs.
 */
package nl.pelvovik.lpf.plugins.loaders;

import java.net.URL;
import java.util.List;
import java.util.Set;

import nl.pelvovik.lpf.plugins.plugin.PluginContainer;

public interface IPluginLoader {

    Set<PluginContainer> loadPlugins();

    boolean isRunning();

    List<URL> getClassloaderUrls();
}
