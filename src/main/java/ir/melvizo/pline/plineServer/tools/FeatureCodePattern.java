/*
 * Counts the fixed leading positions of an Asterisk extension pattern before its first wildcard.
 * Example: "*7[0-5]X." gives 3 and "*78" gives 3. An empty pattern gives 0, and an unclosed "["
 * throws IllegalArgumentException.
 */
package ir.melvizo.pline.plineServer.tools;

public final class FeatureCodePattern {
    private FeatureCodePattern() {
    }

    // Number of literal positions before the first Asterisk wildcard; a [...] class counts as one
    public static int matchedPrefixLength(String pattern) {
        var matchedLength = 0;

        for (int i = 0; i < pattern.length(); i++) {
            char current = pattern.charAt(i);

            if (current == '[') {
                int end = pattern.indexOf(']', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed Asterisk pattern character class");
                }

                matchedLength += 1;
                // Jumping to the closing bracket lets the loop increment step past it, so a whole
                // bracketed class counts once.
                i = end;
                continue;
            }

            if (current == '.' || current == '!' || current == 'X' || current == 'Z' || current == 'N') {
                return matchedLength;
            }

            matchedLength += 1;
        }

        return matchedLength;
    }
}
