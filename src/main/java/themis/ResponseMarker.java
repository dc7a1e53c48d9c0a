/*
 * Declares an empty public class ResponseMarker with no members.
 */
package themis;

public class ResponseMarker {


}
