package auth;

/**
 * A helper that runs a hotspot login outside the state machines (DSHelper); AuthTimeout holds it
 * as the listener of its timer.
 */
public interface HotspotHelper {
}
