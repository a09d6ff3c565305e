/*
 * Matches URLs with a plain substring test, without wildcards or regular expressions, against the
 * entries that setPattern stores.
 */
package net.garvolor.util;

import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;

/**
 * Matches a URL that contains any entry of the comma-separated ignorePattern.
 */
public class Y9SsoContainMatcher implements UrlPatternMatcherStrategy {
    private String[] patterns = new String[0];

    @Override
    public boolean matches(String url) {
        for (String pattern : patterns) {
            if (url.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setPattern(String pattern) {
        // Entries keep their spaces, and an empty entry, from "" or "a,,b", matches every URL;
        // before this is called, nothing matches.
        patterns = pattern.split(",");
    }
}
