package nl.pelvovik.lpf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import nl.pelvovik.lpf.logging.LPFLogger;
import nl.pelvovik.lpf.plugins.PluginManager;
import nl.pelvovik.lpf.plugins.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8: one logger per source, named after it, printing each line under that name. */
class LPFLoggerTest {

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        TestPlugins.reset();
    }

    private static String name(Object source) {
        return LPFLogger.getLogger(source).getLogger().getName();
    }

    @Test
    void namesOneLoggerPerSource() {
        Plugin unloaded = new Plugin() {
            public void onEnable() {
            }

            public void onDisable() {
            }
        };
        assertSame(LPFLogger.getLogger("Host"), LPFLogger.getLogger("Host"));
        assertEquals(Arrays.asList("Host", "LPF", "LPF Plugin Manager", "Object", "Plugin ID " + unloaded.getId()),
                Arrays.asList(name("Host"), name(null), name(PluginManager.get()), name(new Object()), name(unloaded)));
    }

    @Test
    void printsEachLineUnderItsOwnPluginsName() throws Exception {
        TestPlugins.load(dir, "Alpha", "Beta");

        // A console handler writes to the System.err of the moment it is made.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            LPFLogger alpha = LPFLogger.getLogger(TestPlugins.plugin("Alpha"));
            LPFLogger beta = LPFLogger.getLogger(TestPlugins.plugin("Beta"));
            beta.setDateFormat(new SimpleDateFormat("'at' HH"));
            alpha.info("one\ntwo");
            beta.warning("three");
            alpha.severe("four");
        } finally {
            System.setErr(err);
        }
        String time = "\\d\\d:\\d\\d:\\d\\d\\.\\d{2,3} ";
        assertLinesMatch(Arrays.asList(time + "\\[Alpha:INFO\\] one", time + "\\[Alpha:INFO\\] two",
                "at \\d\\d \\[Beta:WARNING\\] three", time + "\\[Alpha:SEVERE\\] four"), Arrays.asList(out.toString().split("\n")));
    }

    @Test
    void handlersReachEveryLogger() {
        List<String> seen = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                seen.add(record.getLoggerName() + " " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        LPFLogger host = LPFLogger.getLogger("Host");
        LPFLogger.addHandlerToAll(handler);
        host.info("a");
        LPFLogger.getLogger(null).warning("b");

        LPFLogger.setDefaultHandler(handler);
        try {
            LPFLogger.getLogger("Later").severe("c");
        } finally {
            LPFLogger.setDefaultHandler(null);
        }
        assertEquals(Arrays.asList("Host a", "LPF b", "Later c"), seen);
    }
}
