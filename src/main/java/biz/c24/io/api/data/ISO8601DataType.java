/*
 * Adds a timezone-presence rule to ISO 8601 based date types. The setting defaults to OPTIONAL and
 * can be set from the enum or from its name, and validateProperties checks the value's timezone
 * against it after the inherited checks.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

/**
 * Base class for all ISO8601 Date types
 *
 */
public abstract class ISO8601DataType extends DateDataType {

    private Presence timezonePresence = Presence.OPTIONAL; // optional
    ISO8601DataType(boolean singleton){
        super(singleton);
    }
    @Override
    public final boolean isISO8601Based() {
        return true;
    }
    
    public Presence getExplicitTimezone(){
        return timezonePresence;
    }

    public void setExplicitTimezone(Presence timezonePresence) {
        this.timezonePresence = timezonePresence;
    }

    /**
     * The name is case-insensitive, so "required" selects REQUIRED. An unknown name throws
     * IllegalArgumentException from Enum.valueOf, and null throws NullPointerException.
     */
    public void setExplicitTimezone(String timezonePresence) {
        this.timezonePresence = Presence.valueOf(timezonePresence.toUpperCase());
    }

    /**
     * The object must be an ISO8601Value. Failures from the superclass are kept, because valid
     * only turns false here, and each timezone violation fires its own FAILED event.
     */
    @Override
    public boolean validateProperties(Object object, DataComponent comp,
            ComplexDataObject context, ValidationManager manager)
            throws ValidationException {
        boolean valid = super.validateProperties(object, comp,
            context, manager);

        switch (getExplicitTimezone()) {
            case PROHIBITED:
                // Check there is no explicit timezone
                if (((ISO8601Value)object).getTimeZone() != null) {
                    valid = false;
                    manager.fireValidationEvent(new ValidationEvent(object,comp,context,
                        ValidationResultEnum.FAILED, new EventMessage(
                            "Explicit timezones are prohibited")));
                }
                break;
            case REQUIRED:
                // Check explicit timezone has been specified
                if (((ISO8601Value)object).getTimeZone() == null) {
                    valid = false;
                    manager.fireValidationEvent(new ValidationEvent(object,comp,context,
                        ValidationResultEnum.FAILED, new EventMessage(
                            "Explicit timezones are required")));
                }
                 break;
            // OPTIONAL falls through to the empty default, so any timezone, or none, is accepted.
            case OPTIONAL:
                // No check needed
            default:
        }
        return valid;
    }
}
