package app.registration.callback;

/**
 * This interface is service interface.
 */
public interface Registrable {
}
