package biz.c24.io.api.data;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link RegExpEvaluator} backed by <code>java.util.regex</code>.
 */
public class JavaPatternEvaluator implements RegExpEvaluator, Serializable {
    private final Pattern pattern;

    /**
     * Compiles the expression.
     *
     * @param regex a <code>java.util.regex.Pattern</code> expression
     * @throws java.util.regex.PatternSyntaxException if the expression is malformed
     */
    public JavaPatternEvaluator(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * {@inheritDoc}
     */
    public boolean matches(String input) {
        return pattern.matcher(input).matches();
    }

    /**
     * {@inheritDoc}
     */
    public String replace(String input, String replacement, boolean firstOnly) {
        Matcher matcher = pattern.matcher(input);
        return firstOnly ? matcher.replaceFirst(replacement) : matcher.replaceAll(replacement);
    }

    /**
     * {@inheritDoc}
     */
    public String[] split(String input) {
        return pattern.split(input);
    }
}
