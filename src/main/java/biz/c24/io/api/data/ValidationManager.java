package biz.c24.io.api.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

/**
 * Validates complex data objects against their model and reports each failure as a
 * {@link ValidationEvent} to its listeners.
 * <p>
 * For each object it runs the type's own checks ({@code validateProperties}: for a simple type its
 * ranges and lengths, for every type its enumeration and pattern), then, as the
 * {@link ValidationConstraints} allow, the cardinality of each element declaration and the value
 * of each element (descending into complex children), the required attributes and the value of
 * each attribute, and the validation rules of the types; the simple content of an object is
 * always checked.
 * <p>
 * Outside {@link #validateByEvents} the manager is in exception mode: {@link #fireValidationEvent}
 * throws a ValidationException for the first failure event, after the listeners have seen it.
 */
public class ValidationManager implements Serializable {

    private final List<ValidationListener> listeners = new ArrayList<ValidationListener>();

    private ValidationConstraints constraints = new ValidationConstraints();

    /** Not serialized: a deserialized manager logs to the default log. */
    private transient Logger log = Utils.DEFAULT_LOG;

    private final ValidationStatistics statistics = new ValidationStatistics();

    /** True while validateByEvents runs: failures are then reported but not thrown. */
    private boolean eventMode;

    /**
     * Creates a manager in exception mode with every check on and no listeners.
     */
    public ValidationManager() {
    }

    /**
     * Creates a manager with the listeners, a copy of the constraints and the log of another.
     *
     * @param clone the manager to copy
     */
    public ValidationManager(ValidationManager clone) {
        listeners.addAll(clone.listeners);
        constraints = new ValidationConstraints(clone.constraints);
        log = clone.log;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        log = Utils.DEFAULT_LOG;
    }

    /**
     * @param listener the listener to receive the events fired from now on
     */
    public void addValidationListener(ValidationListener listener) {
        listeners.add(listener);
    }

    /**
     * @param listener the listener to stop sending events to
     */
    public void removeValidationListener(ValidationListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return the listeners, in the order they were added
     */
    public ValidationListener[] getValidationListeners() {
        return listeners.toArray(new ValidationListener[listeners.size()]);
    }

    /**
     * @return the constraints in use; changes to them take effect at once
     */
    public ValidationConstraints getConstraints() {
        return constraints;
    }

    /**
     * @param constraints the constraints to use; null restores the default of every check on
     */
    public void setConstraints(ValidationConstraints constraints) {
        this.constraints = constraints != null ? constraints : new ValidationConstraints();
    }

    /**
     * @return the log for the validators' messages
     */
    public Logger getLog() {
        return log;
    }

    /**
     * @param log the log for the validators' messages
     */
    public void setLog(Logger log) {
        this.log = log;
    }

    /**
     * @return the counts of the checks made since the last validation started
     */
    public ValidationStatistics getStatistics() {
        return statistics;
    }

    /**
     * Validates an object and all its descendants, reporting every failure to the listeners.
     *
     * @param obj the object to validate
     * @return true if every check passed
     */
    public boolean validateByEvents(ComplexDataObject obj) {
        boolean oldMode = eventMode;
        eventMode = true;
        try {
            statistics.reset();
            return validateObject(obj, obj.getDefiningDecl(), obj.getParent());
        } catch (ValidationException e) {
            // Only a validator that throws by itself gets here; its failure ends the validation.
            return false;
        } finally {
            eventMode = oldMode;
        }
    }

    /**
     * Validates an object and all its descendants, stopping at the first failure.
     *
     * @param obj the object to validate
     * @throws ValidationException for the first failure
     */
    public void validateByException(ComplexDataObject obj) throws ValidationException {
        boolean oldMode = eventMode;
        eventMode = false;
        try {
            statistics.reset();
            if (!validateObject(obj, obj.getDefiningDecl(), obj.getParent())) {
                // A check failed without firing an event
                throw new ValidationException(new ValidationEvent(obj, obj.getDefiningDecl(), obj.getParent(),
                        ValidationResultEnum.FAILED, obj.getName() + " is not valid"));
            }
        } finally {
            eventMode = oldMode;
        }
    }

    /**
     * Sends an event to every listener. In exception mode a failure event is then thrown.
     *
     * @param event the event
     * @throws ValidationException if the event is a failure and the manager is in exception mode
     */
    public void fireValidationEvent(ValidationEvent event) throws ValidationException {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).validationEvent(event);
        }
        if (!eventMode && event.isFailure()) {
            throw new ValidationException(event);
        }
    }

    /**
     * Tells whether a rule is to run: rules are on in the constraints and there is an object to
     * check it in.
     *
     * @param rule the rule
     * @param context the object the rule would check, as given by the rule
     * @return true if the rule is to run; false means it is skipped and counts as passed
     */
    public boolean checkPredicates(ValidationRule rule, ComplexDataObject context) {
        return constraints.validateRules && context != null;
    }

    /**
     * Validates one complex object.
     */
    private boolean validateObject(ComplexDataObject obj, DataComponent decl, ComplexDataObject parent)
            throws ValidationException {
        ComplexDataType type = obj.getType();
        boolean valid = type.validateProperties(obj, decl, parent, this);
        if (constraints.validateElements) {
            valid &= validateElements(obj);
        }
        if (constraints.validateAttributes) {
            valid &= validateAttributes(obj);
        }
        if (obj.isContentAllowed() && obj.getContent() != null) {
            valid &= validateSimpleValue(obj.getContent(), type.getContentType(), decl, obj);
        }
        if (constraints.validateRules) {
            valid &= validateRules(type, obj, decl, parent);
        }
        return valid;
    }

    /**
     * Checks the cardinality of each element declaration of an object and validates each element.
     * In a choice exactly one declaration may be present, and one must be unless a declaration is
     * optional.
     */
    private boolean validateElements(ComplexDataObject obj) throws ValidationException {
        boolean valid = true;
        boolean choice = obj.getType().getContentModel() == ContentModelEnum.CHOICE;
        boolean choiceOptional = false;
        int branches = 0;
        int declCount = obj.getElementDeclCount();
        for (int i = 0; i < declCount; i++) {
            Element decl = obj.getElementDecl(i);
            String name = decl.getName();
            int count = obj.getElementCount(name);
            if (choice) {
                choiceOptional |= decl.getMinCardinality() == 0;
                branches += count > 0 ? 1 : 0;
            }
            if (count < decl.getMinCardinality() && (!choice || count > 0)) {
                valid = false;
                fireValidationEvent(new ValidationEvent(null, decl, obj, ValidationResultEnum.FAILED_CARDINALITY_TEST,
                        new EventMessage("Found ").with(count).with(" occurrence(s) of ").with(name)
                                .with(", at least ").with(decl.getMinCardinality()).with(" required")));
            }
            if (decl.getMaxCardinality() >= 0 && count > decl.getMaxCardinality()) {
                valid = false;
                fireValidationEvent(new ValidationEvent(null, decl, obj, ValidationResultEnum.FAILED_CARDINALITY_EXCEEDED,
                        new EventMessage("Found ").with(count).with(" occurrence(s) of ").with(name)
                                .with(", at most ").with(decl.getMaxCardinality()).with(" allowed")));
            }
            for (int j = 0; j < count; j++) {
                valid &= validateValue(obj.getElement(name, j), decl, obj);
            }
        }
        if (choice && declCount > 0 && (branches > 1 || branches == 0 && !choiceOptional)) {
            valid = false;
            fireValidationEvent(new ValidationEvent(null, obj.getDefiningDecl(), obj,
                    ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND,
                    new EventMessage("Found ").with(branches).with(" branches of the choice, 1 required")));
        }
        return valid;
    }

    /**
     * Checks that each required attribute of an object is present and validates each attribute.
     */
    private boolean validateAttributes(ComplexDataObject obj) throws ValidationException {
        boolean valid = true;
        int declCount = obj.getAttrDeclCount();
        for (int i = 0; i < declCount; i++) {
            Attribute decl = obj.getAttrDecl(i);
            String name = decl.getName();
            if (obj.isAttrPresent(name)) {
                valid &= validateValue(obj.getAttr(name), decl, obj);
            } else if (!decl.isOptional()) {
                valid = false;
                fireValidationEvent(new ValidationEvent(null, decl, obj, ValidationResultEnum.FAILED_CARDINALITY_TEST,
                        new EventMessage("The required attribute ").with(name).with(" is missing")));
            }
        }
        return valid;
    }

    /**
     * Validates one element or attribute value: a complex value as an object of its own, a simple
     * value through its declaration's type.
     */
    private boolean validateValue(Object value, DataComponent decl, ComplexDataObject parent)
            throws ValidationException {
        if (value instanceof ComplexDataObject) {
            ComplexDataObject child = (ComplexDataObject) value;
            return validateObject(child, child.getDefiningDecl() != null ? child.getDefiningDecl() : decl, parent);
        }
        if (value == null) {
            return true;
        }
        return validateSimpleValue(value, decl.getType(), decl, parent);
    }

    /**
     * Validates a simple value: the type's own checks, then the type's rules.
     */
    private boolean validateSimpleValue(Object value, DataType type, DataComponent decl, ComplexDataObject parent)
            throws ValidationException {
        boolean valid = type.validateProperties(value, decl, parent, this);
        if (constraints.validateRules) {
            valid &= validateRules(type, value, decl, parent);
        }
        return valid;
    }

    /**
     * Runs the validation rules of a type on a value, counting each result in the statistics.
     */
    private boolean validateRules(DataType type, Object value, DataComponent decl, ComplexDataObject parent)
            throws ValidationException {
        boolean valid = true;
        int count = type.getValidatorCount();
        for (int i = 0; i < count; i++) {
            valid &= statistics.getRules().increment(type.getValidator(i).validate(value, decl, parent, this));
        }
        return valid;
    }
}
