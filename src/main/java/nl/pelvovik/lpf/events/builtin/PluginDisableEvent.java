package nl.pelvovik.lpf.events.builtin;

import nl.pelvovik.lpf.events.LPFEvent;
import nl.pelvovik.lpf.plugins.plugin.Plugin;

/**
 * Represents the event that is triggered when a plugin is disabled.
 */
public class PluginDisableEvent extends LPFEvent {

    private static final long serialVersionUID = 1L;

    private final Plugin plugin;

    public PluginDisableEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
