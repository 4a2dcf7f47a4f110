package nl.pelvovik.lpf.events.builtin;

import nl.pelvovik.lpf.events.LPFEvent;
import nl.pelvovik.lpf.plugins.plugin.Plugin;

/**
 * Represents the event that is triggered when a plugin is enabled.
 */
public class PluginEnableEvent extends LPFEvent {

    private static final long serialVersionUID = 8420473484216588479L;

    private final Plugin plugin;

    /**
     * The plugin is stored as given; a null argument is not rejected here.
     */
    public PluginEnableEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
