/*
 * Plain mutable pair of a key string and a value string.
 */
package fhis.cache;

public final class FhisConfigEntry
{
    public String value;
    public String key;
}
