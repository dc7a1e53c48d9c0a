/*
 * Takes a hostname and a host string; the constructor stores neither value.
 */
package app.config2;

public class NamePair {
    public NamePair(String hostname, String host){ }
}
