package biz.c24.io.api.data;

/**
 * Receives the events that a {@link ValidationManager} fires while it validates.
 */
public interface ValidationListener {

    /**
     * Called for each event fired, in the order the checks run.
     *
     * @param event the event
     */
    void validationEvent(ValidationEvent event);
}
