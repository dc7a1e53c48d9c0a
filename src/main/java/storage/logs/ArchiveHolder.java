/*
 * Declares an empty public class with no fields or methods.
 */
package storage.logs;

public class ArchiveHolder {
}
