package nl.pelvovik.lpf.events;

/**
 * Implemented by events that can be cancelled.
 */
public interface Cancellable {

    /**
     * Defaults to false, so an implementation must override this for setCancelled to have any
     * visible effect.
     */
    default boolean isCancelled() {
        return false;
    }

    /**
     * Sets the cancel state of this event.
     *
     * @param cancel true if you wish to cancel this event
     */
    void setCancelled(boolean cancel);
}
