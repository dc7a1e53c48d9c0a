/*
 * Declares an empty public class with no fields or methods.
 */
package logging.sink;

public class SinkHolder {
}
