/*
 * Runtime-retained annotation for a type, declaring a plugin's name, author and version as three
 * required string elements.
 */
package nl.pelvovik.lpf.plugins.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Info annotation for plugins: name, author and version.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginInfo {

	String name();

	String author();

	String version();

}
