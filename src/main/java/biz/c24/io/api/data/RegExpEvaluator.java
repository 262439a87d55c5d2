package biz.c24.io.api.data;

/**
 * A compiled regular expression, as returned by <code>Utils.regex</code>.
 */
public interface RegExpEvaluator {
    /**
     * Tells whether the whole of the input matches the expression.
     *
     * @param input the text to test
     * @return true if the entire input matches
     */
    boolean matches(String input);

    /**
     * Replaces the matches of the expression in the input.
     *
     * @param input the text to search
     * @param replacement the replacement, which may refer to groups as $1, $2...
     * @param firstOnly true to replace only the first match, false to replace every match
     * @return the input with the matches replaced
     */
    String replace(String input, String replacement, boolean firstOnly);

    /**
     * Splits the input around the matches of the expression. Trailing empty strings are dropped.
     *
     * @param input the text to split
     * @return the parts of the input between the matches
     */
    String[] split(String input);
}
