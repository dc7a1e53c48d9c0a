/*
 * Declares an empty public class with no fields or methods.
 */
package logging.base;

public class LogHolder {
}
