package nl.pelvovik.lpf.plugins.plugin;

import nl.pelvovik.lpf.exceptions.InvalidPluginException;

/**
 * Holds one plugin for the PluginManager.
 */
public class PluginContainer {

    private final Plugin plugin;

    /**
     * @param plugin to hold
     * @throws InvalidPluginException if plugin is null, as the loaders give it when a jar holds no plugin
     */
    public PluginContainer(Plugin plugin) throws InvalidPluginException {
        if (plugin == null) throw new InvalidPluginException("No class directly extending Plugin was found.");
        this.plugin = plugin;
        plugin.setContainer(this);
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void loadPlugin() throws InvalidPluginException {
        plugin.load();
    }

    public void enablePlugin() {
        plugin.enable();
    }

    public void disablePlugin() {
        plugin.disable();
    }

    public void unloadPlugin() {
        plugin.unload();
    }
}
