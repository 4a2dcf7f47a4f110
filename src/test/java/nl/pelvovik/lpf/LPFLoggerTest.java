/*
 * Tests that LPFLogger keeps one logger per source and the name each one gets: a string as it is,
 * null as LPF, the PluginManager as LPF Plugin Manager, and an unloaded plugin by its id. It also
 * checks the printed lines, which show the time, then [Name:LEVEL], then the text. Handlers added
 * to all loggers or set as the default are checked to get records formatted by each logger.
 */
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

/** One logger per source, named after it, printing each line under that name. */
class LPFLoggerTest {

    /** The default date format, HH:mm:ss.SS, and the space after it. */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d\\.\\d{2,3} ";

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
        // Made directly rather than loaded from a jar, and the test expects its logger to be named
        // Plugin ID followed by its id.
        Plugin unloaded = new Plugin() {
            public void onEnable() {
            }

            public void onDisable() {
            }
        };
        // Asking twice for the same string gives the same instance.
        assertSame(LPFLogger.getLogger("Host"), LPFLogger.getLogger("Host"));
        assertEquals(Arrays.asList("Host", "LPF", "LPF Plugin Manager", "Object", "Plugin ID " + unloaded.getId()),
                Arrays.asList(name("Host"), name(null), name(PluginManager.get()), name(new Object()), name(unloaded)));
    }

    @Test
    void printsEachLineUnderItsOwnPluginsName() throws Exception {
        TestPlugins.load(dir, "Gamma");

        // A console handler writes to the System.err of the moment it is made, and no other test
        // makes one for the names Gamma and Clock.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            LPFLogger gamma = LPFLogger.getLogger(TestPlugins.plugin("Gamma"));
            LPFLogger clock = LPFLogger.getLogger("Clock");
            // The quoted at is literal text, so Clock's lines begin with at and the hour instead
            // of the default time.
            clock.setDateFormat(new SimpleDateFormat("'at' HH"));
            // The newline splits the message into two printed lines, each with its own prefix.
            gamma.info("one\ntwo");
            clock.warning("three");
            gamma.severe("four");
        } finally {
            System.setErr(err);
        }
        assertLinesMatch(Arrays.asList(TIME + "\\[Gamma:INFO\\] one", TIME + "\\[Gamma:INFO\\] two",
                "at \\d\\d \\[Clock:WARNING\\] three", TIME + "\\[Gamma:SEVERE\\] four"), Arrays.asList(out.toString().split("\n")));
    }

    @Test
    void handlersReachEveryLoggerAndPrintEachLineUnderItsOwnName() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // No formatter is set here, yet the expected lines show that the formatter the
                // handler ends up with follows each logger's own name and date format; trim drops
                // the line end.
                seen.add(getFormatter().format(record).trim());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        LPFLogger host = LPFLogger.getLogger("Host");
        host.setDateFormat(new SimpleDateFormat("'at' HH"));
        TestPlugins.load(dir, "Alpha");
        // Alpha's logger exists when the handler is added but logs nothing, so it adds no line.
        LPFLogger.getLogger(TestPlugins.plugin("Alpha"));
        LPFLogger.addHandlerToAll(handler);
        host.info("a");
        LPFLogger.getLogger(null).warning("b");

        // Later is first asked for after this call, so it can only get the handler as the default.
        LPFLogger.setDefaultHandler(handler);
        try {
            LPFLogger.getLogger("Later").severe("c");
        } finally {
            // Cleared so that loggers made in later tests don't get this handler.
            LPFLogger.setDefaultHandler(null);
        }
        assertLinesMatch(Arrays.asList("at \\d\\d \\[Host:INFO\\] a", TIME + "\\[LPF:WARNING\\] b", TIME + "\\[Later:SEVERE\\] c"), seen);
    }
}
