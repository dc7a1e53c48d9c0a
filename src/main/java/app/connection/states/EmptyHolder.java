/*
 * Empty class with no fields or methods.
 */
package app.connection.states;

public class EmptyHolder {
}
