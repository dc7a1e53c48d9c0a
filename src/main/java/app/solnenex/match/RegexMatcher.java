/*
 * Tests whether a regular expression occurs in a string, and also holds a simple name-and-pattern
 * pair type.
 */
package app.solnenex.match;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex Matcher.
 */
public final class RegexMatcher
{

    public RegexMatcher()
    {

    }

    /**
     * Compiles on each call and uses find, so a partial match counts: "b+" in "abbc" returns true.
     */
    public boolean foundRegexMatch(String content, String regex)
    {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);

        return matcher.find();
    }

    public class NamePattern
    {
        public String name;
        public String pattern;

        public NamePattern(String name, String pattern)
        {
            this.name = name;
            this.pattern = pattern;
        }
    }
}
