/*
 * Tests the lifecycle that PluginManager drives over the TestPlugins plugins. The load, enable,
 * disable and unload hooks run on LPFThreads and are recorded in ran, while event handlers run on
 * the caller's thread and record into got. It checks that out-of-order steps only warn, which
 * @PluginEvent methods register, that unloading drops them, and that a throwing handler doesn't
 * stop delivery to the others.
 */
package nl.pelvovik.lpf;

import static nl.pelvovik.lpf.TestPlugins.awaitRan;
import static nl.pelvovik.lpf.TestPlugins.got;
import static nl.pelvovik.lpf.TestPlugins.load;
import static nl.pelvovik.lpf.TestPlugins.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import nl.pelvovik.lpf.events.LPFEventHandler;
import nl.pelvovik.lpf.events.builtin.PluginDisableEvent;
import nl.pelvovik.lpf.events.builtin.PluginEnableEvent;
import nl.pelvovik.lpf.plugins.PluginManager;
import nl.pelvovik.lpf.plugins.plugin.Plugin;
import nl.pelvovik.lpf.plugins.plugin.PluginContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enabling, disabling and unloading plugins, and registering and delivering their events. */
class LifecycleAndEventsTest {

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        TestPlugins.reset();
    }

    /**
     * Handlers are called in the order of the registered-events map, so got is sorted before
     * comparing, and cleared so that the next check sees only new entries.
     */
    private static List<String> sortedGot() {
        List<String> sorted = new ArrayList<>(got);
        Collections.sort(sorted);
        got.clear();
        return sorted;
    }

    @Test
    void runsEachStepOnItsOwnThreadAndOnlyWarnsOutOfOrder() throws Exception {
        // NoInfo has no @PluginInfo, so its load fails and it stays in the manager unloaded.
        load(dir, "Alpha", "NoInfo");
        Plugin alpha = plugin("Alpha");
        // Load hooks run on their own threads, so this waits for Alpha's before enabling.
        awaitRan("Alpha LOAD");

        // NoInfo is not loaded, and the second call finds Alpha enabled: both only warn.
        PluginManager.get().enablePlugins();
        PluginManager.get().enablePlugins();
        assertTrue(alpha.isEnabled());
        assertFalse(plugin("NoInfo").isEnabled());
        // Only Alpha was enabled, and only once, so exactly one enable event was delivered.
        assertEquals(Arrays.asList("Alpha got enable Alpha"), sortedGot());
        // onEnable reads a resource from the plugin's own jar.
        awaitRan("Alpha ENABLE", "Alpha read Alpha.jar");

        // The test expects that unloading an enabled plugin leaves it loaded.
        alpha.getContainer().unloadPlugin();
        assertTrue(alpha.isLoaded());

        PluginManager.get().disablePlugins();
        assertFalse(alpha.isEnabled());
        awaitRan("Alpha DISABLE");

        PluginManager.get().unloadPlugins();
        assertFalse(alpha.isLoaded());
        // Unloading also removes every container, NoInfo's included.
        assertTrue(PluginManager.get().getPlugins().isEmpty());
        awaitRan("Alpha UNLOAD");
    }

    @Test
    void registersOnlyHandlersOfOneDirectEventAndDropsThemOnUnload() throws Exception {
        load(dir, "Alpha");
        PluginContainer alpha = plugin("Alpha").getContainer();
        // Of the five @PluginEvent methods only three register: two takes two parameters, and sub
        // takes SubPing, which doesn't directly extend LPFEvent.
        assertEquals(new HashSet<>(Arrays.asList(PluginEnableEvent.class, PluginDisableEvent.class, TestPlugins.Ping.class)),
                PluginManager.get().getRegisteredEvents().get(alpha).keySet());

        PluginManager.get().unloadPlugins();
        assertFalse(PluginManager.get().getRegisteredEvents().containsKey(alpha));
    }

    @Test
    void deliversEventsToEveryPluginsHandler() throws Exception {
        load(dir, "Alpha", "Beta");
        PluginManager.get().enablePlugins();
        // Each of the two plugins gets both enable events, which makes 2 × 2 entries.
        assertEquals(Arrays.asList("Alpha got enable Alpha", "Alpha got enable Beta", "Beta got enable Alpha", "Beta got enable Beta"),
                sortedGot());

        // Each handler cancels the ping and then throws; the other plugin still gets it.
        TestPlugins.Ping ping = new TestPlugins.Ping();
        ping.fail = true;
        LPFEventHandler.getLPFEventHandler().handleEvent(ping);
        // It stays true because each handler cancels before throwing, and handleEvent prints the
        // exception and moves on.
        assertTrue(ping.isCancelled());
        assertEquals(Arrays.asList("Alpha got ping", "Beta got ping"), sortedGot());

        PluginManager.get().disablePlugins();
        assertEquals(Arrays.asList("Alpha got disable Alpha", "Alpha got disable Beta", "Beta got disable Alpha", "Beta got disable Beta"),
                sortedGot());
    }
}
