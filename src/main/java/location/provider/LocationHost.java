package location.provider;

/**
 * Owner of a location provider; LocationService is the one the providers report to.
 */
public interface LocationHost {
}
