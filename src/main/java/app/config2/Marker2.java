/*
 * Empty class with no members; SpeedTestConfig's constructor takes one as its second argument.
 */
package app.config2;

public class Marker2 {
}
