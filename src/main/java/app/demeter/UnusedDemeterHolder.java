/*
 * Declares an empty class with no fields or methods.
 */
package app.demeter;

public class UnusedDemeterHolder
{
}
