package biz.c24.io.api.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of domain constraints (validators, validation rules and enumerations) shared by the
 * whole JVM, each under the identifier a project file gives it.
 */
public class DomainConstraintManager {

    private static final DomainConstraintManager INSTANCE = new DomainConstraintManager();

    /** One constraint per identifier; a later registration replaces an earlier one. */
    private final Map<String, Object> constraints = new HashMap<String, Object>();

    private DomainConstraintManager() {
    }

    /**
     * @return the shared registry
     */
    public static DomainConstraintManager getInstance() {
        return INSTANCE;
    }

    /**
     * Removes every registration.
     */
    public synchronized void clear() {
        constraints.clear();
    }

    /**
     * Registers a validator.
     *
     * @param identifier the identifier of the constraint
     * @param validator the validator
     */
    public synchronized void register(String identifier, Validator validator) {
        constraints.put(identifier, validator);
    }

    /**
     * Registers a validation rule.
     *
     * @param identifier the identifier of the constraint
     * @param rule the rule
     */
    public synchronized void register(String identifier, ValidationRule rule) {
        constraints.put(identifier, rule);
    }

    /**
     * Registers an enumeration.
     *
     * @param identifier the identifier of the constraint
     * @param enumeration the enumeration
     */
    public synchronized void register(String identifier, Enumeration enumeration) {
        constraints.put(identifier, enumeration);
    }

    /**
     * @param identifier the identifier of the constraint
     * @return the validator registered under the identifier, or null if there is none
     */
    public synchronized Validator getValidator(String identifier) {
        Object constraint = constraints.get(identifier);
        return constraint instanceof Validator ? (Validator) constraint : null;
    }

    /**
     * @param identifier the identifier of the constraint
     * @return the rule registered under the identifier, or null if there is none
     */
    public synchronized ValidationRule getValidationRule(String identifier) {
        Object constraint = constraints.get(identifier);
        return constraint instanceof ValidationRule ? (ValidationRule) constraint : null;
    }

    /**
     * @param identifier the identifier of the constraint
     * @return the enumeration registered under the identifier, or null if there is none
     */
    public synchronized Enumeration getEnumeration(String identifier) {
        Object constraint = constraints.get(identifier);
        return constraint instanceof Enumeration ? (Enumeration) constraint : null;
    }
}
