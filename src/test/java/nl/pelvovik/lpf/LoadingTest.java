/*
 * Tests loading plugin jars with FilePluginLoader, URLPluginLoader and AsyncURLPluginLoader,
 * unique ids for plugins made on several threads, and reading @PluginInfo into a PluginConfig.
 * TestPlugins builds the jars in a temp directory, which a local HttpServer also serves by request
 * path for http: URLs. After each test all plugins are unloaded and the server is stopped.
 */
package nl.pelvovik.lpf;

import static nl.pelvovik.lpf.TestPlugins.awaitRan;
import static nl.pelvovik.lpf.TestPlugins.jar;
import static nl.pelvovik.lpf.TestPlugins.plugins;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.sun.net.httpserver.HttpServer;
import nl.pelvovik.lpf.plugins.PluginManager;
import nl.pelvovik.lpf.plugins.loaders.impl.AsyncURLPluginLoader;
import nl.pelvovik.lpf.plugins.loaders.impl.FilePluginLoader;
import nl.pelvovik.lpf.plugins.loaders.impl.URLPluginLoader;
import nl.pelvovik.lpf.plugins.plugin.Plugin;
import nl.pelvovik.lpf.plugins.plugin.PluginConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading plugin jars from a directory and from URLs, and reading their @PluginInfo. */
class LoadingTest {

    @TempDir
    Path dir;
    private HttpServer server;

    @AfterEach
    void reset() {
        TestPlugins.reset();
        if (server != null) server.stop(0);
    }

    private static TreeSet<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    @Test
    void loadsEveryPluginJarInADirectoryAndSkipsTheRest() throws Exception {
        jar(dir.resolve("alpha.jar"), "Alpha");
        jar(dir.resolve("sub/beta.jar"), "Beta");
        jar(dir.resolve("none.jar"));
        // Four jars: two hold a plugin, one holds only info.txt, and one isn't a jar at all.
        Files.write(dir.resolve("broken.jar"), new byte[] {1, 2, 3});

        // false searches only dir itself, so sub/beta.jar is missed; none.jar and broken.jar leave
        // nothing in the manager.
        PluginManager.get().loadPlugins(new FilePluginLoader(Collections.emptyList(), dir.toFile(), false));
        assertEquals(set("Alpha"), plugins());
        PluginManager.get().unloadPlugins();

        PluginManager.get().loadPlugins(new FilePluginLoader(Collections.emptyList(), dir.toFile(), true));
        assertEquals(set("Alpha", "Beta"), plugins());
        awaitRan("Alpha LOAD", "Beta LOAD");

        // The loader's folder must be a directory, so a jar file's path throws.
        assertThrows(IllegalArgumentException.class,
                () -> new FilePluginLoader(Collections.emptyList(), dir.resolve("alpha.jar").toFile(), false));
    }

    /** A file: URL of Alpha's jar, an http: URL of Beta's, and a file: URL of a jar without a plugin. */
    private URL[] urls() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back below through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The path without its leading slash names a file in dir, so /beta.jar serves
            // dir/beta.jar.
            byte[] body = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        jar(dir.resolve("beta.jar"), "Beta");
        // Alpha and the jar without a plugin are given as file: URLs, and only Beta goes over
        // HTTP.
        return new URL[] {jar(dir.resolve("alpha.jar"), "Alpha").toURI().toURL(),
                new URL("http", server.getAddress().getHostString(), server.getAddress().getPort(), "/beta.jar"),
                jar(dir.resolve("none.jar")).toURI().toURL()};
    }

    @Test
    void loadsPluginJarsFromUrlsOneAfterAnother() throws Exception {
        // The jar without a plugin gives null, which PluginContainer turns into
        // InvalidPluginException; the loader prints it and goes on, leaving Alpha and Beta.
        PluginManager.get().loadPlugins(new URLPluginLoader(Collections.emptyList(), urls()));
        assertEquals(set("Alpha", "Beta"), plugins());
        awaitRan("Alpha LOAD", "Beta LOAD");
        // Each plugin still reads a resource from its own jar once it is loaded.
        PluginManager.get().enablePlugins();
        // Each plugin runs from a temp copy of its jar, yet info.txt still holds the name the jar
        // was written under, which shows that each class loader reads its own jar.
        awaitRan("Alpha read alpha.jar", "Beta read beta.jar");
    }

    @Test
    void loadsPluginJarsFromUrlsOnAThreadPool() throws Exception {
        AsyncURLPluginLoader loader = new AsyncURLPluginLoader(Collections.emptyList(), urls());
        PluginManager.get().loadPlugins(loader);
        // Stops the pool from taking new work; the assertion below expects loadPlugins to have
        // returned with both plugins already in.
        loader.getExecutor().shutdown();
        assertEquals(set("Alpha", "Beta"), plugins());
        awaitRan("Alpha LOAD", "Beta LOAD");
    }

    @Test
    void givesPluginsMadeOnSeveralThreadsEachTheirOwnId() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // 100000 anonymous plugins are made on four threads at once, and each returns its id.
        List<Callable<Integer>> make = Collections.nCopies(100000, () -> new Plugin() {
            public void onEnable() {
            }

            public void onDisable() {
            }
        }.getId());
        Set<Integer> ids = new HashSet<>();
        for (Future<Integer> id : pool.invokeAll(make)) ids.add(id.get());
        pool.shutdown();
        // The set's size equals 100000 only if no two ids match.
        assertEquals(make.size(), ids.size());
    }

    @Test
    void readsPluginInfoAndLeavesPluginsWithoutValidInfoUnloaded() throws Exception {
        TestPlugins.load(dir, "Alpha", "NoInfo", "BadVersion");

        // NoInfo lacks @PluginInfo, and BadVersion's one fails Version's dotted-number pattern, so
        // both stay in the manager unloaded.
        assertEquals(set("Alpha", "unloaded BadVersion", "unloaded NoInfo"), plugins());
        PluginConfig config = TestPlugins.plugin("Alpha").getConfig();
        assertEquals(Arrays.asList("Alpha", "Ann", "1.0.2"),
                Arrays.asList(config.getName(), config.getAuthor(), config.getVersion().toString()));
        // A plugin whose info couldn't be read has no config.
        assertNull(TestPlugins.plugin("NoInfo").getConfig());
    }
}
