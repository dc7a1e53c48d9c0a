package themis;

/**
 * Marker interface.
 */
public interface ThemisMarker {
}
