package biz.c24.io.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener that keeps the failure events it receives.
 */
public class ValidationEventCollector implements ValidationListener {

    private final List<ValidationEvent> failEvents = new ArrayList<ValidationEvent>();

    /**
     * Keeps the event if it reports a failure.
     *
     * @param event the event
     */
    public void validationEvent(ValidationEvent event) {
        if (event.isFailure()) {
            failEvents.add(event);
        }
    }

    /**
     * @return the failure events received so far, in the order they were fired
     */
    public ValidationEvent[] getFailEvents() {
        return failEvents.toArray(new ValidationEvent[failEvents.size()]);
    }
}
