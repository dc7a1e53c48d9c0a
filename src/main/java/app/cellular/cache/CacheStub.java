/*
 * Declares an empty class with no fields or methods.
 */
package app.cellular.cache;

public class CacheStub {}
