package crypto;

/**
 * Marker interfaces.
 */
public interface Tagged {

  /**
   * Empty; types implement it only to be told apart by type.
   */
  interface TagMarker {}
}
