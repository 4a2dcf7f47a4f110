package nl.pelvovik.lpf.events;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import nl.pelvovik.lpf.plugins.PluginManager;
import nl.pelvovik.lpf.plugins.plugin.PluginContainer;

/**
 * Delivers events to the methods that plugins registered for them.
 */
public class LPFEventHandler {

    private static LPFEventHandler instance;

    private LPFEventHandler() {
    }

    /**
     * Get current event handler instance
     *
     * @return Event handler instance
     */
    public static LPFEventHandler getLPFEventHandler() {
        return instance == null ? (instance = new LPFEventHandler()) : instance;
    }

    /**
     * Call every registered handler for the event's class with the event. A handler that throws is
     * printed, and the others still get the event.
     *
     * @param event to deliver
     */
    public void handleEvent(LPFEvent event) {
        for (Map.Entry<PluginContainer, HashMap<Class<? extends LPFEvent>, Method>> entry : PluginManager.get().getRegisteredEvents().entrySet()) {
            Method method = entry.getValue().get(event.getClass());
            if (method == null) continue;
            try {
                // Handlers may be private.
                method.setAccessible(true);
                method.invoke(entry.getKey().getPlugin(), event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
