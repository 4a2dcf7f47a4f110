/*
 * Loads plugins from URLs concurrently on a fixed thread pool and wraps each one in a
 * PluginContainer. loadPlugins makes one task per URL, waits for all of them with invokeAll, and
 * drops failed or null results, so the returned set holds only containers that were built. The
 * inherited running flag rejects a second, overlapping load on the same instance and is cleared
 * when the batch ends.
 */
package nl.pelvovik.lpf.plugins.loaders.impl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import nl.pelvovik.lpf.exceptions.InvalidPluginException;
import nl.pelvovik.lpf.plugins.plugin.Plugin;
import nl.pelvovik.lpf.plugins.plugin.PluginContainer;

public class AsyncURLPluginLoader extends URLPluginLoader {

    private ExecutorService executor;

    public AsyncURLPluginLoader(List<URL> classloaderUrls, URL... urls) {
        super(classloaderUrls, urls);
        // The pool gets one thread per four URLs, with at least 1 and at most 16: 10 URLs give 2
        // threads, 100 give 16.
        executor = Executors.newFixedThreadPool(Math.min(16, Math.max(1, urls.length / 4)));
    }

    @Override
    public Set<PluginContainer> loadPlugins() {
        return loadPlugins(urls);
    }

    @Override
    public Set<PluginContainer> loadPlugins(URL... urls) {
        if (!running) {
            running = true;
            List<Callable<PluginContainer>> callables = new ArrayList<>();
            // Each task returns null when building its container fails, so one bad URL does not
            // abort the others; the nulls are filtered out below.
            Arrays.stream(urls).forEach(url -> callables.add(() -> {
                try {
                    return new PluginContainer(getPlugin(url));
                } catch (InvalidPluginException e1) {
                    e1.printStackTrace();
                }
                return null;
            }));
            try {
                // invokeAll returns only after every task has finished, so each get() reads a
                // completed future in submission order.
                Set<PluginContainer> result = executor.invokeAll(callables).stream().map(future -> {
                    try {
                        return future.get();
                    } catch (InterruptedException | ExecutionException e1) {
                        e1.printStackTrace();
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toSet());
                running = false;
                return result;
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Later loads may run again, and the caller still sees the interrupt.
                running = false;
                Thread.currentThread().interrupt();
            }
        } else {
            // An overlapping call gets an empty set instead of waiting.
            System.err.print("A plugin loader instance is already running!");
        }

        return Collections.emptySet();
    }

    @Override
    protected Plugin getPlugin(URL url) {
        try {
            System.out.println("url = " + url);
            return super.getPlugin(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
