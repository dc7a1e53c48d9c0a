/*
 * An empty class that declares no fields, constants or methods.
 */
package themis;

public class ThemisKeyConstants
{
}
