package example;

import java.io.File;
import java.util.Collections;

import nl.pelvovik.lpf.events.LPFEvent;
import nl.pelvovik.lpf.events.LPFEventHandler;
import nl.pelvovik.lpf.logging.LPFLogger;
import nl.pelvovik.lpf.plugins.PluginManager;
import nl.pelvovik.lpf.plugins.loaders.impl.FilePluginLoader;
import nl.pelvovik.lpf.plugins.plugin.PluginConfig;
import nl.pelvovik.lpf.plugins.plugin.PluginContainer;

/**
 * Example host program: loads the plugin jars in the folder given as its argument, enables them,
 * fires one event of its own, then disables and unloads them.
 */
public class ExampleHost {

    /**
     * The host's own event, which plugins can handle with a @PluginEvent method.
     */
    public static class GreetingEvent extends LPFEvent {

        private static final long serialVersionUID = 1L;

        private final String greeting;

        public GreetingEvent(String greeting) {
            this.greeting = greeting;
        }

        public String getGreeting() {
            return greeting;
        }
    }

    public static void main(String[] args) {
        LPFLogger log = LPFLogger.getLogger("Example host");
        PluginManager manager = PluginManager.get();
        manager.loadPlugins(new FilePluginLoader(Collections.emptyList(), new File(args[0]), true));
        for (PluginContainer pc : manager.getPlugins()) {
            PluginConfig config = pc.getPlugin().getConfig();
            // A plugin whose load failed has no config.
            if (config != null)
                log.info("Loaded " + config.getName() + " " + config.getVersion() + " by " + config.getAuthor());
        }
        manager.enablePlugins();
        LPFEventHandler.getLPFEventHandler().handleEvent(new GreetingEvent("Hello from the host"));
        manager.disablePlugins();
        manager.unloadPlugins();
        // The JVM exits once the plugins' own threads have finished.
    }
}
