package nl.pelvovik.lpf.plugins;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import nl.pelvovik.lpf.events.LPFEvent;
import nl.pelvovik.lpf.exceptions.InvalidLPFEventException;
import nl.pelvovik.lpf.exceptions.InvalidPluginException;
import nl.pelvovik.lpf.plugins.annotations.LoggerSettings;
import nl.pelvovik.lpf.plugins.annotations.PluginEvent;
import nl.pelvovik.lpf.plugins.loaders.IPluginLoader;
import nl.pelvovik.lpf.plugins.plugin.Plugin;
import nl.pelvovik.lpf.plugins.plugin.PluginContainer;

import org.jetbrains.annotations.NotNull;

/**
 * This class manages all plugins and their respective events.
 */
@LoggerSettings(displayName = "LPF Plugin Manager")
public class PluginManager {

    private static PluginManager instance;
    private final ConcurrentLinkedQueue<PluginContainer> plugins;
    private final Map<PluginContainer, HashMap<Class<? extends LPFEvent>, Method>> registeredEvents = new HashMap<>();

    private PluginManager() {
        plugins = new ConcurrentLinkedQueue<>();
    }

    /**
     * Get current plugin manager instance
     *
     * @return Plugin manager instance
     */
    public static PluginManager get() {
        // Lazy singleton without synchronization; the first call creates the instance.
        return instance == null ? (instance = new PluginManager()) : instance;
    }

    /**
     * Get all methods defined in the class and its superclasses that are annotated with the given annotation.
     *
     * @see PluginEvent
     */
    @NotNull
    public static List<Method> getMethodsAnnotatedWith(final Class<?> type, final Class<? extends Annotation> annotation) {
        List<Method> methods = new ArrayList<>();
        // getDeclaredMethods omits inherited methods, hence the walk up the superclasses; Object's
        // methods are never scanned. type must be a class, since an interface's getSuperclass is
        // null.
        for (Class<?> klass = type; klass != Object.class; klass = klass.getSuperclass()) {
            Arrays.stream(klass.getDeclaredMethods()).filter(method -> method.isAnnotationPresent(annotation)).forEach(methods::add);
        }
        return methods;
    }

    /**
     * Get all plugins loaded in LPF.
     *
     * @return plugins
     */
    public ConcurrentLinkedQueue<PluginContainer> getPlugins() {
        return plugins;
    }

    /**
     * Register all event listeners for this plugin.
     *
     * @param plugin to get event listeners from
     */
    public void registerEvents(@NotNull final Plugin plugin) {
        for (PluginContainer pc : plugins) {
            // Only the first container with a matching ID is registered; break ends the search.
            if (plugin.getId() == pc.getPlugin().getId()) {
                final HashMap<Class<? extends LPFEvent>, Method> methods = new HashMap<>();
                for (final Method method : getMethodsAnnotatedWith(plugin.getClass(), PluginEvent.class)) {
                    try {
                        Parameter[] p = method.getParameters();
                        if (p.length != 1) {
                            StringBuilder s = new StringBuilder();
                            for (Parameter par : p)
                                s.append(par.getType().getSimpleName()).append(" ").append(par.getName()).append(", ");
                            // Drops the trailing separator: "int a, String b, " becomes "int a,
                            // String b".
                            if (s.length() > 0) s = new StringBuilder(s.toString().trim().substring(0, s.length() - 2));
                            throw new InvalidLPFEventException(String.format(
                                    "%s(%s) should only use one parameter directly extending superclass LPFEvent", method.getName(), s
                            ));
                        } else if (p[0].getType().getSuperclass() != LPFEvent.class) {
                            // Only direct subclasses of LPFEvent qualify; a subclass of another
                            // event class is rejected.
                            throw new InvalidLPFEventException(String.format(
                                    "The parameter in %s(%s %s) should only directly extend superclass LPFEvent",
                                    method.getName(), p[0].getType().getSimpleName(), p[0].getName()
                            ));
                        }
                        // One method per event type; a later method for the same type replaces the
                        // earlier one.
                        methods.put(p[0].getType().asSubclass(LPFEvent.class), method);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                // A plugin without valid handlers gets no entry.
                if (methods.size() > 0) registeredEvents.put(pc, methods);
                break;
            }
        }
    }

    /**
     * Load all plugins inside the plugin loader.
     *
     * @param loader to load
     */
    public void loadPlugins(@NotNull final IPluginLoader loader) {
        // Appends; loading the same plugins twice keeps both copies.
        for (PluginContainer pc : loader.loadPlugins()) {
            // Added first: Plugin.load registers the plugin's events, and registerEvents finds it
            // only among the plugins. A load that fails is printed and the plugin stays unloaded.
            plugins.add(pc);
            try {
                pc.loadPlugin();
            } catch (InvalidPluginException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enable all plugins.
     */
    public void enablePlugins() {
        for (PluginContainer pc : plugins) {
            try {
                // An UnsupportedOperationException from one plugin does not stop the rest; any
                // other exception ends the loop.
                pc.enablePlugin();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disable all plugins.
     */
    public void disablePlugins() {
        for (PluginContainer pc : plugins) {
            try {
                pc.disablePlugin();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unload all plugins and clear the plugin list.
     */
    public void unloadPlugins() {
        for (PluginContainer pc : plugins) {
            try {
                pc.unloadPlugin();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
        plugins.clear();
    }

    /**
     * @return Plugins that are currently registered for events.
     */
    public final Map<PluginContainer, HashMap<Class<? extends LPFEvent>, Method>> getRegisteredEvents() {
        return registeredEvents;
    }
}
