/*
 * Base for the test records; name comes from the parsed configuration.
 */
package net.dalvetix.result;

public abstract class TestRecord {
    public String name;
}
