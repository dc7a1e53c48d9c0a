/*
 * Declares an empty public class with no fields or methods.
 */
package app.themis.dns;

public class PlaceholderStub {
}
