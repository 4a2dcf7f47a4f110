/*
 * Wraps java.util.logging Loggers, keeping one LPFLogger per source object in a static registry
 * and naming each by its source: a string, a plugin's config name or id, a LoggerSettings display
 * name, or the class's simple name. getLogger returns the registered logger whose source equals
 * the argument or creates one, and a null source yields a single shared default logger. addHandler
 * installs a formatter writing time, name, calling method and message, while info, warning and
 * severe log each line of a message as its own record.
 */
package nl.pelvovik.lpf.logging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import nl.pelvovik.lpf.plugins.annotations.LoggerSettings;
import nl.pelvovik.lpf.plugins.plugin.Plugin;
import nl.pelvovik.lpf.tools.Matching;

import org.jetbrains.annotations.Nullable;

public class LPFLogger {

	private final static ConsoleHandler consoleHandler = new ConsoleHandler();
	private static Handler defaultHandler;
	private static List<LPFLogger> loggers = new ArrayList<>();
	private static LPFLogger defaultLogger;
	/**
	 * Length of the longest logger name created so far; it only ever grows.
	 */
	private static int indentation = 0;
	private final Object source;
	private Logger logger;
	/**
	 * Formats record times as hours, minutes, seconds and milliseconds, e.g. 250 ms past 14:03:07
	 * prints 14:03:07.250.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SS");

	private LPFLogger(@Nullable Object source) {
		String name = "LPF";
		if (source != null) {
			// A plugin without a config is named by its id, e.g. "Plugin ID 3".
			if (source instanceof String) name = (String)source;
			else if (source instanceof Plugin) {
				if (((Plugin)source).getConfig() != null) {
					name = ((Plugin)source).getConfig().getName();
				} else {
					name = "Plugin ID " + ((Plugin)source).getId();
				}
			} else {
				Class<?> clazz = source.getClass();
				if (clazz.isAnnotationPresent(LoggerSettings.class)) name = clazz.getAnnotation(LoggerSettings.class).displayName();
				else name = source.getClass().getSimpleName();
			}
		}
		// Logger.getLogger returns the same instance for equal names, so sources with the same
		// name share handlers and settings.
		logger = Logger.getLogger(name);
		// Records go only to handlers added here, not also to the root logger's console.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		// The default handler is attached only if setDefaultHandler ran before this logger was
		// created.
		if (defaultHandler != null && !Arrays.asList(logger.getHandlers()).contains(defaultHandler)) {
			defaultHandler.setLevel(Level.ALL);
			logger.addHandler(defaultHandler);
		}
		indentation = Math.max(indentation, name.length());
		this.source = source;
		loggers.add(this);
	}

	public static LPFLogger getLogger(@Nullable Object source) {
		// The default logger is created lazily and gets the shared static console handler.
		if (source == null) {
			if (defaultLogger == null) {
				defaultLogger = new LPFLogger(null);
				defaultLogger.addHandler(consoleHandler);
			}
			return defaultLogger;
		}
		for (LPFLogger l : loggers) {
			// Linear search by equals; the null-source default logger never matches here.
			if (l.source == null || !l.source.equals(source)) continue;
			return l;
		}
		LPFLogger l = new LPFLogger(source);
		// A console handler of its own, unless its java.util.logging Logger, which loggers of the
		// same name share, has one already.
		for (Handler h : l.logger.getHandlers()) if (h instanceof ConsoleHandler && h != defaultHandler) return l;
		l.addHandler(new ConsoleHandler());
		return l;
	}

	public static void addHandlerToAll(Handler handler) {
		// If no default logger exists yet, one is made here without the console handler that
		// getLogger(null) would add.
		if (defaultLogger == null) defaultLogger = new LPFLogger(null);
		defaultLogger.addHandler(handler);
		for (LPFLogger l : loggers) {
			// The default logger, whose source is null, already received the handler above.
			if (l.source == null) continue;
			l.addHandler(handler);
		}
	}

	public static void removeLogger(LPFLogger logger) {
		// Only drops the registry entry; the underlying Logger keeps its handlers, and a later
		// getLogger for the same source builds a new LPFLogger.
		loggers.remove(logger);
	}

	public static Handler getDefaultHandler() {
		return defaultHandler;
	}

	public static void setDefaultHandler(Handler defaultHandler) {
		LPFLogger.defaultHandler = defaultHandler;
	}

	public static List<LPFLogger> getLoggers() {
		return loggers;
	}

	public void removeLogger() {
		loggers.remove(this);
	}

	public Handler addHandler(Handler handler) {
		handler.setLevel(Level.ALL);
		// Replaces the handler's formatter. A handler shared by several loggers formats each record
		// by the newest logger of the record's name, with that logger's source and date format.
		handler.setFormatter(new SimpleFormatter() {
			@Override
			public String format(LogRecord record) {
				LPFLogger l = LPFLogger.this;
				for (LPFLogger o : loggers) if (o.logger.getName().equals(record.getLoggerName())) l = o;
				if (l.getSource() == null) {
					// The method name is the logging call inferred by java.util.logging, here
					// LPFLogger's info, warning or severe, e.g. "14:03:07.250 [LPF:INFO] hello".
					return String.format("%s [%s:%s] %s\n", l.dateFormat.format(new Date(record.getMillis())), record.getLoggerName(), record.getSourceMethodName().toUpperCase(), record.getMessage());
				} else if (l.getSource() instanceof Plugin) {
					Plugin p = (Plugin)l.getSource();
					String name;
					if (p.getConfig() == null) name = "Plugin ID " + p.getId();
					else name = p.getConfig().getName();
					return String.format("%s [%s:%s] %s\n", l.dateFormat.format(new Date(record.getMillis())), name, record.getSourceMethodName().toUpperCase(), record.getMessage());
				} else {
					return String.format("%s [%s:%s] %s\n", l.dateFormat.format(new Date(record.getMillis())), record.getLoggerName(), record.getSourceMethodName().toUpperCase(), record.getMessage());
				}
			}
		});
		// Loggers of the same name share one java.util.logging Logger, which needs each handler once.
		if (!Arrays.asList(logger.getHandlers()).contains(handler)) logger.addHandler(handler);
		return handler;
	}

	public void info(Object message) {
		String m = String.valueOf(message);
		// Each piece split by Matching.MATCH_NEWLINE is a separate record, so every line gets its
		// own time and name prefix.
		for (String s : Matching.MATCH_NEWLINE.split(m)) logger.log(Level.INFO, s);
	}

	public void severe(Object message) {
		String m = String.valueOf(message);
		for (String s : Matching.MATCH_NEWLINE.split(m)) logger.log(Level.SEVERE, s);
	}

	public void warning(Object message) {
		String m = String.valueOf(message);
		for (String s : Matching.MATCH_NEWLINE.split(m)) logger.log(Level.WARNING, s);
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(SimpleDateFormat dateFormat) {
		// Takes effect for records formatted afterwards by this logger's formatters.
		this.dateFormat = dateFormat;
	}

	public Logger getLogger() {
		return logger;
	}

	public Object getSource() {
		return source;
	}
}
