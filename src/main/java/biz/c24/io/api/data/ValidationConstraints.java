package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Selects the checks a {@link ValidationManager} makes. Every check is on by default. The checks
 * a type makes on its own values (ranges, lengths, patterns, enumerations) always run.
 */
public class ValidationConstraints implements Serializable {

    /** Whether element cardinalities are checked and element values validated. */
    public boolean validateElements = true;

    /** Whether required attributes are checked and attribute values validated. */
    public boolean validateAttributes = true;

    /** Whether the validators and rules of the types are run. */
    public boolean validateRules = true;

    /**
     * Creates constraints with every check on.
     */
    public ValidationConstraints() {
    }

    /**
     * Creates a copy of the given constraints.
     *
     * @param other the constraints to copy
     */
    public ValidationConstraints(ValidationConstraints other) {
        validateElements = other.validateElements;
        validateAttributes = other.validateAttributes;
        validateRules = other.validateRules;
    }
}
