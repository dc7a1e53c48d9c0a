/*
 * Declares an empty public class that adds no fields or methods.
 */
package app.statemachine;

public class Event
{
    
}
