/*
 * Abstract class with no members; subclasses inherit nothing from it but the type.
 */
package app.renlelin.util;

public abstract class RenleLinBase {

}
