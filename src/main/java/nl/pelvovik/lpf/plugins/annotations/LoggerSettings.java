package nl.pelvovik.lpf.plugins.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Should be used for all classes that need additional Logger settings.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LoggerSettings {

	/**
	 * LPFLogger uses this as the logger name in place of the simple class name.
	 */
	String displayName();
}
