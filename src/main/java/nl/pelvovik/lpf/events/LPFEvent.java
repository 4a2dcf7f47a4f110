package nl.pelvovik.lpf.events;

import java.io.Serializable;

/**
 * Base of every event. A handler's parameter must directly extend this class.
 *
 * @see LPFEventHandler
 */
public abstract class LPFEvent implements Serializable {

    private static final long serialVersionUID = 1L;
}
