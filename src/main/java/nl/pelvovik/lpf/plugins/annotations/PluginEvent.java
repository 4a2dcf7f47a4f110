package nl.pelvovik.lpf.plugins.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All methods registered in a plugin handling LPFEvents should include this annotation.
 *
 * @see nl.pelvovik.lpf.events.LPFEvent
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginEvent {

}
