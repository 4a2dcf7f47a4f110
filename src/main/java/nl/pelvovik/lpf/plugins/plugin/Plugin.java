package nl.pelvovik.lpf.plugins.plugin;

import nl.pelvovik.lpf.events.LPFEventHandler;
import nl.pelvovik.lpf.events.builtin.PluginDisableEvent;
import nl.pelvovik.lpf.events.builtin.PluginEnableEvent;
import nl.pelvovik.lpf.exceptions.InvalidPluginException;
import nl.pelvovik.lpf.logging.LPFLogger;
import nl.pelvovik.lpf.plugins.PluginManager;
import nl.pelvovik.lpf.plugins.annotations.PluginInfo;
import nl.pelvovik.lpf.plugins.threads.LPFThread;

public abstract class Plugin {

    /**
     * Shared by all Plugin subclasses. Ids start at 0 and grow by one for each constructed
     * instance.
     */
    private static Integer idCounter = 0;
    private final Integer id;
    private PluginConfig config;
    private transient PluginContainer container;
    private boolean enabled;
    private boolean loaded;
    private boolean eventsRegistered;

    protected Plugin() {
        // The id is read before the increment, so the first plugin gets 0. Loaders construct
        // plugins on several threads at once, so no two may read the same id.
        synchronized (Plugin.class) {
            this.id = idCounter;
            ++idCounter;
        }
    }

    /**
     * Runs the plugin's load code.
     */
    public void onLoad() {

    }

    /**
     * Runs the plugin's unload code.
     */
    public void onUnload() {
    }

    /**
     * Runs the plugin's enable code.
     */
    public abstract void onEnable();

    /**
     * Runs the plugin's disable code.
     */
    public abstract void onDisable();

    protected final void load() throws InvalidPluginException {
        if (loaded) {
            LPFLogger.getLogger(this).warning("Plugin " + config.getName() + " failed to load: Plugin was already loaded.");
            return;
        }

        // Read before onLoad starts, so a missing @PluginInfo throws here and the plugin stays
        // unloaded.
        this.config = loadConfig();

        // Load plugin in own thread
        LPFThread thread = new LPFThread(this::onLoad, LPFThread.ThreadType.LOAD);
        // onLoad runs on its own thread. Nothing waits for it, so it may still be running while
        // events are registered and after load returns.
        thread.start();

        // If starting the thread and loading the plugin haven't failed the plugin is now considered loaded.
        this.loaded = true;

        // Register events if the plugin's config asks for it
        try {
            // registerEvents throws unless loaded is true, so the flag must be set first. On
            // failure only the flag is reverted, because onLoad has already been started.
            if (config.shouldRegisterEvents()) registerEvents();
        } catch (IllegalStateException e) {
            // Log error
            e.printStackTrace();

            // Undo loading
            this.loaded = false;
        }
    }

    private PluginConfig loadConfig() throws InvalidPluginException {

        // Search the @PluginInfo annotation in the plugin's class and decide what to do next.
        Class<? extends Plugin> clazz = this.getClass();
        if (clazz.isAnnotationPresent(PluginInfo.class)) {
            // Create the plugin's config.
            PluginInfo info = clazz.getAnnotation(PluginInfo.class);
            return PluginConfig.createConfig(info.name(), info.author(), Version.getVersion(info.version()));

        } else
            throw new InvalidPluginException("Plugin (instanceId=" + this.id + ") failed to load: @PluginInfo annotation not present.");
    }

    protected final void registerEvents() {
        // Registering twice only logs a warning. Registering before load throws instead.
        if (eventsRegistered) {
            this.getLogger().warning("Plugin (instanceId=" + this.id + ") failed to register event listeners: Events already registered.");
            return;
        }

        if (!loaded)
            throw new IllegalStateException("Plugin (instanceId=" + this.id + ") failed to register event listeners: Plugin not loaded yet.");

        // Register events with the PluginManager
        PluginManager.get().registerEvents(this);

        // Plugin is now considered to have register it's events.
        eventsRegistered = true;
    }


    public final void unload() {
        // A plugin must be disabled before it can be unloaded. Unloading twice only logs a
        // warning.
        if (enabled) {
            LPFLogger.getLogger(this).warning("Plugin (name=" + config.getName() + ") failed to unload: Plugin needs to be disabled first.");
            return;
        }

        if (!loaded) {
            LPFLogger.getLogger(this).warning("Plugin (instanceId=" + this.id + ") failed to unload: Plugin was already unloaded.");
            return;
        }

        // Unload plugins in it's own thread
        LPFThread thread = new LPFThread(this::onUnload, LPFThread.ThreadType.UNLOAD);
        thread.start();

        // Remove the plugin's registered events from the PluginManager if they were registered
        if (eventsRegistered) {
            // int == Integer unboxes, so ids are compared by value. The loop stops right after the
            // removal, so the key set iterator is never advanced after the map changed.
            for (PluginContainer pc : PluginManager.get().getRegisteredEvents().keySet())
                if (pc.getPlugin().getId() == id) {
                    PluginManager.get().getRegisteredEvents().remove(pc);
                    break;
                }
            eventsRegistered = false;
        }
        loaded = false;
    }

    public final void enable() {
        if (!loaded) {
            LPFLogger.getLogger(this).warning("Plugin (instanceId=" + this.id + ") failed to enable: Plugin not loaded yet.");
            return;
        }

        // The enable event fires before onEnable starts. enabled becomes true right away, without
        // waiting for onEnable.
        if (enabled) {
            LPFLogger.getLogger(this).warning("Plugin " + config.getName() + " failed to enable: Plugin already enabled.");
            return;
        }

        // Fire PluginEnableEvent before enabling.
        LPFEventHandler.getLPFEventHandler().handleEvent(new PluginEnableEvent(this));


        // Enable plugins in it's own thread
        LPFThread thread = new LPFThread(this::onEnable, LPFThread.ThreadType.ENABLE);
        thread.start();

        // Update enable status.
        enabled = true;
    }


    public final void disable() {
        if (!loaded) {
            LPFLogger.getLogger(this).warning("Plugin (instanceId=" + this.id + ") failed to disable: Plugin not loaded yet.");
            return;
        }

        // The disable event fires before onDisable starts. enabled becomes false right away,
        // without waiting for onDisable.
        if (!enabled) {
            LPFLogger.getLogger(this).warning("Plugin " + config.getName() + " failed to disable: Plugin already disabled.");
            return;
        }

        // Fire PluginDisableEvent before thread creation.
        LPFEventHandler.getLPFEventHandler().handleEvent(new PluginDisableEvent(this));


        // Disable plugins in it's own thread
        LPFThread thread = new LPFThread(this::onDisable, LPFThread.ThreadType.DISABLE);
        thread.start();

        // Update enable status.
        enabled = false;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isEventsRegistered() {
        return eventsRegistered;
    }

    public final int getId() {
        return id;
    }

    /**
     * Only allows the plugin to retrieve it's own logger.
     *
     * @return the plugin's own LPFLogger
     */
    protected final LPFLogger getLogger() {
        // Protected and final, so subclasses can reach only the logger for their own instance.
        return LPFLogger.getLogger(this);
    }

    public PluginConfig getConfig() {
        return config;
    }

    public PluginContainer getContainer() {
        return container;
    }

    protected void setContainer(PluginContainer container) {
        this.container = container;
    }
}
