/*
 * Declares an empty public class with no fields or methods.
 */
package app.demeter;

public class Placeholder {
}
