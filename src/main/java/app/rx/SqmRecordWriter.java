/*
 * Empty abstract generic base class with no members or behavior.
 */
package app.rx;

public abstract class SqmRecordWriter<T> {
}
