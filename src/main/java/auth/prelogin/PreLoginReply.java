/*
 * Declares an empty reply type with no fields or behaviour.
 */
package auth.prelogin;

public class PreLoginReply {
}
