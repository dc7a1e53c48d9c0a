/*
 * Declares an empty class with no fields or methods.
 */
package app.http;

public class HttpHelper
{
}
