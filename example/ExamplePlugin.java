/*
 * Plugin that logs when it is enabled or disabled, and from two event handlers: one for the
 * built-in PluginEnableEvent, and one for the GreetingEvent that ExampleHost fires once plugins
 * are enabled.
 */
package example;

import nl.pelvovik.lpf.events.builtin.PluginEnableEvent;
import nl.pelvovik.lpf.plugins.annotations.PluginEvent;
import nl.pelvovik.lpf.plugins.annotations.PluginInfo;
import nl.pelvovik.lpf.plugins.plugin.Plugin;

/**
 * Example plugin, packed into a jar of its own by run.sh.
 */
@PluginInfo(name = "Greeter", author = "LPF example", version = "1.0.0")
public class ExamplePlugin extends Plugin {

    @Override
    public void onEnable() {
        getLogger().info("Enabled");
    }

    @Override
    public void onDisable() {
        getLogger().info("Disabled");
    }

    @PluginEvent
    private void onPluginEnable(PluginEnableEvent event) {
        getLogger().info("Got PluginEnableEvent for " + event.getPlugin().getConfig().getName());
    }

    /**
     * handleEvent matches handlers by the event's exact class, so this gets only GreetingEvent
     * instances and not their subclasses.
     */
    @PluginEvent
    private void onGreeting(ExampleHost.GreetingEvent event) {
        getLogger().info("Got GreetingEvent: " + event.getGreeting());
    }
}
